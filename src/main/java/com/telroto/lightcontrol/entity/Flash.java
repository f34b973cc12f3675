/*
 * Records a flash request's count and start time, and isFlashing checks them against the clock; a
 * count of 0xFF is always treated as flashing.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.LampDPID;

import java.util.Date;

public class Flash {

    @LampDPID(28)
    public void flash(int count) {
        this.count = count;
        flashed = new Date();
    }

    public boolean isFlashing () {
        // Otherwise count is read as seconds: a count of 3 stays true until 3000 ms after flash(),
        // and the default count of 0 is never true.
        return count == 0xFF || (new Date().getTime() - flashed.getTime()) < count * 1000L;
    }

    int count = 0;
    Date flashed = new Date();
}
