/*
 * Turns an arbitrary value into the string a view displays.
 */
package com.telroto.lightcontrol.view;

public interface IStringValueFormatter
{
    String formatString(Object v);
}
