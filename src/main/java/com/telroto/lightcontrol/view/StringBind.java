/*
 * Binds a string-valued view: construction registers this bind as the view's string listener, and
 * each incoming field value is forwarded with its source to setString.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;

public class StringBind<O> extends ViewBind<O, String> {
	final IStringView<O> stringView;

	protected StringBind(IStringView<O> stringView) {
		super(stringView.getView());
		this.stringView = stringView;
		stringView.attachStringListener(this);
	}

	@Override
	public void updateValue(String value, LampManager.ILampFieldChangedListener.From from) {
		stringView.setString(value, from);
	}
}
