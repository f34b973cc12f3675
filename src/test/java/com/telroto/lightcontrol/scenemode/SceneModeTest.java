/*
 * Drives SceneModeActivity through its real views under Robolectric and checks three outlets:
 * frames caught by a FrameRecorder, the boxes, lamp lists and scene tabs on screen, and files in
 * the public Documents/TelroTo folder. setUp must attach the recorder, register both lamps, set
 * the network and install the MediaFiles provider before the activity is built, because the screen
 * reads that state when it starts. Each helper that touches a view then runs the main looper for
 * 100 ms, so posted work lands before the next step. tearDown clears the recorder and
 * LampManager's lamps, which are static and would otherwise carry into the next test.
 */
package com.telroto.lightcontrol.scenemode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.MainActivity;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.entity.Scene;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.toolbox.FrameRecorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.telroto.lightcontrol.group.SceneParamsSetting;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The scene solution screen as the app runs it: lamps 0x11 and 0x12 of group c001 (Group 1) in
 * network 1, frames caught at the device writer, files through the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneModeTest {

    /** Test double of the device's media store, as far as utils/FileHelper uses it. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Inserted rows in order. A row's id is its 1-based place in this list, so the first
         * insert of a test is item 1, and ids never shift because no shown code removes a row.
         */
        final List<ContentValues> rows = new ArrayList<>();

        /**
         * Maps a row to a real file: the public external folder named by RELATIVE_PATH, plus
         * DISPLAY_NAME. For example, Documents/TelroTo and two.gsc give the path that save() reads
         * back. openFile and the stream supplier both go through it, so what one writes the other
         * reads.
         */
        static File file(ContentValues row) {
            return new File(Environment.getExternalStoragePublicDirectory(row.getAsString(MediaColumns.RELATIVE_PATH)),
                    row.getAsString(MediaColumns.DISPLAY_NAME));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so changes the caller makes to its ContentValues afterwards do not
            // reach the row.
            rows.add(new ContentValues(values));
            // The id is taken after the add. The first insert therefore yields .../1, the URI the
            // import test hands back as the picked file.
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            // Read back through Robolectric's stream registry: closing a provider's read descriptor
            // needs java.io opened to Robolectric on JDK 17.
            File file = file(values);
            // The supplier opens a new stream on each read, so it sees what was later written
            // through openFile, not the file as it is at insert time.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(item, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // Supplier cannot throw a checked exception, so a missing file surfaces as an
                    // unchecked one.
                    throw new RuntimeException(e);
                }
            });
            return item;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the id and name columns are offered; the projection and sort order go unused.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaColumns._ID, MediaColumns.DISPLAY_NAME});
            for (int id = 1; id <= rows.size(); id++) {
                String name = rows.get(id - 1).getAsString(MediaColumns.DISPLAY_NAME);
                String path = rows.get(id - 1).getAsString(MediaColumns.RELATIVE_PATH) + "/";
                // A row matches either by its item URI, whose last segment is its id, or by the
                // args. args[0] must equal its folder with a trailing slash, and args[1] must
                // equal its name, or the end of its name if args[1] starts with %. For example,
                // "Documents/TelroTo/" and "%.zwj" match one.zwj. Because && binds tighter than
                // ||, the args are consulted only when the id does not match, and the selection
                // string is never read.
                if (uri.getLastPathSegment().equals("" + id) || args != null && args[0].equals(path)
                        && (args[1].startsWith("%") ? name.endsWith(args[1].substring(1)) : name.equals(args[1]))) {
                    cursor.addRow(new Object[]{id, name});
                }
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The item URI's id picks the row, so 1 gives rows.get(0). The folder is created
            // first, so a write into a fresh storage folder does not fail.
            File file = file(rows.get((int) ContentUris.parseId(uri) - 1));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Reports one row changed but stores nothing; rows keep the values given at insert.
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    FrameRecorder recorder;
    /**
     * Kept so tests can drive the lifecycle: pause and stop around a returned result, or destroy
     * before reopening.
     */
    ActivityController<SceneModeActivity> controller;
    SceneModeActivity activity;

    @Before
    public void setUp() {
        // Attached before the activity opens, so frames sent while it starts are recorded too.
        recorder = FrameRecorder.attach();
        FrameRecorder.lamp(0x11, 0xc001, 0x11, 1);
        FrameRecorder.lamp(0x12, 0xc001, 0x12, 1);
        // Network 1 matches the nid that FrameRecorder.lamp gives each lamp; it shows as the 0001
        // field of every expected frame.
        LampManager.setNetworkAddress(1);
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        open(new Intent());
    }

    @After
    public void tearDown() {
        recorder.detach();
        // LampManager is static; without this reset the lamps registered here would carry into the
        // next test.
        LampManager.resetLamps();
    }

    static void idle() {
        // Advances the paused main looper by 100 ms, running tasks posted or due within that span;
        // longer delays stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    void open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the test
        // touches it.
        controller = Robolectric.buildActivity(SceneModeActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    void click(View parent, int id) {
        parent.findViewById(id).performClick();
        idle();
    }

    void click(int id) {
        // Searches from the content root, so ids anywhere in the activity's layout are found.
        click(activity.findViewById(android.R.id.content), id);
    }

    View box(int i) {
        // Box i is the i-th child of the box container; after a delete, the later boxes move up
        // one place.
        return ((ViewGroup) activity.findViewById(R.id.layout_lamp_box_list)).getChildAt(i);
    }

    int boxCount() {
        return ((ViewGroup) activity.findViewById(R.id.layout_lamp_box_list)).getChildCount();
    }

    /**
     * Returns the display names of a box's lamps in adapter order, rendered as a list. For
     * example, "[Group 1-Node 17]" for node 0x11 alone, and "[]" for an empty box.
     */
    String lamps(int box) {
        ListView list = box(box).findViewById(R.id.lv_light);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((ILamp) list.getAdapter().getItem(i)).getDisplayName());
        }
        return names.toString();
    }

    /** Ticks rows of the popup's lamp list (Group 1 expanded: row 1 = 0x11, row 2 = 0x12) and adds them. */
    void addLamps(int box, int... rows) {
        click(box(box), R.id.btn_add_lamp);
        // The popup is not in the activity's view tree, so it is reached through the application's
        // latest popup window.
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ViewGroup list = popup.findViewById(R.id.recyclerview_light_list);
        // A single child means the group row is still collapsed; one click expands it before any
        // row is ticked.
        if (list.getChildCount() == 1) {
            list.getChildAt(0).performClick();
            idle();
        }
        for (int row : rows) {
            // Checkboxes are ticked without idling; the confirm click below idles once for all of
            // them.
            list.getChildAt(row).findViewById(R.id.cb_select).performClick();
        }
        click(popup, R.id.btn_confirm_add);
    }

    /** Drags the high-brightness bar to the start (step 0: 26, "1%"). */
    void dragBrightness() {
        View bar = activity.findViewById(R.id.open_brightness);
        // Down and up both at x 0, 100 ms apart, so the bar lands on its first step whatever its
        // width.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 10, 0));
    }

    /** The scene the bars show. */
    Scene shown() {
        return activity.sceneViewHolder.getScene();
    }

    AlertDialog dialog() {
        // The most recently shown dialog, cast to the appcompat type so its buttons and list can
        // be reached.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Depth-first, pre-order search: the view itself is checked before its children, and the first
     * match wins; returns null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Saves through the name dialog of btn_save / btn_store; returns the written file. */
    File save(int button, String name) {
        click(button);
        // The name field is found by type, as the first EditText in the dialog's view tree.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(name);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The path is built by the test, not reported by the app: btn_save yields name.gsc and any
        // other button yields name.zwj.
        return new File(Environment.getExternalStoragePublicDirectory("Documents/TelroTo"),
                name + (button == R.id.btn_save ? ".gsc" : ".zwj"));
    }

    @Test
    public void solutionExportedToGscOpensAgainThroughMainActivity() throws Exception {
        // Box 0 gets lamp 0x11 at the default brightness. Box 1 is added and selected before the
        // drag, so only its scene gets 26, and it then gets lamp 0x12.
        addLamps(0, 1);
        click(R.id.btn_add_lamp_box);
        box(1).performClick();
        dragBrightness();
        addLamps(1, 2);
        File file = save(R.id.btn_save, "two");
        // The saved solution records the dragged value as its percentage text.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("\"High brightness\": \"1%\""));
        click(R.id.btn_clear);
        // Clear leaves a single empty box, so the counts checked later can only come from the
        // file.
        assertEquals(1, boxCount());
        controller.pause().stop().destroy();

        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        idle();
        // MainActivity hands the file on by starting another activity; the test then opens that
        // intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneModeActivity.class.getName(), next.getComponent().getClassName());
        open(next);
        assertEquals(2, boxCount());
        assertEquals("[Group 1-Node 17]", lamps(0));
        assertEquals("[Group 1-Node 18]", lamps(1));
        // Box 0 is selected on open and shows the default 255; selecting box 1 shows the 26 stored
        // for it.
        assertEquals(255, shown().getHighBrightness());
        box(1).performClick();
        assertEquals(26, shown().getHighBrightness());
    }

    @Test
    public void testOnBoxSendsItsSceneToEachOfItsLamps() {
        // Both lamps share box 0, so the test button sends one frame per lamp, differing only in
        // destination (0011 or 0012); 1a is the dragged 26 in hex.
        addLamps(0, 1, 2);
        dragBrightness();
        click(box(0), R.id.btn_test_item);
        recorder.assertFrames("0011 0001 cc10 001a51ff14140000", "0012 0001 cc10 001a51ff14140000");
    }

    @Test
    public void useWritesScenesToPresetsAndApplySendsTheCurrentSceneLive() {
        addLamps(0, 1);
        // Switching to scene 2 leaves 0x11 in scene 1's box 0, and box 0 of scene 2 then gets
        // 0x12.
        click(R.id.btn_mode_2);
        addLamps(0, 2);
        // Use sends one frame per scene lamp here: 0x11 for scene 1 and 0x12 for scene 2, each
        // with its own opcode.
        click(R.id.btn_use);
        recorder.assertFrames("0011 0001 cc51 01ff51ff14140000", "0012 0001 cc52 02ff51ff14140000");
        // Apply sends only the current scene, scene 2, live to its lamp.
        click(R.id.btn_apply);
        recorder.assertFrames("0012 0001 cc10 02ff51ff14140000");
        // Apply-scene sends scene 2's preset frame first and then the live frame.
        click(R.id.btn_apply_scene);
        recorder.assertFrames("0012 0001 cc52 02ff51ff14140000", "0012 0001 cc10 02ff51ff14140000");
    }

    @Test
    public void scenesBoxesAndLampsAreAddedRemovedAndCleared() {
        TabLayout tabs = activity.findViewById(R.id.tl_scene);
        // Six tabs exist at start, so two adds make eight.
        click(R.id.btn_add_scene);
        click(R.id.btn_add_scene);
        assertEquals(8, tabs.getTabCount());
        // The Tab object is held, not its index, so the same tab is reached after the seventh is
        // removed.
        TabLayout.Tab eighth = tabs.getTabAt(7);
        click(tabs.getTabAt(6).getCustomView(), R.id.btn_delete_tab);
        // the former eighth tab deletes its own scene from its new place
        click(eighth.getCustomView(), R.id.btn_delete_tab);
        assertEquals(6, tabs.getTabCount());
        // The scene list shrinks along with the tabs.
        assertEquals(6, activity.scenes.getSceneCount());

        addLamps(0, 1, 2);
        ListView list = box(0).findViewById(R.id.lv_light);
        // The adapter builds a row view for position 0 (lamp 0x11); that row's delete button
        // removes the lamp from the box.
        click(list.getAdapter().getView(0, null, list), R.id.btn_delete_item);
        assertEquals("[Group 1-Node 18]", lamps(0));
        click(R.id.btn_add_lamp_box);
        click(R.id.btn_add_lamp_box);
        assertEquals(3, boxCount());
        // The first box cannot be deleted, because its delete button is hidden.
        assertEquals(View.GONE, box(0).findViewById(R.id.btn_delete).getVisibility());
        click(box(1), R.id.btn_delete);
        assertEquals(2, boxCount());
        // the box that moved up is selected by its new place
        box(1).performClick();
        // getCurrentBoxSceneGroup is private, so it is called by reflection; a current of 1 is the
        // second box.
        assertEquals(1, ((SceneParamsSetting) ReflectionHelpers.callInstanceMethod(activity, "getCurrentBoxSceneGroup")).getCurrent());

        click(R.id.btn_add_scene);
        // Clear also drops the added scene, leaving six tabs, and empties box 0.
        click(R.id.btn_clear);
        assertEquals(6, tabs.getTabCount());
        assertEquals("[]", lamps(0));
    }

    @Test
    public void sceneSavedAsZwjLoadsIntoTheCurrentScene() throws Exception {
        addLamps(0, 1);
        dragBrightness();
        // Store writes one scene as .zwj. Its JSON names the scene by SceneId 1 and carries no
        // SceneParamsSetting.
        String json = new String(Files.readAllBytes(save(R.id.btn_store, "one").toPath()));
        assertTrue(json.contains("\"SceneId\": 1") && !json.contains("SceneParamsSetting"));
        // Scene 3 starts with an empty box, so any lamp seen after loading came from the file.
        click(R.id.btn_mode_3);
        assertEquals("[]", lamps(0));

        click(R.id.btn_load);
        // The load dialog lists the .zwj files found through the provider's query.
        ListView files = dialog().getListView();
        assertEquals("one.zwj", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        idle();
        assertEquals("[Group 1-Node 17]", lamps(0));
        assertEquals(26, shown().getHighBrightness());
        // The file is loaded into the current scene, which stays scene 3 rather than the scene 1
        // it was stored from.
        assertEquals(3, LampManager.getScenes().getCurrentScene().getIndex());
    }

    @Test
    public void solutionImportsFromAFilePickedInAnotherApp() {
        // Saving is the provider's first insert in this test, so the solution becomes item 1 of
        // the media store.
        addLamps(0, 2);
        save(R.id.btn_save, "all");
        click(R.id.btn_clear);
        click(R.id.btn_import);
        // The import dialog's neutral button asks another app for a file.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Pausing and stopping before the result, then resuming after it, follows the order
        // Android uses while the picker is in front.
        controller.pause().stop();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/file/1")));
        controller.start().resume();
        idle();
        // The lamp list is restored from the picked file as it was saved.
        assertEquals("[Group 1-Node 18]", lamps(0));
    }

    @Test
    public void emptyPickedSolutionOrSceneFileKeepsTheStoredScenes() {
        addLamps(0, 2);
        Uri empty = Uri.parse("content://x/empty");
        // Any read of this URI yields zero bytes.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(empty, () -> new ByteArrayInputStream(new byte[0]));
        // The same empty file is offered in turn to the solution import and to the scene load.
        for (int button : new int[]{R.id.btn_import, R.id.btn_load}) {
            click(button);
            dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            idle();
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            controller.pause().stop();
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(empty));
            controller.start().resume();
            idle();
        }
        // Neither read changed anything: there are still six tabs, and box 0 still holds 0x12.
        assertEquals(6, ((TabLayout) activity.findViewById(R.id.tl_scene)).getTabCount());
        assertEquals("[Group 1-Node 18]", lamps(0));
    }

    @Test
    public void deletingATabBeforeTheSelectedOneKeepsApplyingTheSelectedScene() {
        TabLayout tabs = activity.findViewById(R.id.tl_scene);
        click(R.id.btn_add_scene);
        click(R.id.btn_add_scene);
        // Scene 8 is selected and given lamp 0x11; then tab 7, which sits before it, is deleted.
        tabs.getTabAt(7).select();
        addLamps(0, 1);
        click(tabs.getTabAt(6).getCustomView(), R.id.btn_delete_tab);
        // Apply still reaches 0x11, the lamp of the selected scene, which now sits in seventh
        // place.
        click(R.id.btn_apply);
        recorder.assertFrames("0011 0001 cc10 00ff51ff14140000");
        // the selection is stored on leaving the screen and restored on return
        controller.pause().resume();
        click(R.id.btn_apply);
        recorder.assertFrames("0011 0001 cc10 00ff51ff14140000");
    }
}
