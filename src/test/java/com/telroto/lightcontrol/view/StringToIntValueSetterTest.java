/*
 * Round-trips values through two field setters. A label taken from a string array is stored as an
 * int and then read back as the same label. A curtain's nested settings are written out by
 * getValue from one lamp and read in by setValue on a second lamp.
 */
package com.telroto.lightcontrol.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;


import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.Curtain;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.entity.Network;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringToIntValueSetterTest {
    @Test
    public void labelOfMinOneFieldStoresItsValueAndReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StringToIntValueSetter setter = new StringToIntValueSetter(context);
        // txTimes: min 1, labels from R.array.one_to_nine_times
        setter.attachField(Network.class.getDeclaredField("txTimes"));
        // Index 4 is the fifth label; with min 1 the test expects it to store 5, that is, index
        // plus min.
        String label = context.getResources().getStringArray(R.array.one_to_nine_times)[4];
        Network network = new Network();

        setter.setValue(network, "txTimes", label);
        assertEquals(5, network.getTxTimes());
        // Reading back must give the label text, not the number 5.
        assertEquals(label, setter.getValue(network, "txTimes"));
    }

    // The curtain's settings are a nested object, written as "sceneNo_controlMode".
    @Test
    public void nestedObjectTakesBackThePartsItsGetValueWrote() {
        StringObjectValueSetter setter = new StringObjectValueSetter(RuntimeEnvironment.getApplication(), Curtain.class);
        Lamp lamp = new Lamp(new LampAddress());
        lamp.getCurtain().getSettings().setSceneNo(2);
        lamp.getCurtain().getSettings().setControlMode(1);
        Lamp copy = new Lamp(new LampAddress());

        // The string from getValue goes straight into setValue on the copy, so the two must agree
        // on one format; going by the form noted above, sceneNo 2 and controlMode 1 give "2_1".
        setter.setValue(copy, "curtain", setter.getValue(lamp, "curtain"));
        assertEquals(2, copy.getCurtain().getSettings().getSceneNo());
        assertEquals(1, copy.getCurtain().getSettings().getControlMode());
    }
}
