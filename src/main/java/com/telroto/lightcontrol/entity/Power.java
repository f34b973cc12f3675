/*
 * Holds a device's power data: three duration counters at offsets 0, 4 and 8, a power rating that
 * defaults to 16, and a report schedule, each published under its own PublishType name.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.network.annotation.PublishType;

import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class Power {
    @CommandPart(type = CommandPart.Type.INT)
    @PublishType(name = "time_dur", type = PublishType.Type.INT, valueType = PublishType.Type.INT)
    int timeDuration;

    @CommandPart(offset = 4, type = CommandPart.Type.INT)
    @PublishType(name = "sensor_dur", type = PublishType.Type.INT, valueType = PublishType.Type.INT)
    int sensorDuration;

    @CommandPart(offset = 8, type = CommandPart.Type.INT)
    @PublishType(name = "energy_dur", type = PublishType.Type.INT, valueType = PublishType.Type.INT)
    int energyDuration;

    @PublishType(name = "power",type = PublishType.Type.FLOAT, valueType = PublishType.Type.FLOAT)
    @Getter
    float power=16;

    /**
     * Computed on each call from power and energyDuration, never from the energy field; with power
     * 16 and energyDuration 3600 this gives 16 * 3600 / 1000 / 3600 = 0.016. The double cast keeps
     * the product and both divisions at double precision before narrowing back to float.
     */
    public float getEnergy(){
        //Energy = Power / 1000 * Duration / 3600
        return (float) ((double) power *energyDuration/1000/3600);
    }

    @Setter
    float energy;

    /**
     * Uses the same opcode 0x5d as the other report fields, but DPID 2 here.
     */
    @IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFF_FF_FF)
    @LampOpCode(0x5d)
    @LampDPID(2)
    @Getter @Setter
    Report report = new Report();
}
