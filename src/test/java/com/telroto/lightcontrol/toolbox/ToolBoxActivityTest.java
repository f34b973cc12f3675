/*
 * Checks the tool box's navigation: MainActivity reaches it, each listed button starts its screen,
 * two screens with no button still open by explicit intent, and the sixth tap on the version text
 * reveals the debug buttons. The shared open helper reads the next activity the source started and
 * checks that the package manager resolves it. It then builds the target with setup, so the target
 * must survive creation without finishing. Each opened screen is torn down right after its check.
 */
package com.telroto.lightcontrol.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.scenemode.SceneModeActivity;
import com.telroto.lightcontrol.toolbox.activation.SearchAutoActivationActivity;
import com.telroto.lightcontrol.toolbox.cloud.CloudActivity;
import com.telroto.lightcontrol.toolbox.condition_search.ConditionSearchActivity;
import com.telroto.lightcontrol.toolbox.group_notification.GroupNotificationActivity;
import com.telroto.lightcontrol.toolbox.light_set_number.LightSetNumberActivity;
import com.telroto.lightcontrol.toolbox.name_manager.NameManagerActivity;
import com.telroto.lightcontrol.toolbox.network_manager.NetworkManagerActivity;
import com.telroto.lightcontrol.toolbox.ota.OtaActivity;
import com.telroto.lightcontrol.toolbox.remoteControl.RemoteControlActivity;
import com.telroto.lightcontrol.toolbox.replaceLamp.ReplaceLampActivity;
import com.telroto.lightcontrol.toolbox.search.SearchActivity;
import com.telroto.lightcontrol.toolbox.setTag.SetTagActivity;
import com.telroto.lightcontrol.toolbox.settings.LampSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The tool box as MainActivity opens it: each button opens its screen (the upgrade and log
 * buttons are ToolBoxUpgradeTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class ToolBoxActivityTest {

    /** Opens the screen {@code from} started, checking it is the expected one and stays open. */
    static ActivityController<? extends Activity> open(Activity from, Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent it returns, so each call checks exactly one
        // start; if nothing was started it returns null and the next line fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // registered, as Android needs to start it, and it opens with its views
        assertNotNull(expected.getSimpleName(), from.getPackageManager().resolveActivity(next, 0));
        // Building from the same intent hands over any extras the caller put in it.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(expected, next).setup();
        // A screen that finishes itself during setup fails here, with its class name as the
        // message.
        assertFalse(expected.getSimpleName(), controller.get().isFinishing());
        return controller;
    }

    @Test
    public void everyButtonOpensItsScreen() {
        // the tool box's target is a tablet with Bluetooth LE, which OtaActivity needs to stay open
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.btn_tools_box).performClick();
        ActivityController<? extends Activity> controller = open(main.get(), ToolBoxActivity.class);
        // MainActivity is destroyed once the tool box is open, so later starts come from the tool
        // box alone.
        main.pause().stop().destroy();
        Activity toolBox = controller.get();
        // Pairs of button id and the activity its click must start; a new tool box button needs a
        // row here.
        Object[][] buttons = {
                {R.id.btn_sensor_activation, SearchAutoActivationActivity.class},
                {R.id.btn_lamp_settings, LampSettingsActivity.class},
                {R.id.btn_light_number, LightSetNumberActivity.class},
                {R.id.btn_group_scene_mode, SceneModeActivity.class},
                {R.id.btn_clouds, CloudActivity.class},
                {R.id.btn_network_manager, NetworkManagerActivity.class},
                {R.id.btn_name_manager, NameManagerActivity.class},
                {R.id.btn_remote_control, RemoteControlActivity.class},
                {R.id.btn_set_tag, SetTagActivity.class},
                {R.id.btn_ota, OtaActivity.class},
                {R.id.btn_condition_search, ConditionSearchActivity.class},
                {R.id.btn_search, SearchActivity.class},
        };
        // Each click is checked before the next one, so the intent read always belongs to that
        // button.
        for (Object[] button : buttons) {
            toolBox.findViewById((int) button[0]).performClick();
            // asSubclass is needed because the table holds plain Objects, and it fails at once if
            // an entry is not an Activity.
            open(toolBox, ((Class<?>) button[1]).asSubclass(Activity.class)).pause().stop().destroy();
        }
        toolBox.findViewById(R.id.tv_back_home).performClick();
        assertTrue(toolBox.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void screensNothingOpensOpenByIntent() {
        // A bare Activity, not set up, serves only as a context for starting intents and reading
        // them back.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        any.startActivity(new Intent(any, ReplaceLampActivity.class));
        open(any, ReplaceLampActivity.class).pause().stop().destroy();
        any.startActivity(new Intent(any, GroupNotificationActivity.class));
        open(any, GroupNotificationActivity.class).pause().stop().destroy();
    }

    @Test
    public void sixthTapOnTheVersionRevealsTheDebugButtons() {
        Activity toolBox = Robolectric.buildActivity(ToolBoxActivity.class).setup().get();
        View debug = toolBox.findViewById(R.id.button_group_debug);
        // Five taps must leave the group hidden and the sixth shows it, which pins the threshold
        // at exactly six.
        for (int i = 0; i < 5; i++) toolBox.findViewById(R.id.tv_version).performClick();
        assertEquals(View.GONE, debug.getVisibility());
        toolBox.findViewById(R.id.tv_version).performClick();
        assertEquals(View.VISIBLE, debug.getVisibility());
    }
}
