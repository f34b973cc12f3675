/*
 * Drives the app inside Robolectric from system properties. It starts MainActivity, optionally
 * moves to one other activity, taps a series of views, then prints the visible view tree and saves
 * a screenshot. The looper is paused, so nothing queued on the main thread runs until idle
 * advances it; that is why idle follows each step. Robolectric only records the activities the app
 * starts, so launch reads the next started intent and builds that activity itself. Views are found
 * by id name through Resources.getIdentifier, or by shown text through a depth-first search.
 */
package com.telroto.lightcontrol;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric the way Android does: the manifest's Application, then MainActivity
 * created, started and resumed. Not a test (surefire's default includes skip it); run it with
 *   mvn -q test -Dtest=AppLauncher [-Dactivity=toolbox.ToolBoxActivity] [-Dfile=/path/x.gsc]
 *       [-Dclicks=btn_search_light,btn_always_open] [-Dseconds=5] [-Dpng=target/screen.png]
 *       [-Dqualifiers=w411dp-h914dp]
 * -Dactivity opens that activity from MainActivity with a plain Intent, -Dfile hands MainActivity a
 * VIEW intent for a file, -Dclicks taps views by id name (or text:T, the view showing T) one after
 * another (wait:N idles N seconds between taps), -Dseconds keeps the app
 * running that long, -Dqualifiers sets the screen. It prints the shown screen's views and saves a PNG where native graphics run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // Set before any activity is built so the screen size and density apply to it. The default
        // is a phone-sized portrait screen.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w411dp-h914dp"));
        String file = System.getProperty("file", "");
        Intent main = new Intent(Intent.ACTION_MAIN);
        // A non-empty path replaces the launcher intent with a VIEW intent carrying a file: URI.
        if (!file.isEmpty()) {
            main = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(file)));
        }
        // setup drives the activity through create, start, postCreate, resume and visible, as a
        // real launch would.
        Activity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Lets work posted during creation and resume run before anything else is started or read.
        idle(1);
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            // A name that starts with com. is a full class name; any other is relative to the app
            // package, so toolbox.ToolBoxActivity becomes
            // com.telroto.lightcontrol.toolbox.ToolBoxActivity.
            Class<?> cls = Class.forName(name.startsWith("com.") ? name : "com.telroto.lightcontrol." + name);
            activity.startActivity(new Intent(activity, cls));
        }
        // Pops the first recorded start, whether it comes from -Dactivity or from MainActivity
        // itself, and builds that activity so the taps and the dump act on it. Only that one start
        // is followed.
        Intent next = shadowOf(activity.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            idle(1);
        }
        // An empty property splits into a single empty string, which the next line skips; an entry
        // such as wait:3 idles three seconds instead of tapping.
        for (String id : System.getProperty("clicks", "").split(",")) {
            if (id.isEmpty()) continue;
            if (id.startsWith("wait:")) {
                idle(Integer.parseInt(id.substring(5)));
                continue;
            }
            View view = id.startsWith("text:") ? clickableWithText(activity.getWindow().getDecorView(), id.substring(5))
                    : activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
            System.out.println("click " + id + (view == null ? ": not on screen" : ""));
            if (view != null) view.performClick();
            idle(1);
        }
        // Defaults to one more second after the taps so that late work can finish before the dump.
        idle(Integer.parseInt(System.getProperty("seconds", "1")));
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName());
        print(root, "");
        savePng(root, System.getProperty("png", "target/screen.png"));
    }

    private static void idle(int seconds) {
        // Ten 100 ms steps per second, so idle(3) runs 30 steps. Each step advances Robolectric's
        // clock and also sleeps in real time, so work on other threads gets a matching amount of
        // wall-clock time.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early.
                return;
            }
        }
    }

    /** The first view showing the text, or its nearest clickable parent (a list row). */
    private static View clickableWithText(View view, String text) {
        // Matches a substring, so text:On also matches a view showing Online. The search is
        // depth-first in child order, and the first match wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = clickableWithText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are left out together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids with no resource entry, such as ids generated at run time, throw here; the
                // name is then simply left off the line.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof CompoundButton) line.append(((CompoundButton) view).isChecked() ? " [checked]" : " [unchecked]");
        if (!view.isEnabled()) line.append(" [disabled]");
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static void savePng(View root, String path) {
        try {
            // A root that has not been laid out has width and height 0; a 1080x1920 bitmap is used
            // in that case.
            int width = root.getWidth() > 0 ? root.getWidth() : 1080;
            int height = root.getHeight() > 0 ? root.getHeight() : 1920;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File(path);
            // Creates target or any other missing parent directory. The result is not checked, so
            // a failure shows up when the stream opens.
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Saved " + out.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No PNG: " + e);
        }
    }
}
