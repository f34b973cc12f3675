/*
 * Drives LightSetNumberActivity under Robolectric and checks, through FrameRecorder, the mesh
 * frames each button sends, written as hex strings. setUp resets the static lamp state, sets node
 * type 1, clears stored favourites, attaches the recorder and registers lamps 0x42 and 0x43 of
 * group c001 before it makes 0x42 current and builds the activity, so the activity starts with
 * both lamps in place. Tests type into fields, click buttons or list rows, idle the main looper
 * where work is posted, and compare the frames recorded since the last check. tearDown shuts the
 * activity down, detaches the recorder and clears favourites again, so no starred panel carries
 * into the next test.
 */
package com.telroto.lightcontrol.toolbox.light_set_number;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.LampProtocolTest;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.group.AddressManager;
import com.telroto.lightcontrol.toolbox.FrameRecorder;
import com.telroto.lightcontrol.view.FieldBindInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * LightSetNumberActivity as the tool box opens it, lamp 0x42 of group c001 in network 1 selected.
 */
@RunWith(RobolectricTestRunner.class)
public class LightSetNumberActivityTest {
    /**
     * Attached again in every setUp and detached in tearDown; assertFrames with no arguments
     * expects that nothing was sent.
     */
    FrameRecorder recorder;
    ActivityController<LightSetNumberActivity> controller;
    Activity activity;

    @Before
    public void setUp() {
        LampManager.resetLamps();
        LampManager.setNodeType(1);
        clearFavourites();
        recorder = FrameRecorder.attach();
        // A second lamp in the same group, never made current; it shows up only as a row under the
        // group and as the second target of the group test.
        FrameRecorder.lamp(2, 0xc001, 0x43, 1);
        // The "0042 0001" prefix of the expected frames is this lamp's node, 0x42, and network 1.
        LampManager.setCurrentLamp(FrameRecorder.lamp(1, 0xc001, 0x42, 1));
        controller = Robolectric.buildActivity(LightSetNumberActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Commits an emptied favourites preferences file synchronously and then reloads
     * FieldBindInfo's favourites from it, so the favourites it holds in memory match the empty
     * file and not stars set by an earlier test.
     */
    static void clearFavourites() {
        RuntimeEnvironment.getApplication().getSharedPreferences(FieldBindInfo.FAVORITES, 0).edit().clear().commit();
        FieldBindInfo.loadFavorites(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        recorder.detach();
        clearFavourites();
    }

    /**
     * Takes the id of either a plain EditText or a compound drop-down view; for the latter the
     * text goes into its inner dropview_edit field.
     */
    void type(int id, String text) {
        View view = activity.findViewById(id);
        EditText edit = view instanceof EditText ? (EditText) view : view.findViewById(R.id.dropview_edit);
        edit.setText(text);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The expected frames only match if add returns, for a name the activity already used, the
     * same address the activity put in its frame; it is printed as four lower-case hex digits, as
     * in the frame strings.
     */
    static String address(AddressManager manager, String name) {
        return String.format("%04x", manager.add(name));
    }

    @Test
    public void nodeNumberGoesToTheCurrentLampOnlyWhenOneLampIsControlled() {
        // Decimal 12 is sent as 000c, the last field of the expected frame.
        type(R.id.et_address, "12");
        click(R.id.btn_set_lamp_address);
        // network.setUnicastAddressByUuid: opcode 4, the lamp's uuid, the new number
        recorder.assertFrames("0042 0001 04 000000000001 000c");

        // With the group as the target more than one lamp is controlled, so the button shows a
        // toast instead of sending, and the empty assertFrames checks that no frame left.
        LampManager.setSendAddress(0xc001);
        click(R.id.btn_set_lamp_address);
        assertEquals(activity.getString(R.string.only_accept_one_lamp), ShadowToast.getTextOfLatestToast());
        recorder.assertFrames();
    }

    @Test
    public void commandsFollowTheCurrentLampToItsNewNumber() {
        // The renumbered lamp's beacon: uuid ..01 now at node 0x46, group c001, network 1.
        LampProtocolTest.receive(LampProtocolTest.frame("47 53 12 1c 00 000000000001 80 05 0046 c001 0001 | 0a"
                + "01 | 05 00 03 00 00 | 01 00 01 02 8007"));
        // 70 is 0x46 in decimal: the beacon moved the current lamp's number into the input field,
        // and the tag query below goes to node 0x46 rather than 0x42.
        assertEquals("70", ((EditText) activity.findViewById(R.id.et_detail_input)).getText().toString());
        click(R.id.btn_query_tag);
        recorder.assertFrames("0046 0001 3e 00");
    }

    @Test
    public void groupGoesToTheCheckedLampsAfterConfirming() {
        LampManager.setSendAddress(0xc001);
        RecyclerView list = activity.findViewById(R.id.recyclerview_light_list);
        // Row 0 is the group row; idling the main looper lets the expanded list lay out its two
        // lamp rows, giving three children.
        list.getChildAt(0).performClick(); // opens the group row
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        // Checks both lamp rows, positions 1 and 2, one at a time.
        for (int i = 1; i < 3; i++) list.getChildAt(i).findViewById(R.id.cb_select).performClick();

        type(R.id.et_group, "7");
        click(R.id.btn_set_lamp_group);
        // Nothing is sent before the confirmation dialog is accepted.
        recorder.assertFrames();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String group = address(LampManager.getGroupManager(), "7");
        // One b8 02 frame per checked lamp, 0x42 before 0x43, each carrying the same group
        // address.
        recorder.assertFrames("0042 0001 b8 02 " + group, "0043 0001 b8 02 " + group);
    }

    @Test
    public void checkingTheGroupRowShowsItsLampsCheckedAndUncheckingClearsThem() {
        RecyclerView list = activity.findViewById(R.id.recyclerview_light_list);
        list.getChildAt(0).performClick(); // opens the group row
        shadowOf(Looper.getMainLooper()).idle();
        CompoundButton group = list.getChildAt(0).findViewById(R.id.cb_select);
        // The group box is first checked, then unchecked; after each click both lamp rows must
        // follow it.
        for (boolean checked : new boolean[]{true, false}) {
            group.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 1; i < 3; i++) {
                assertEquals(checked, ((CompoundButton) list.getChildAt(i).findViewById(R.id.cb_select)).isChecked());
            }
        }
    }

    @Test
    public void publishAddressOfALampNotYetListedInAnOpenGroupIsIgnored() {
        // Type 0 keeps this lamp, node 0x44, out of the list when the group row opens, so the
        // group still shows three rows.
        Lamp untyped = FrameRecorder.lamp(3, 0xc001, 0x44, 0); // filtered out by the lamp node type
        RecyclerView list = activity.findViewById(R.id.recyclerview_light_list);
        list.getChildAt(0).performClick(); // opens the group row
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, list.getChildCount());
        untyped.getInfo().setType(1); // now passes the filter, but the list is not reloaded
        LampManager.notifyLampFieldChanged(untyped, "reportAddress.publishAddress", LampManager.ILampFieldChangedListener.From.DEVICE);
        shadowOf(Looper.getMainLooper()).idle();
        // The field-change notice for a lamp that has no row adds no row, so the count stays at
        // three.
        assertEquals(3, list.getChildCount());
    }

    @Test
    public void remoteControllerSettingsAreBroadcast() {
        type(R.id.et_remote_controller_group, "3");
        click(R.id.btn_set_remote_controller_group);
        String group = address(LampManager.getGroupManager(), "3");
        // The remote controller group goes to the broadcast address ffff, not to the current lamp.
        recorder.assertFrames("ffff 0001 10 " + group + " 0001 0000");
        type(R.id.et_neighbour_group, "4");
        click(R.id.btn_neighbour_add);
        click(R.id.btn_neighbour_del);
        String neighbour = address(LampManager.getGroupManager(), "4");
        // Add and delete send 11 and 12 with the same neighbour group address.
        recorder.assertFrames("ffff 0001 11 " + neighbour, "ffff 0001 12 " + neighbour);
    }

    @Test
    public void neighbourAndTagButtonsAddRemoveAndQuery() {
        type(R.id.et_neighbour, "5");
        click(R.id.btn_set_neighbour);
        click(R.id.btn_unset_neighbour);
        click(R.id.btn_query_neighbour);
        String neighbour = address(LampManager.getGroupManager(), "5");
        // Set and unset carry the address GroupManager gives "5"; the query carries none.
        recorder.assertFrames("0042 0001 cc 31 " + neighbour, "0042 0001 cc 32 " + neighbour, "0042 0001 4e 30");

        type(R.id.et_tag, "T");
        click(R.id.btn_set_tag);
        click(R.id.btn_unset_tag);
        click(R.id.btn_query_tag);
        // Tags take their address from TagManager, not from GroupManager.
        String tag = address(LampManager.getTagManager(), "T");
        recorder.assertFrames("0042 0001 bc 06 " + tag, "0042 0001 bc 07 " + tag, "0042 0001 3e 00");
    }

    @Test
    public void publishAddressPanelFollowsTheNodeType() {
        // Hidden for node type 1; selecting tab 2 shows it and hides the first panel of
        // panel_container.
        assertEquals(View.GONE, activity.findViewById(R.id.name_panel).getVisibility());
        ((TabLayout) activity.findViewById(R.id.tl_device)).getTabAt(2).select(); // independent sensor
        assertEquals(View.VISIBLE, activity.findViewById(R.id.name_panel).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) activity.findViewById(R.id.panel_container)).getChildAt(0).getVisibility());
        type(R.id.et_name, "P");
        click(R.id.btn_bind);
        click(R.id.btn_query);
        // The bound name takes its address from TagManager.
        recorder.assertFrames("0042 0001 c4 04 " + address(LampManager.getTagManager(), "P"), "0042 0001 46 04");
    }

    @Test
    public void radarPanelReadsAndWritesTheRadarSettings() {
        // The first child of panel_container is the radar panel, read and written by its own
        // buttons.
        View radar = ((ViewGroup) activity.findViewById(R.id.panel_container)).getChildAt(0);
        radar.findViewById(R.id.read_settings).performClick();
        radar.findViewById(R.id.write_settings).performClick();
        recorder.assertFrames("0042 0001 46 18", "0042 0001 c4 18 00 15 00");
    }

    @Test
    public void favouriteModeFromMainShowsTheStarredPanelsOnly() {
        ((CompoundButton) activity.findViewById(R.id.tag_set_box).findViewById(R.id.favorite)).setChecked(true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's button starts the activity in favourite mode; its started intent is
        // captured below and used to rebuild the activity.
        main.get().findViewById(R.id.btn_light_number).performClick();
        main.pause().stop().destroy();
        // The first instance is destroyed before it is replaced, so tearDown only has to close the
        // new one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(LightSetNumberActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tag_set_box).getVisibility());
        for (int panel : new int[]{R.id.network_settings, R.id.remote_set_box, R.id.neighbour_set_box, R.id.name_panel}) {
            assertEquals(View.GONE, activity.findViewById(panel).getVisibility());
        }
        // In favourite mode the star itself is hidden on the one visible panel.
        assertEquals(View.GONE, activity.findViewById(R.id.tag_set_box).findViewById(R.id.favorite).getVisibility());
    }
}
