// Stand-in for com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener (Android-PickerView):
// called whenever a column's current option changes.
package com.bigkoo.pickerview.listener;

public interface OnOptionsSelectChangeListener {
    void onOptionsSelectChanged(int options1, int options2, int options3);
}
