/*
 * Writes a fixed integer to a field whatever text the view supplies, handing the write and field
 * attachment to an IntValueSetter; reading always returns an empty string.
 */
package com.telroto.lightcontrol.view;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConstantIntValueSetter implements ValueSetter<String> {
  IntValueSetter intValueSetter = new IntValueSetter();
  int value;
  /**
   * Leading digits followed by a digit-free tail, e.g. "12 min" gives 12. "-5", "12a3" and the
   * empty string give -1, and a digit run too large for int makes parseInt throw.
   */
  static Pattern pattern = Pattern.compile("^(\\d+)[^\\d]*$");

  public ConstantIntValueSetter(int value) {
    this.value = value;
  }

  public static int convertTextToInt(String value) {
    Matcher matcher = pattern.matcher(value);
    if (matcher.matches()) {
      return Integer.parseInt(matcher.group(1));
    }
    return -1;
  }

  @Override
  public void setValue(Object t, String fieldName, String data) {
    intValueSetter.setValue(t, fieldName, value);
  }

  @Override
  public void attachField(Field field) {
    intValueSetter.attachField(field);
  }

  @Override
  public String getValue(Object t, String fieldName) {
    return "";
  }
}
