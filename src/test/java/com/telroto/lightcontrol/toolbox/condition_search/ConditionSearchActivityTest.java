/*
 * Tests the condition search screen's area-group picker and its two back buttons. It also provides
 * the picker helpers that the activation and group notification tests reuse. openPicker taps a
 * toggle and collects every NumberPicker in the dialog that opened, in view-tree order.
 * turnAndConfirm sets one wheel the way a user scroll does and presses the dialog's positive
 * button.
 */
package com.telroto.lightcontrol.toolbox.condition_search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.ToggleButton;

import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The condition search placeholder: its area-group picker writes the choice into its toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class ConditionSearchActivityTest {

    /** The wheels of the picker dialog a toggle opened. */
    public static List<NumberPicker> openPicker(ToggleButton toggle) {
        toggle.performClick();
        List<NumberPicker> wheels = new ArrayList<>();
        // Only the latest dialog is searched, so the toggle's click must show its picker without
        // the looper running.
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), wheels);
        return wheels;
    }

    /**
     * Walks the tree depth-first with children in order, so the wheel list follows the layout;
     * callers pick wheels by that index.
     */
    static void collect(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) wheels.add((NumberPicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), wheels);
        }
    }

    /** Turns a wheel as the user does, then confirms the picker. */
    public static void turnAndConfirm(NumberPicker wheel, int value) {
        // setValueInternal with notify true is the path a user's scroll takes, so value-change
        // listeners fire; NumberPicker.setValue passes false and would not notify them.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, wheel, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's dismissal and the toggle update run before the caller checks
        // them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void areaGroupPickerWritesTheChoiceIntoTheToggle() {
        Activity activity = Robolectric.buildActivity(ConditionSearchActivity.class).setup().get();
        ToggleButton toggle = activity.findViewById(R.id.radio_area_group);
        List<NumberPicker> wheels = openPicker(toggle);
        // The first wheel offers four entries, the last covering all areas.
        assertArrayEquals(new String[]{"1区", "2区", "10区", "所有区"}, wheels.get(0).getDisplayedValues());
        assertEquals(1, wheels.get(1).getValue()); // starts on 2组
        // Index 2 is the third entry, which the toggle text combines with the second wheel's
        // unchanged value.
        turnAndConfirm(wheels.get(0), 2);
        assertEquals("10区2组", toggle.getText().toString());
        assertFalse(toggle.isChecked()); // the next tap opens it again

        activity.findViewById(R.id.btn_back_home).performClick();
        // Back home starts MainActivity rather than only finishing this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle(); // taps are debounced until the looper runs
        // Back to the tool box just finishes this screen.
        activity.findViewById(R.id.tv_back_to_toolbox).performClick();
        assertTrue(activity.isFinishing());
    }
}
