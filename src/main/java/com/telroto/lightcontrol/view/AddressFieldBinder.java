/*
 * Binds an integer lamp field through a new AddressValueSetter, which turns plain numbers into
 * group, node or tag addresses.
 */
package com.telroto.lightcontrol.view;

public class AddressFieldBinder<T, O> extends FieldBinder<T, Integer, O> {
  public AddressFieldBinder(Class<? extends T> lampClass, String fieldName) {
    super(lampClass, fieldName, new AddressValueSetter());
  }

  public AddressFieldBinder(T t, String fieldName) {
    super(t, fieldName, new AddressValueSetter());
  }
}
