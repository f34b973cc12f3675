/*
 * Inflates the scene_mode layout with the app theme and checks that MultiLineRadioGroup keeps its
 * scene buttons exclusive, whether they are checked by a click or by check(id). The listener must
 * hear each change once, with the id of the newly checked button.
 */
package com.telroto.lightcontrol.customview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import com.telroto.lightcontrol.R;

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
    public void sceneButtonsInSeveralRowsStayExclusive() {
        // ContextThemeWrapper applies AppTheme, so themed attributes in the layout resolve without
        // an activity.
        View screen = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme))
                .inflate(R.layout.scene_mode, null);
        MultiLineRadioGroup group = screen.findViewById(R.id.radio_scene);
        RadioButton first = screen.findViewById(R.id.btn_mode_1);
        RadioButton fifth = screen.findViewById(R.id.btn_mode_5);
        RadioButton third = screen.findViewById(R.id.btn_mode_3);
        List<Integer> heard = new ArrayList<>();
        group.setOnCheckedChangeListener((g, checkedId) -> heard.add(checkedId));

        // Clicking the fifth button after the first must uncheck the first, just as a plain
        // RadioGroup would within one row.
        first.performClick();
        fifth.performClick();
        assertFalse(first.isChecked());
        assertTrue(fifth.isChecked());
        assertEquals(R.id.btn_mode_5, group.getCheckedRadioButtonId());

        // Checking by id, not by click, must also clear the button checked before and notify the
        // listener.
        group.check(R.id.btn_mode_3);
        assertFalse(fifth.isChecked());
        assertTrue(third.isChecked());
        // one call per change, with the checked button's id
        assertEquals(Arrays.asList(R.id.btn_mode_1, R.id.btn_mode_5, R.id.btn_mode_3), heard);
    }
}
