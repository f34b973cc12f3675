/*
 * Lets a caller get an Android Context from whatever implements it.
 */
package com.telroto.lightcontrol.view;

import android.content.Context;

public interface IGetContext {
     Context getContext();
}
