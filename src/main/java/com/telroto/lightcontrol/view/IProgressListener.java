/*
 * Callbacks for progress changes and for the start and end of user seeking.
 */
package com.telroto.lightcontrol.view;

public interface IProgressListener {
    void progressChanged(int value);
    void startSeeking();
    void stopSeeking();
}
