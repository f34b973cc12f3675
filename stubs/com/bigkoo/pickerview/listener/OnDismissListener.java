// Stand-in for com.bigkoo.pickerview.listener.OnDismissListener (Android-PickerView): called when
// the picker closes; the argument is the picker.
package com.bigkoo.pickerview.listener;

public interface OnDismissListener {
    void onDismiss(Object o);
}
