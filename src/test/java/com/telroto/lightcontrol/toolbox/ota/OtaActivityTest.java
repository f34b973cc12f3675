package com.telroto.lightcontrol.toolbox.ota;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceReader;
import com.telroto.lightcontrol.device.IDeviceWriter;
import com.telroto.lightcontrol.entity.Lamp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp", instrumentedPackages = "com.telroto.lightcontrol.LampManager")
public class OtaActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView) line.append(" \"").append(((TextView) view).getText()).append('"');
        line.append(" h=" + view.getHeight());
        if (view.getVisibility() != View.VISIBLE) line.append(" [hidden]");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        System.out.println("enabled " + adapter.isEnabled());
        List<byte[]> written = new CopyOnWriteArrayList<>();
        CommandFactory.getInstance().attachDevice(new IDevice() {
            public IDeviceWriter getDeviceWriter() { return written::add; }
            public IDeviceReader getDeviceReader() { return null; }
            public void release() { }
            public boolean isOpened() { return true; }
        });
        LampAddress a = new LampAddress();
        a.setUuid(new byte[]{1, 2, 3, 4, 5, 6});
        a.setNid(1);
        a.setGrp(0xc001);
        a.setSrc(0x42);
        Lamp lamp = LampManager.getLamp(a);
        File file = new File(folder.getRoot(), "lamp_V1_2_3_4_ota.bin");
        Files.write(file.toPath(), new byte[50]);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("next " + next);
        OtaActivity ota = Robolectric.buildActivity(OtaActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("next2 " + shadowOf(app).getNextStartedActivity() + " finishing " + ota.isFinishing());
        print(ota.getWindow().getDecorView(), "");
    }
}
