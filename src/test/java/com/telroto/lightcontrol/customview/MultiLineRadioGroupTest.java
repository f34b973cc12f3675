package com.telroto.lightcontrol.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.RadioButton;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MultiLineRadioGroupTest {
    @Test
    public void keepsOneButtonCheckedAcrossRows() {
        Context context = RuntimeEnvironment.getApplication();
        MultiLineRadioGroup group = new MultiLineRadioGroup(context);
        RadioButton[] buttons = new RadioButton[4];
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int i = 0; i < 2; i++) {
                RadioButton button = buttons[row * 2 + i] = new RadioButton(context);
                button.setId(100 + row * 2 + i);
                line.addView(button);
            }
            group.addView(line);
        }
        List<Integer> heard = new ArrayList<>();
        group.setOnCheckedChangeListener((g, checkedId) -> heard.add(checkedId));

        buttons[0].performClick();
        buttons[3].performClick();
        assertFalse(buttons[0].isChecked());
        assertTrue(buttons[3].isChecked());
        assertEquals(103, group.getCheckedRadioButtonId());

        group.check(101);
        assertFalse(buttons[3].isChecked());
        assertTrue(buttons[1].isChecked());
        // one call per change, with the checked button's id
        assertEquals(Arrays.asList(100, 103, 101), heard);
    }
}
