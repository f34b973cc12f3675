/*
 * Lets the user edit a solution of lighting scenes: each scene is a tab, and each scene holds lamp
 * boxes shown side by side, each with its own lamp list. The tab listener, the six radio buttons
 * and the tab delete buttons all call setCurrentGroup, which tells the solution which scene is
 * current and rebuilds the box list for it. Selecting a box points the shared scene editor at that
 * box's settings. The solution is loaded from LampManager on every resume and saved on every
 * pause, with the chosen scene index kept in preferences so reloadScenes can restore it. Scenes
 * are imported and exported as Gson JSON: ".gsc" holds the whole solution and ".zwj" holds one
 * scene, read from a file list, the system picker or an incoming intent Uri.
 */
package com.telroto.lightcontrol.scenemode;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.R;
import com.telroto.lightcontrol.customview.DrawableHorizontalButton;
import com.telroto.lightcontrol.customview.MultiLineRadioGroup;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.group.BoxScene;
import com.telroto.lightcontrol.group.SceneParamsSetting;
import com.telroto.lightcontrol.group.SceneSolution;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.view.NetworkInfoHolder;
import com.telroto.lightcontrol.view.SceneViewHolder;
import com.lazy.library.logging.Logcat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The scenes field stays null until onResume runs, but onCreate already calls processIntent, so
 * readSceneString must cope with having no solution loaded yet.
 */
public class SceneModeActivity extends AppCompatActivity {

    @BindView(R.id.scene_panel)
    LinearLayout layoutScene;

    @BindView(R.id.scrollview)
    ScrollView scrollView;

    @BindView(R.id.scroll_lamp_box)
    HorizontalScrollView scrollLampBox;

    @BindView(R.id.tv_title)
    TextView tvTitle;

    @BindView(R.id.layout_lamp_box_list)
    LinearLayout layoutLampBoxList;

    @BindView(R.id.tv_lamp_box)
    TextView tvLampBox;

    @BindView(R.id.tl_scene)
    TabLayout tabLayoutScene;

    @BindView(R.id.btn_store)
    TextView btnStore;

    @BindView(R.id.radio_scene)
    MultiLineRadioGroup radioScene;

    /**
     * Both holders are bound to their views in initViews; the scene holder is the editor that
     * setCurrentLampBox retargets.
     */
    NetworkInfoHolder networkInfoHolder = new NetworkInfoHolder();
    SceneViewHolder sceneViewHolder = new SceneViewHolder();

    private View currentView;
    /**
     * Index of the selected scene; -1 is set before a rebuild so that setCurrentGroup, which
     * ignores an unchanged index, does its work.
     */
    int currentGroup = 0;

    SceneSolution scenes;

    /**
     * The two type codes are also the request codes for the system picker, which lets
     * onActivityResult pass requestCode straight on as the type.
     */
    private static final int TYPE_GSC = 1;
    private static final int TYPE_ZWJ = 2;
    private static final String EXTENSION_GSC = ".gsc";
    private static final String EXTENSION_ZWJ = ".zwj";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is the type that loadScene gave to startActivityForResult, so the
        // picked file is parsed by that type whatever its name.
        if(resultCode == RESULT_OK){
            Uri uri = data.getData();
            String jsonString = FileHelper.readString(this,uri);
            if(jsonString != null) {
                readSceneString(jsonString,requestCode);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_mode);
        ButterKnife.bind(this);
        initViews();
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    /**
     * Handles an intent that opens a file, both at creation and when the running activity receives
     * a new intent.
     */
    private void processIntent(Intent intent){
        Uri uri = intent.getData();
        if(uri != null){

            String jsonString = FileHelper.readString(this,uri);
            if(jsonString != null) {
                // A file Uri has no provider to ask for its display name; its path ends in the name.
                String fullName = ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : FileHelper.getUriName(this, uri);

                if(fullName != null) {
                    // The name decides the parser; a name ending in neither extension is read but
                    // ignored.
                    if(fullName.endsWith(EXTENSION_ZWJ)){
                        readSceneString(jsonString,TYPE_ZWJ);
                    }else if(fullName.endsWith(EXTENSION_GSC)){
                        readSceneString(jsonString,TYPE_GSC);
                    }
                }
            }
        }
    }

    /**
     * Clears the box views one at a time from the front until none are left, then rebuilds them
     * from the current scene.
     */
    void refreshCurrentScene(){
        while (layoutLampBoxList.getChildCount() > 0){
            layoutLampBoxList.removeView(layoutLampBoxList.getChildAt(0));
        }
        updateLampBoxes();
    }

    /**
     * Does nothing when the index is unchanged, so callers that must force a rebuild set
     * currentGroup to -1 first.
     */
    public void setCurrentGroup(int group) {
        if(this.currentGroup != group){
            this.currentGroup = group;
            scenes.setCurrent(group);
            refreshCurrentScene();
        }
    }

    /**
     * Reuses the tab at position i if one exists and appends a new one otherwise, so reloadScenes
     * can relabel tabs in place. The tab's tag is its position, which the tab listener and the
     * delete handler read.
     */
    void attachScene(int i){
        SceneParamsSetting scene = scenes.getScene(i);

        View tabView;
        TabLayout.Tab tab;
        if(tabLayoutScene.getTabCount() <= i){
            tabView = View.inflate(this,R.layout.item_tab_scene,null);
            tab = tabLayoutScene.newTab().setCustomView(tabView);
            tabLayoutScene.addTab(tab);
        }else {
            tab = tabLayoutScene.getTabAt(i);
            tabView = tab.getCustomView();
        }
        TextView nameView = tabView.findViewById(R.id.tab_name);
        String name = scene.getName();
        // An unnamed scene is labelled from its stored index through the scene_no string.
        if(name.isEmpty()){
            name = getString(R.string.scene_no, scene.getIndex());
        }
        nameView.setText(name);
        tab.setTag(i);

        ImageView deleteButton = tabView.findViewById(R.id.btn_delete_tab);
        // The first six tabs have no delete button, matching the six scenes reloadScenes always
        // keeps.
        if(i<6){
            deleteButton.setVisibility(View.GONE);
        }else {
            deleteButton.setVisibility(View.VISIBLE);
            TabLayout.Tab finalTab = tab;
            deleteButton.setOnClickListener(v-> { //remove tab
                // The tag is read at click time, not captured, because earlier deletions shift
                // positions and retag the tabs.
                int index = (int) finalTab.getTag();
                scenes.remove(index);
                tabLayoutScene.removeTab(finalTab);
                // Only tabs after the deleted one moved, so only they get new tags and labels.
                for (int j=index;j<tabLayoutScene.getTabCount();j++){
                    SceneParamsSetting scene1 = scenes.getScene(j);
                    String name1 = scene1.getName();
                    if(name1.isEmpty()){
                        name1 = getString(R.string.scene_no, scene1.getIndex());
                    }
                    TabLayout.Tab theTab = tabLayoutScene.getTabAt(j);
                    theTab.setTag(j);
                    TextView nameView1 = theTab.getCustomView().findViewById(R.id.tab_name);
                    nameView1.setText(name1);
                }
                // If the current scene was deleted, the scene now at the same position becomes
                // current; if a later scene was current, its index drops by one, e.g. current 7
                // becomes 6 after tab 6 is deleted.
                if(currentGroup == index){
                    currentGroup = -1;
                    setCurrentGroup(index);
                } else if(currentGroup > index){
                    currentGroup--;
                }
            });
        }
    }

    void createScene() {
        // createScene returns the new scene's index, which becomes its tab position.
        int i = scenes.createScene(); // new scene
        attachScene(i);
    }

    private void initViews() {

        sceneViewHolder.attachView(layoutScene);

        Lamp lamp = LampManager.getCurrentLamp();

        if(lamp!=null){
            // Until a box is chosen, the editor shows a clone of the current lamp's settings, so
            // edits don't touch the lamp's own settings object.
            sceneViewHolder.setScene(lamp.getSettings().clone());
        }

        tabLayoutScene.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Object tag = tab.getTag();
                // TabLayout selects the first tab when it is added, which happens in attachScene
                // before its tag is set, so a missing tag is skipped.
                if(tag!= null){
                    int index = (int) tag;
                    setCurrentGroup(index);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Nested scrolling on views is only available from API 21.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            scrollView.setNestedScrollingEnabled(true);
            scrollLampBox.setNestedScrollingEnabled(true);
        }

        tvTitle.setText(R.string.scene_mode);

        networkInfoHolder.attachView(this);

        radioScene.setOnCheckedChangeListener((group, checkedId) -> {
            // Maps the six mode buttons to scene indices 0 to 5; any id not listed falls back to
            // index 0.
            int index = 0;
            switch (checkedId) {
                case R.id.btn_mode_2:
                    index = 1;
                    break;
                case R.id.btn_mode_3:
                    index = 2;
                    break;
                case R.id.btn_mode_4:
                    index = 3;
                    break;
                case R.id.btn_mode_5:
                    index = 4;
                    break;
                case R.id.btn_mode_6:
                    index = 5;
                    break;
            }
            setCurrentGroup(index);
        });
    }

    /**
     * Views are appended in box order, so each view's position matches the box index it is tagged
     * with.
     */
    private void updateLampBoxes() {
        for(int i = 0; i < getCurrentBoxSceneGroup().getBoxCount(); i++) {
            addLampBox(i);
        }
        updateLampBoxCount();
        // Passing -1 makes the first box current whenever the stored current box isn't -1, e.g. a
        // stored current of 2 becomes 0 and box 0 is marked selected.
        setCurrentLampBox(-1);
    }

    private SceneParamsSetting getCurrentBoxSceneGroup(){
        return scenes.getCurrentScene();
    }

    /**
     * Box views are found by their Integer tag, which equals the box index, so the target view
     * must exist in the list.
     */
    void setCurrentLampBox(int index) {
        if(getCurrentBoxSceneGroup().getCurrent() != index){
            View lastView = layoutLampBoxList.findViewWithTag(getCurrentBoxSceneGroup().getCurrent());
            if(lastView != null){
                lastView.setSelected(false);
            }
            // A negative index is clamped to the first box.
            if(index<0) index = 0;
            layoutLampBoxList.findViewWithTag(index).setSelected(true);
            getCurrentBoxSceneGroup().setCurrent(index);
            // The editor is pointed at the settings the group now reports as current.
            sceneViewHolder.setScene(getCurrentBoxSceneGroup().getCurrentScene());
        }
    }

    private void addLampBox(int i) {
        View lampBox = createLampBox();
        updateLampBox(lampBox,i);
    }

    /**
     * Binds one inflated box view to box i of the current scene; the first box gets no delete
     * button.
     */
    private void updateLampBox(View lampBox, int i) {
        BoxScene boxScene = getCurrentBoxSceneGroup().getBox(i);
        DrawableHorizontalButton btnDelete = lampBox.findViewById(R.id.btn_delete);
        if(i == 0) {
            btnDelete.setVisibility(View.GONE);
        }else {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The box is removed from the model by object, so it still works after other
                    // deletions changed its position.
                    getCurrentBoxSceneGroup().remove(boxScene);
                    layoutLampBoxList.removeView(lampBox);
                    // the later boxes move up one place, and their tags and labels with them
                    for (int j = 0; j < layoutLampBoxList.getChildCount(); j++) {
                        View child = layoutLampBoxList.getChildAt(j);
                        child.setTag(j);
                        ((TextView) child.findViewById(R.id.tv_lamp_box_name)).setText(String.format(getString(R.string.lamp_box_n), j));
                    }
                    updateLampBoxCount();
                }
            });
        }

        DrawableHorizontalButton testButton = lampBox.findViewById(R.id.btn_test_item);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boxScene.apply();
            }
        });

        TextView lampBoxName = lampBox.findViewById(R.id.tv_lamp_box_name);
        lampBoxName.setText(String.format(getString(R.string.lamp_box_n), i));

        ListView lampList = lampBox.findViewById(R.id.lv_light);
        // The adapter shares the box's scene, and the add-lamp popup hands the chosen lamps to the
        // adapter's addLamps.
        AddLightAdapter addLightAdapter = new AddLightAdapter(this, R.layout.lamp_box_item, boxScene);
        lampList.setAdapter(addLightAdapter);

        Button btnAddLamp = lampBox.findViewById(R.id.btn_add_lamp);
        btnAddLamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AddLightPopupWindow().init(SceneModeActivity.this, v, addLightAdapter::addLamps);
            }
        });

        // The tag is what setCurrentLampBox and the delete handler use to find this view.
        lampBox.setTag(i);

        lampBox.setOnClickListener(v->{
            setCurrentLampBox((int) lampBox.getTag());
        });

        // Marks the view selected when the group already has this box as current.
        if(getCurrentBoxSceneGroup().getCurrent() == i){
            lampBox.setSelected(true);
        }
        updateLampBoxCount();
    }

    /**
     * The view is inflated without a parent and then appended, so it always goes to the end of the
     * list.
     */
    View createLampBox() {
        View lampBox = View.inflate(this, R.layout.layout_lamp_box,null);
        layoutLampBoxList.addView(lampBox);
        return lampBox;
    }

    private void updateLampBoxCount(){
        // The header shows the title and then the box count in small grey text, built as HTML and
        // parsed with Html.fromHtml.
        String tv = getString(R.string.lamp_box) + "<font color = \"#999999\"><small>" + String.format(getString(R.string.lamp_box_count), getCurrentBoxSceneGroup().getBoxCount()) + "</small></font>";
        tvLampBox.setText(Html.fromHtml(tv));
    }

    @OnClick({R.id.btn_add_lamp_box, R.id.tv_back_home})
    public void onClick(View view) {
        Logcat.v("button click");
        switch (view.getId()) {
            case R.id.tv_back_home:
                finish();
                break;
            case R.id.btn_add_lamp_box:
                // createBox returns the new box's index, which addLampBox binds to a newly
                // appended view; the selection does not change.
                addLampBox(getCurrentBoxSceneGroup().createBox());
                Logcat.d("add lampBox !!!");
                break;
        }
    }

    @OnClick(R.id.btn_clear)
    public void onClear(View view) {
        // The empty solution replaces the old one in LampManager as well, and reloadScenes then
        // pads it back to six scenes.
        scenes = new SceneSolution();//delete old
        LampManager.setScenes(scenes);
        reloadScenes();
    }

    @OnClick(R.id.btn_import)
    public void onImport(View view) {
        // Import and save work on the whole solution as ".gsc"; load and store below work on the
        // current scene as ".zwj".
        loadScene(EXTENSION_GSC, TYPE_GSC);
    }

    @OnClick(R.id.btn_save)
    public void onSave(View view) {
        saveScene(scenes, EXTENSION_GSC);
    }

    @OnClick(R.id.btn_use)
    public void onUse(View view) {
        scenes.applyToScene();
    }

    @OnClick(R.id.btn_apply)
    public void onApply(View view) {
        scenes.applyCurrent();
    }

    @OnClick(R.id.btn_apply_scene)
    public void onApplyScene(View view) {
        getCurrentBoxSceneGroup().applyToScene();
        getCurrentBoxSceneGroup().apply();
    }

    @OnClick(R.id.btn_load)
    public void onLoad(View view) {
        loadScene(EXTENSION_ZWJ, TYPE_ZWJ);
    }

    @OnClick(R.id.btn_store)
    public void onStore(View view) {
        saveScene(getCurrentBoxSceneGroup(), EXTENSION_ZWJ);
    }

    @OnClick(R.id.btn_add_scene)
    public void onAddScene(View view) {
        createScene();
    }

    /**
     * Returns false when the file can't be read as text, otherwise whatever readSceneString
     * reports.
     */
    boolean readSceneFile(String filePath, int type){
        String jsonString = FileHelper.readString(this, filePath);
        if(jsonString != null){
            return readSceneString(jsonString,type);
        }
        return false;
    }

    void reloadScenes(){
        // Forces the setCurrentGroup call at the end to rebuild even if the saved index equals the
        // old one.
        currentGroup = -1;

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        // The index comes from onPause and is removed once read, so a later reload with no pause
        // in between starts at scene 0.
        int currentGroup = pref.getInt("Scenes.CurrentGroup", 0);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("Scenes.CurrentGroup");
        edit.apply();

        // Relabels existing tabs and adds tabs for any scenes beyond them.
        for (int i=0;i < scenes.getSceneCount();i++){
            attachScene(i);
        }

        int sceneCount = scenes.getSceneCount();
        // Removes tabs left over from a longer earlier solution; each removal shifts later tabs
        // down, so the same position is removed until the counts match, e.g. 8 tabs and 6 scenes
        // removes position 6 twice.
        while (sceneCount < tabLayoutScene.getTabCount()){
            tabLayoutScene.removeTabAt(sceneCount);
        }
        // A solution always ends up with at least six scenes, each new one getting its own tab.
        while (scenes.getSceneCount() < 6){
            createScene();
        }
        setCurrentGroup(currentGroup);
    }

    /**
     * ".gsc" JSON replaces the whole solution and rebuilds the tabs; ".zwj" JSON is a single scene
     * handed to setCurrentScene, after which only the box list is rebuilds.
     */
    boolean readSceneString(String jsonString, int type){
        Gson gson = getGson();
        try {
            switch (type){
                case TYPE_GSC:
                    SceneSolution loaded = gson.fromJson(jsonString,SceneSolution.class);
                    // Gson returns null for empty input, which is reported as a failure without
                    // touching the current solution.
                    if(loaded == null){
                        return false;
                    }
                    scenes = loaded;
                    LampManager.setScenes(scenes);
                    // Stored at once, as onResume reloads the stored solution after an intent or a picked file.
                    LampManager.saveScenes(this);
                    reloadScenes();
                    return true;
                case TYPE_ZWJ:
                    // Reached with no solution when an intent is handled in onCreate, before
                    // onResume has loaded one.
                    if(scenes == null){
                        scenes = LampManager.loadScenes(this);
                    }
                    SceneParamsSetting paramsSetting = gson.fromJson(jsonString, SceneParamsSetting.class);
                    if(paramsSetting == null){
                        return false;
                    }
                    scenes.setCurrentScene(paramsSetting);
                    LampManager.setScenes(scenes);
                    LampManager.saveScenes(this);
                    refreshCurrentScene();
                    return true;
                // An unknown type changes nothing but still reports success; false is returned
                // only for malformed or empty JSON.
                default:
                    return true;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return false;
    }

    void loadScene(String extension, int type){
        // The dialog lists the files FileHelper finds for the extension; a listed file is parsed
        // with the given type.
        String[] files = FileHelper.listFiles(this, extension);

        new AlertDialog.Builder(this)
                .setTitle(R.string.load_scene_file)
                .setItems(files,(dialog,which)->{
                    // Guards the index before using it as an array position.
                    if(which>=0 && which < files.length){
                        String filePath = files[which];
                        readSceneFile(filePath,type);
                    }
                })
                .setNeutralButton(R.string.open_other_file, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        // Any type is allowed because the extensions have no MIME type to filter
                        // on.
                        intent.setType("*/*");
                        intent.addCategory(Intent.CATEGORY_OPENABLE);

                        startActivityForResult(intent, type);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    void saveScene(Object object, String extension){
        Gson gson = getGson();
        // The JSON is captured when the dialog opens, so it holds the state at the moment the save
        // button was pressed.
        String json = gson.toJson(object);
        final EditText eText = new EditText(this);

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.save)
                .setView(eText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String s = eText.getText().toString();
                        // An empty name writes nothing; otherwise the typed name plus the
                        // extension is passed to FileHelper.overwriteJson.
                        if (!s.isEmpty()) {
                            FileHelper.overwriteJson(SceneModeActivity.this, s+extension, json);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    /**
     * Writes the text into the app folder, replacing any file of that name because append is
     * false; I/O errors are only printed.
     */
    private void writeFile(String path, String content) {
        try {

            FileOutputStream outputStream = new FileOutputStream(getFilesPath(path),false);
            // getBytes uses the platform default charset.
            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here, paired with loading in onResume, is what keeps edits across leaving and
        // returning.
        LampManager.saveScenes(this);

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        // Read back once by the next reloadScenes.
        edit.putInt("Scenes.CurrentGroup",currentGroup);
        edit.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume replaces the in-memory solution with the stored one and rebuilds tabs and
        // boxes from it.
        scenes = LampManager.loadScenes(this);
        reloadScenes();
    }

    private Gson getGson(){
        // Loading and saving share the Gson setup that SceneSolution provides, so files written
        // here parse back the same way.
        return SceneSolution.getGson(this);
    }

    public File getAppFilesPath(){
        // The TelroTo subfolder is created on first use.
        File file = new File(getSystemFilesPath(),"TelroTo");
        if(!file.exists()){
            file.mkdirs();
        }
        return file;
    }

    /**
     * Uses the public Documents directory when external storage is mounted or built in, and the
     * app's internal files directory otherwise.
     */
    public File getSystemFilesPath() {
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) file = Environment.getExternalStoragePublicDirectory(FileHelper.DIRECTORY_DOCUMENTS);
            else file = Environment.getExternalStoragePublicDirectory(FileHelper.DIRECTORY_DOCUMENTS);
        }
        else {
            file = getFilesDir();
        }
        return file;
    }

    public String getFilesPath(String path) {
        // Building the path creates the app folder if needed, through getAppFilesPath.
        File filePath = new File(getAppFilesPath(), path);
        return filePath.getAbsolutePath();
    }

    /**
     * Returns the DATA column of the first row, or null when the query gives no cursor or no rows;
     * getColumnIndexOrThrow throws if the column is missing.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        String result = null;

        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            result = cursor.getString(columnIndex);
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Writes through MediaStore into Documents/TelroTo; RELATIVE_PATH and IS_PENDING exist only
     * from API 29.
     */
    void writeFile2(String filename, String text){
        String relativeLocation = new File(FileHelper.DIRECTORY_DOCUMENTS,"TelroTo").getPath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "text/json");
        // MediaStore dates are in seconds, hence the division by 1000.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
        // A pending item is hidden from other apps until it is written and the flag is cleared
        // below.
        values.put(MediaStore.MediaColumns.IS_PENDING,1);

        ContentResolver resolver = getContentResolver();
        // Inserting into the Files collection of the external volume allows a non-media JSON file.
        Uri collection = MediaStore.Files.getContentUri("external");
        Uri itemUri = resolver.insert(collection, values);
        try (OutputStream stream = resolver.openOutputStream(itemUri)) {
            stream.write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            // A failed write deletes the pending row so no empty entry is left behind.
            resolver.delete(itemUri, null, null);
            return;
        }
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING,0);
        // Clearing the expiry date keeps MediaStore from removing the finished file as an
        // abandoned pending item.
        values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
        resolver.update(itemUri,values,null,null);
    }

    static String getExtension(int type) {
        // Any type other than TYPE_ZWJ maps to ".gsc".
        return type == TYPE_ZWJ? ".zwj" : ".gsc";
    }
}
