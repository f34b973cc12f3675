/*
 * Holds a reporting schedule as a count and an interval, and converts it to and from one packed
 * int: makeReportParam builds that form and setValue reads it back.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter
@NoArgsConstructor
public class Report {
    @CommandPart
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE)
    int reportTimes = 0xFF;

    @CommandPart(offset = 1, type = CommandPart.Type.OBJECT)
    @IntValueBind(max = 19, type = IntValueBind.BindType.INT_SET,
            values = {5, 10, 15, 20, 30, 40, 50, 60, 90, 120, 180, 240, 300, 600, 1200, 1800, 2700, 3600, 5400, 7200})
    TimeInterval reportInterval = new TimeInterval(5);

    /**
     * Returns only the interval, or 0 when reporting is off, so a schedule of 5 times every 120
     * reads back as 120.
     */
    public int getValue(){
        if(reportTimes == 0)
            return 0;
        else
            return reportInterval.getValue();
    }

    /**
     * Above 0xFFFF the value is unpacked, so 0x050078 sets 5 times and interval 120; from 1 to
     * 0xFFFF it is multiplied by 60 with count 0xFF, so 5 gives 300; 0 or below only zeroes the
     * count.
     */
    public void setValue(int value){
        if(value > 0xFFFF) {
            reportTimes = (0xFF0000 & value) >> 16;
            reportInterval.setValue(value & 0xffff);
        }else if(value > 0){
            reportTimes = 0xFF;
            reportInterval.setValue(value * 60);
        }else
            reportTimes = 0;
    }

    public static int makeReportParam(int reportTimes, int interval){
        return (reportTimes<<16) | interval;
    }
}
