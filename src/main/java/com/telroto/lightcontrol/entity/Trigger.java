package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.network.annotation.PublishType;

import java.util.Date;

/**
 * Counts triggers and records the time of the last one.
 */
public class Trigger {

    /**
     * null means no trigger since creation or the last reset.
     */
    @PublishType(name = "")
    Date lastTriggered = null;
    int count = 0;

    /**
     * Gets count.
     *
     * @return the count
     */
    public int getCount() {
        return count;
    }

    /**
     * Gets last triggered.
     *
     * @return the last triggered
     */
    public Date getLastTriggered() {
        return lastTriggered;
    }

    /**
     * Trigger.
     */
    public void trigger() {
        lastTriggered = new Date();
        count++;
    }

    /**
     * Reset.
     */
    public void reset() {
        // Returns both fields to their initial state.
        lastTriggered = null;
        count = 0;
    }

}
