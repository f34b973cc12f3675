// Stand-in for com.contrarywind.interfaces.IPickerViewData (Android-PickerView's wheel view):
// the text an option shows in the picker.
package com.contrarywind.interfaces;

public interface IPickerViewData {
    String getPickerViewText();
}
