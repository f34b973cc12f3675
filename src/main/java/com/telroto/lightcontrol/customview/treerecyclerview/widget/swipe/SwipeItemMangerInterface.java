/*
 * Declares operations to open, close and query swipeable items by position or layout, plus a mode
 * and a bind step linking a layout to a position and id.
 */
package com.telroto.lightcontrol.customview.treerecyclerview.widget.swipe;

import java.util.List;

public interface SwipeItemMangerInterface {
    void openItem(int position);

    void closeItem(int position);

    void closeAllExcept(SwipeLayout layout);

    void closeAllItems();

    List<Integer> getOpenItems();

    List<SwipeLayout> getOpenLayouts();

    void removeShownLayouts(SwipeLayout layout);

    boolean isOpen(int position);

    SwipeMode getMode();

    void setMode(SwipeMode mode);

    void bind(SwipeLayout swipeLayout, int position, int id);
}
