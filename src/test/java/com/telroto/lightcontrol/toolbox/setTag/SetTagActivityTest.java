/*
 * Drives SetTagActivity against lamp 0x42 of group c001 in network 1 and checks the tag frames
 * FrameRecorder captures. setUp fills the three drop-down fields with A, B and C, so every test
 * starts from the preview A-B-C, and tearDown shuts the activity down and detaches the recorder.
 * Each test expects one clear frame and then add frames, whose addresses come from the tag manager
 * for the same names.
 */
package com.telroto.lightcontrol.toolbox.setTag;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.toolbox.FrameRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * SetTagActivity builds a tag name from its three fields and replaces the current lamp's tags.
 */
@RunWith(RobolectricTestRunner.class)
public class SetTagActivityTest {
    FrameRecorder recorder;
    ActivityController<SetTagActivity> controller;
    SetTagActivity activity;

    @Before
    public void setUp() {
        LampManager.resetLamps();
        recorder = FrameRecorder.attach();
        LampManager.setCurrentLamp(FrameRecorder.lamp(1, 0xc001, 0x42, 1));
        controller = Robolectric.buildActivity(SetTagActivity.class).setup();
        activity = controller.get();
        type(R.id.et_tag1, "A");
        type(R.id.et_tag2, "B");
        type(R.id.et_tag3, "C");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        recorder.detach();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id).findViewById(R.id.dropview_edit)).setText(text);
    }

    /**
     * The expected frames only match if add returns, for a name the activity already added, the
     * address it sent.
     */
    static String tag(String name) {
        return String.format("%04x", LampManager.getTagManager().add(name));
    }

    @Test
    public void setTagClearsThenAddsTheJoinedTagOnTheCurrentLamp() {
        assertEquals("A-B-C", ((TextView) activity.findViewById(R.id.tv_tag)).getText().toString());
        activity.findViewById(R.id.btn_set_tag).performClick();
        // tag.clearTag (0x3c dpid 8), then tag.addTag (dpid 6) with the tag's address, no-debug bit set
        recorder.assertFrames("0042 0001 bc 08", "0042 0001 bc 06 " + tag("A-B-C"));
    }

    @Test
    public void setTagSendsThePreviewWhenTheThirdPartIsEmpty() {
        // An empty third part drops its separator too, leaving A-B.
        type(R.id.et_tag3, "");
        assertEquals("A-B", ((TextView) activity.findViewById(R.id.tv_tag)).getText().toString());
        activity.findViewById(R.id.btn_set_tag).performClick();
        recorder.assertFrames("0042 0001 bc 08", "0042 0001 bc 06 " + tag("A-B"));
    }

    @Test
    public void setAllAddsEveryJoinOfTheParts() {
        // One clear, then adds in this order: each part, each adjacent pair, then all three; A-C
        // is never added.
        activity.findViewById(R.id.btn_set_all).performClick();
        recorder.assertFrames("0042 0001 bc 08",
                "0042 0001 bc 06 " + tag("A"), "0042 0001 bc 06 " + tag("B"), "0042 0001 bc 06 " + tag("C"),
                "0042 0001 bc 06 " + tag("A-B"), "0042 0001 bc 06 " + tag("B-C"), "0042 0001 bc 06 " + tag("A-B-C"));
    }

    @Test
    public void setAllWithoutAThirdPartAddsOnlyThePreviewJoins() {
        // With C empty only A, B and A-B are added.
        type(R.id.et_tag3, "");
        activity.findViewById(R.id.btn_set_all).performClick();
        recorder.assertFrames("0042 0001 bc 08",
                "0042 0001 bc 06 " + tag("A"), "0042 0001 bc 06 " + tag("B"), "0042 0001 bc 06 " + tag("A-B"));
    }

    @Test
    public void beyondOneLampAConfirmationComesFirst() {
        // A group target controls more than one lamp, so the click opens a confirmation and sends
        // nothing until it is accepted.
        LampManager.setSendAddress(0xc001);
        activity.findViewById(R.id.btn_set_tag).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, recorder.await(0).size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the positive button and an idle, the clear and add frames go out.
        assertEquals(2, recorder.await(2).size());
    }
}
