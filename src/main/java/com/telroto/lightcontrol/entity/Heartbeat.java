/*
 * Holds heartbeat settings as two annotated parts: an on/off switch at offset 0 and a TimeInterval
 * object at offset 1, whose value is bound to a fixed set of values. setValue is the shortcut that
 * turns a minute count into both fields.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;

public class Heartbeat {


    @LampDPID(1)
    @IntValueBind(type = IntValueBind.BindType.INT_BOOL)
    @CommandPart
    int heartbeatSwitch;

    @LampDPID(2)
    @CommandPart(offset = 1, type = CommandPart.Type.OBJECT)
    @IntValueBind(type = IntValueBind.BindType.INT_SET, max = 19, values = {5, 10, 15, 20, 30, 40, 50, 60, 90, 120, 180, 240, 300, 600, 1200, 1800, 2700, 3600, 5400, 7200})
    TimeInterval heartbeatInterval = new TimeInterval();


    public Heartbeat() {
    }

    public int getHeartbeatSwitch() {
        return heartbeatSwitch;
    }

    public void setHeartbeatSwitch(int heartbeatSwitch) {
        this.heartbeatSwitch = heartbeatSwitch;
    }

    public TimeInterval getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public void setHeartbeatInterval(TimeInterval heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    // 心跳时间传入分钟
    public void setValue(int minutes) {
        // A positive minute count turns the switch on and stores minutes * 60; for example, 5
        // gives 300.
        if (minutes > 0) {
            heartbeatSwitch = 1;
            heartbeatInterval.setValue(minutes * 60);
        } else {
            // Zero or a negative count only clears the switch; the interval keeps its previous
            // value.
            heartbeatSwitch = 0;
        }
    }
}
