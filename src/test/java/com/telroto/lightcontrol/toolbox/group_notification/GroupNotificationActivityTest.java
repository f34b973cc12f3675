/*
 * Checks that the group notification screen's two toggles each open their own picker, and that
 * confirming one changes only that toggle's text; it uses the picker helpers from
 * ConditionSearchActivityTest.
 */
package com.telroto.lightcontrol.toolbox.group_notification;

import static com.telroto.lightcontrol.toolbox.condition_search.ConditionSearchActivityTest.openPicker;
import static com.telroto.lightcontrol.toolbox.condition_search.ConditionSearchActivityTest.turnAndConfirm;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ToggleButton;

import com.telroto.lightcontrol.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The group notification placeholder: two area-group pickers, each writing into its own toggle.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupNotificationActivityTest {

    @Test
    public void eachPickerWritesIntoItsOwnToggle() {
        Activity activity = Robolectric.buildActivity(GroupNotificationActivity.class).setup().get();
        ToggleButton group = activity.findViewById(R.id.radio_area_group);
        ToggleButton notification = activity.findViewById(R.id.radio_area_group_notification);
        // The notification toggle's starting text is saved to show that changing the other toggle
        // leaves it alone.
        String notificationText = notification.getText().toString();
        // Sets the second wheel of the first toggle's picker to index 3, then confirms.
        turnAndConfirm(openPicker(group).get(1), 3);
        assertEquals("1区所有组", group.getText().toString());
        assertEquals(notificationText, notification.getText().toString());
        // Sets the first wheel of the notification picker, after which the first toggle must still
        // show its earlier choice.
        turnAndConfirm(openPicker(notification).get(0), 1);
        assertEquals("2区2组", notification.getText().toString());
        assertEquals("1区所有组", group.getText().toString());
    }
}
