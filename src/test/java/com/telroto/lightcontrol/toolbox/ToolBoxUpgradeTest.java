/*
 * Tests the tool box's upgrade check, APK download and debug log upload against an
 * UpgradeLogServer on a free local port that serves files from a temporary folder. Before each
 * test, the JVM http.proxyHost and http.proxyPort properties are pointed at that server so the
 * activity's HTTP requests reach it. Afterwards the properties are cleared and the server is
 * stopped. Network work runs off the main thread, so await polls a condition while draining the
 * main looper. The APK file names written to the folder decide which version the server offers.
 */
package com.telroto.lightcontrol.toolbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.server.UpgradeLogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Supplier;

/**
 * The tool box's upgrade and log buttons against the stand-in upgrade/log server, reached as the
 * JVM's HTTP proxy so the code's URLs stay as written. The install ends at the install intent.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolBoxUpgradeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpgradeLogServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port; start() returns the one it bound, which becomes
        // the proxy port.
        server = new UpgradeLogServer(0, folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    @After
    public void stopServer() {
        // System properties are global to the JVM, so they are cleared to keep later tests from
        // using a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 s), draining the main looper each time so
     * callbacks posted by background threads run. It returns the first non-null value and fails
     * the test on timeout.
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = probe.get();
            if (value != null) return value;
            Thread.sleep(50);
        }
        fail("timed out");
        return null;
    }

    private ToolBoxActivity clickCheckUpgrade(String apkName, byte[] apk) throws Exception {
        // The APK is written before the click so the server already lists it when the check runs.
        Files.write(new File(folder.getRoot(), apkName).toPath(), apk);
        ToolBoxActivity activity = Robolectric.buildActivity(ToolBoxActivity.class).setup().get();
        activity.findViewById(R.id.btn_check_upgrade).performClick();
        return activity;
    }

    @Test
    public void newerApkIsConfirmedDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = "newer package".getBytes(StandardCharsets.UTF_8);
        // 1.1.200 must compare as newer than the app, while sameVersionShowsNoNewVersion shows
        // that 1.1.199 must not.
        clickCheckUpgrade("lampapp-1.1.200-release.apk", apk);

        MaterialDialog confirm = (MaterialDialog) await(ShadowDialog::getLatestDialog);
        assertEquals(app.getString(R.string.confirm_upgrade), confirm.getContentView().getText().toString());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        // Waits until an activity start is recorded, which follows the background download.
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download must land in the app's external Downloads folder under the same name, byte
        // for byte.
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lampapp-1.1.200-release.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void apkTheServerNoLongerHasIsNotHandedToTheInstaller() throws Exception {
        clickCheckUpgrade("lampapp-1.1.200-release.apk", new byte[]{1});
        MaterialDialog confirm = (MaterialDialog) await(ShadowDialog::getLatestDialog);
        // Deleting after the confirm dialog appears but before the click means the server had the
        // file at check time and lacks it at download time.
        assertTrue(new File(folder.getRoot(), "lampapp-1.1.200-release.apk").delete());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();

        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "lampapp-1.1.200-release.apk");
        // There is no success signal to await here, so the looper is drained for about 2 s (40 ×
        // 50 ms) before checking that neither a file nor an install start appeared.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(saved.exists());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sameVersionShowsNoNewVersion() throws Exception {
        clickCheckUpgrade("lampapp-1.1.199-release.apk", new byte[]{1});

        String noNewVersion = app.getString(R.string.no_new_version);
        // await needs a non-null value, so the toast check is mapped to the string or to null.
        await(() -> ShadowToast.showedToast(noNewVersion) ? noNewVersion : null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void debugButtonsPostLogsTheServerStores() throws Exception {
        ToolBoxActivity activity = Robolectric.buildActivity(ToolBoxActivity.class).setup().get();
        TextView version = activity.findViewById(R.id.tv_version);
        // Six taps on the version reveal the debug buttons, as ToolBoxActivityTest checks.
        for (int i = 0; i < 6; i++) version.performClick();

        activity.findViewById(R.id.btn_log_upload).performClick();
        // The toast is read without idling the looper, so it is shown directly in the click
        // handler.
        assertEquals("Log uploaded", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_debug).performClick();

        // both posts are stored (the order is up to the upload threads)
        await(() -> {
            // The log folder is reread on every poll; a missing folder counts as empty, and a read
            // error returns null so the poll tries again.
            StringBuilder texts = new StringBuilder();
            File[] logs = server.getLogDir().listFiles();
            try {
                for (File log : logs == null ? new File[0] : logs) texts.append(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                return null;
            }
            // Both texts must appear somewhere in the stored files; the builder is returned only
            // as a non-null signal.
            return texts.indexOf("Debug: Log") >= 0 && texts.indexOf("Debug: DEBUG") >= 0 ? texts : null;
        });
    }
}
