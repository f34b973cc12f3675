/*
 * Converts between a plain number and an encoded lamp address stored in a field. attachField reads
 * the field's AddressValueBind annotation, setValue encodes the number by that annotation's kind
 * through LampAddress, and getValue returns the stored integer unchanged.
 */
package com.telroto.lightcontrol.view;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.command.annotation.AddressValueBind;

import java.lang.reflect.Field;

public class AddressValueSetter implements ValueSetter<Integer> {
  /**
   * Null until attachField runs, so attachField must precede setValue.
   */
  AddressValueBind addressValueBind;


  @Override
  public void setValue(Object lamp, String fieldName, Integer value) {
    int addr;
    switch (addressValueBind.value()) {
      case GROUP:
        addr = LampAddress.makeGroupAddress(value);
        break;
      case UNICAST:
        addr = LampAddress.makeNodeAddress(value);
        break;
      case TAG:
        addr = LampAddress.makeTagAddress(value);
        break;
      // Any other kind stores the number as given.
      default:
        addr = value;
    }

    LampManager.setFieldValue(lamp, fieldName, addr);
  }

  @Override
  public Integer getValue(Object lamp, String fieldName) {
    try {
      // No decoding: whatever setValue encoded is returned as stored.
      return ((Integer) LampManager.getFieldValue(lamp, fieldName)).intValue();
    } catch (Exception e) {
      e.printStackTrace();
      throw new Error("Cannot get int value from " + fieldName, e);
    }
  }

  @Override
  public void attachField(Field field) {
    // A field without the annotation is rejected with an Error at attach time.
    if (!field.isAnnotationPresent(AddressValueBind.class)) {
      throw new Error("Bind no address to " + field);
    } else {
      addressValueBind = field.getAnnotation(AddressValueBind.class);
    }
  }
}
