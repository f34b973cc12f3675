package com.telroto.lightcontrol.command;

/**
 * Progress of a queued operation.
 */
public enum Status {
    IDLE,
    PROCESSING,
    DONE,
    ERROR
}
