/*
 * Two modes, Single and Multiple, read and set through the swipe item manager's getMode and
 * setMode.
 */
package com.telroto.lightcontrol.customview.treerecyclerview.widget.swipe;

public enum SwipeMode {
    Single, Multiple
}
