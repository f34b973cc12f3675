/*
 * Binds an IIntView to an integer value: view changes come to this binding through
 * attachIntListener, and updateValue pushes values back to the view with their origin.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

public class IntBind<O> extends ViewBind<O, Integer> {
    final IIntView<O> intView;
    protected IntBind(IIntView<O> intView) {
        super(intView.getView());
        this.intView = intView;
        intView.attachIntListener(this);
    }
    public void updateValue(Integer power, LampManager.ILampFieldChangedListener.From from) {
        intView.setInt(power, from);
    }
}
