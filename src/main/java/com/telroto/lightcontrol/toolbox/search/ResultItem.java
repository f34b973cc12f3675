package com.telroto.lightcontrol.toolbox.search;

/**
 * One search result row: where the lamp is and what it reported.
 */
public class ResultItem {
    private final String location;
    private final String content;

    public ResultItem(String location, String content) {
        this.location = location;
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public String getContent() {
        return content;
    }
}
