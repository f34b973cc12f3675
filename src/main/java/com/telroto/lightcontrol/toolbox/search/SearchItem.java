package com.telroto.lightcontrol.toolbox.search;

/**
 * One search condition of the grid: its position in the list and its label.
 */
public class SearchItem {
    private final int index;
    private final String name;

    public SearchItem(int index, String name) {
        this.index = index;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }
}
