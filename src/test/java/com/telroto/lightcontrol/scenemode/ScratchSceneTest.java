package com.telroto.lightcontrol.scenemode;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.device.IDeviceWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScratchSceneTest {
    static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        if (view.getVisibility() != View.VISIBLE) line.append(" [hidden]");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void explore() throws Exception {
        List<byte[]> written = new CopyOnWriteArrayList<>();
        CommandFactory.getInstance().attachDevice(new IDevice() {
            public IDeviceWriter getDeviceWriter() { return written::add; }
            public IDeviceReader getDeviceReader() { return null; }
            public void release() { }
            public boolean isOpened() { return true; }
        });
        for (int src : new int[]{0x11, 0x12}) {
            LampAddress a = new LampAddress();
            a.setUuid(new byte[]{1, 2, 3, 4, 5, (byte) src});
            a.setNid(0);
            a.setGrp(0xc001);
            a.setSrc(src);
            LampManager.getLamp(a);
        }
        SceneModeActivity act = Robolectric.buildActivity(SceneModeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        act.findViewById(R.id.btn_add_lamp).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = ShadowApplication.getInstance().getLatestPopupWindow();
        print(popup.getContentView(), "");
        ((TextView) popup.getContentView().findViewById(R.id.et_detail_input)).setText("17");
        popup.getContentView().findViewById(R.id.btn_confirm_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print(act.findViewById(R.id.layout_lamp_box_list), "");
        act.findViewById(R.id.btn_test_item).performClick();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); }
        for (byte[] f : written) {
            StringBuilder sb = new StringBuilder();
            for (byte b : f) sb.append(String.format("%02x ", b));
            System.out.println("FRAME " + sb);
        }
        System.out.println(com.telroto.lightcontrol.group.SceneSolution.getGson(act).toJson(LampManager.getScenes()));
    }
}
