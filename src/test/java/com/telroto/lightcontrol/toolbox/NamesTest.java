/*
 * Tests the name, network and password stores end to end through their screens, then simulates a
 * process restart to check that what each screen saved comes back. The stores are static state in
 * LampManager, so emptyManagers runs before and after every test. restart() empties each store in
 * memory and zeroes the private password field through reflection. It then calls the application's
 * private initLampManager, so only data that was persisted returns. Tests drive real activities
 * under Robolectric and drain the main looper with idle() after clicks, so queued UI work and
 * saves finish before the assertions run.
 */
package com.telroto.lightcontrol.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.LightControlApplication;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DropEditText;
import com.telroto.lightcontrol.entity.RemoteAddress;
import com.telroto.lightcontrol.group.NameSet;
import com.telroto.lightcontrol.toolbox.name_manager.NameManagerActivity;
import com.telroto.lightcontrol.toolbox.network_manager.NetworkManagerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class NamesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // the managers are static: each test starts from empty ones
    @Before
    @After
    public void emptyManagers() {
        LampManager.resetNames();
        // The network address is reset as well because it is part of the same static state;
        // networkScreenAddsSavesAndSwitchesSendNetwork moves it to the Hall network's address.
        LampManager.setNetworkAddress(0);
    }

    /**
     * A fresh process has empty managers and password 0; the app's own init then reloads what was
     * saved.
     */
    private static void restart() throws Exception {
        // Observers are dropped before clearing, so neither the clear nor later changes reach
        // listeners left behind by this test's activities, as in a fresh process.
        LampManager.getNameManager().deleteObservers();
        LampManager.getNameManager().clear();
        // Each store named in ADDRESS_MANAGERS is emptied the same way as the name store.
        for (String propertyName : LampManager.ADDRESS_MANAGERS) {
            NameSet set = LampManager.getAddressManager(propertyName);
            set.deleteObservers();
            set.clear();
        }
        // currentPassword is private, so it is reset through reflection;
        // passwordSetInDialogIsThereAfterRestart then shows that initLampManager restores it from
        // saved data.
        Field password = LampManager.class.getDeclaredField("currentPassword");
        password.setAccessible(true);
        password.setInt(null, 0);
        // Invoking the private initLampManager on the Robolectric application reruns the app's own
        // loading, as at startup.
        Method init = LightControlApplication.class.getDeclaredMethod("initLampManager");
        init.setAccessible(true);
        init.invoke(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted list updates and click handlers
        // finish before views are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T open(Class<T> cls) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // lists have laid-out rows.
        T activity = Robolectric.buildActivity(cls).setup().get();
        idle();
        return activity;
    }

    private static String rowText(ListView list, int position) {
        // position is a child index, not an adapter position, so it matches list order only while
        // every row is on screen.
        return ((TextView) list.getChildAt(position).findViewById(R.id.network)).getText().toString();
    }

    @Test
    public void nmsFileFillsNamesAndOpensNameScreen() throws Exception {
        File file = folder.newFile("home.nms");
        // One name under names and one under network; the assertions show the network name is also
        // added to the name store, giving two names sorted as Hall, Kitchen.
        Files.write(file.toPath(), "{\"names\":[\"Kitchen\"],\"network\":[\"Hall\"]}".getBytes(StandardCharsets.UTF_8));
        // An ACTION_VIEW intent for the .nms file starts the import, after which MainActivity is
        // expected to start NameManagerActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();

        assertEquals(new TreeSet<>(Arrays.asList("Hall", "Kitchen")), LampManager.getNameManager().getNames());
        assertEquals(Collections.singleton("Hall"), LampManager.getNetworkManager().getNames());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(NameManagerActivity.class.getName(), next.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(NameManagerActivity.class, next).setup().get()
                .findViewById(R.id.listview_names);
        idle();
        assertEquals(2, list.getChildCount());
        assertTrue(rowText(list, 0).contains("Hall"));
        assertTrue(rowText(list, 1).contains("Kitchen"));
    }

    @Test
    public void nameDeletedOnNameScreenStaysDeletedAfterRestart() throws Exception {
        LampManager.namesFromJsonString("{\"names\":[\"Hall\",\"Kitchen\"]}");
        ListView list = open(NameManagerActivity.class).findViewById(R.id.listview_names);

        // Row 0 is Hall because names are sorted, so only Kitchen should be reloaded by restart().
        list.getChildAt(0).findViewById(R.id.btn_delete_item).performClick();
        idle();
        assertEquals(1, list.getChildCount());
        restart();
        assertEquals(Collections.singleton("Kitchen"), LampManager.getNameManager().getNames());
    }

    @Test
    public void networkScreenAddsSavesAndSwitchesSendNetwork() throws Exception {
        // The controller is kept so the screen can be paused before restart().
        ActivityController<NetworkManagerActivity> controller = Robolectric.buildActivity(NetworkManagerActivity.class).setup();
        NetworkManagerActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_network_name)).setText("Hall");
        activity.findViewById(R.id.btn_add_network).performClick();
        idle();
        ListView list = activity.findViewById(R.id.listview_networks);
        assertEquals(1, list.getChildCount());
        // The assertion below holds only if add of a name already present returns the address the
        // screen gave it.
        int hall = LampManager.getNetworkManager().add("Hall");

        shadowOf(list).performItemClick(0);
        assertEquals(hall, LampManager.getNetworkAddress());
        assertTrue(((TextView) activity.findViewById(R.id.tv_current_network)).getText().toString().contains("Hall"));
        // The screen is paused before restart(), so whatever it saves on leaving is in place for
        // the reload.
        controller.pause();
        restart();
        assertEquals(Collections.singleton("Hall"), LampManager.getNetworkManager().getNames());
    }

    @Test
    public void passwordSetInDialogIsThereAfterRestart() throws Exception {
        open(MainActivity.class).findViewById(R.id.btn_change_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DropEditText) dialog.findViewById(R.id.et_password)).getText().append("secret");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // As with the network, add of the existing name is used to read the password's value.
        int secret = LampManager.getPasswordManager().add("secret");

        restart();
        // initPassword fills a fresh RemoteAddress from the current password, showing that
        // restart() restored the dialog's choice and not the zero it set.
        RemoteAddress remoteAddress = new RemoteAddress();
        LampManager.initPassword(remoteAddress);
        assertEquals(secret, remoteAddress.getPassword());
        assertEquals(Collections.singleton("secret"), LampManager.getPasswordManager().getNames());
    }
}
