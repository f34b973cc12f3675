/*
 * Runs the home screen: it opens files handed to the app according to their extension, lets the
 * user set the current lamp's control mode, scene and flash, and shows three sliders bound to lamp
 * fields. onCreate registers the file handlers, binds the views, registers LampManager listeners,
 * binds the sliders in init and then handles the launching intent; onDestroy removes those
 * listeners and detaches the bindings. User clicks leave through LampManager send calls.
 * Device-side changes come back through fieldChangedListener, brightnessChangeListener,
 * currentLampChanged and onNotify, which update the radio buttons, percent labels and slider
 * visibility.
 */
package com.telroto.lightcontrol;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.customview.DrawableVerticalToggleButton;
import com.telroto.lightcontrol.customview.VerticalSeekBar;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.scenemode.SceneModeActivity;
import com.telroto.lightcontrol.settings.LightSettingsActivity;
import com.telroto.lightcontrol.toolbox.ToolBoxActivity;
import com.telroto.lightcontrol.toolbox.light_set_number.LightSetNumberActivity;
import com.telroto.lightcontrol.toolbox.name_manager.NameManagerActivity;
import com.telroto.lightcontrol.toolbox.ota.OtaActivity;
import com.telroto.lightcontrol.toolbox.settings.LampSettingsActivity;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.view.ActionHeaderHolder;
import com.telroto.lightcontrol.view.CurrentLampAutoUpdateBind;
import com.telroto.lightcontrol.view.PasswordDialog;
import com.telroto.lightcontrol.view.ViewBindFactory;
import com.lazy.library.logging.Logcat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements LampManager.ICurrentLampListener {
    public static final String TAG = MainActivity.class.getName();
    /**
     * These keys name lamp fields. The same strings are used to register field listeners, to bind
     * the sliders and to send the control mode, so each one must match on all those paths.
     */
    public static final String SETTINGS_CONTROL_MODE = "settings.controlMode";
    public static final String SETTINGS_CORRELATED_COLOR_TEMPERATURE = "settings.correlatedColorTemperature";
    public static final String SETTINGS_HIGH_BRIGHTNESS = "settings.highBrightness";
    public static final String SETTINGS_SCENE_NO = "settings.sceneNo";
    public static final String SETTINGS_STANDBY_BRIGHTNESS = "settings.standbyBrightness";
    /**
     * The handler is built on the main looper in onCreate, so replayed commands run on the UI
     * thread with their delays.
     */
    Handler deviceHandler;

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, although only the write permission is
     * checked before asking.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    public static void verifyStoragePermissions(Activity activity) {

        // Check if we have write permission
        try {
            // Any exception from the check or the request is printed and swallowed, so the caller
            // carries on whether or not the prompt appeared.
            int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission != PackageManager.PERMISSION_GRANTED) {
                // We don't have permission so prompt the user
                ActivityCompat.requestPermissions(
                        activity,
                        PERMISSIONS_STORAGE,
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // checkPermissions also uses REQUEST_EXTERNAL_STORAGE, so its network, Wi-Fi and location
        // results arrive in this same case and are checked with the storage ones.
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // The loop stops at the first result that was not granted. Each showToast cancels
                // the toast before it, so the permission name replaces the general message on
                // screen.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        showToast("缺少权限，请先授予权限");
                        showToast(permissions[i]);
                        return;
                    }
                }
                // This confirmation is reached only when every result was granted, including an
                // empty result array.
                showToast("已获得权限");
                break;
        }
    }


    public void checkPermissions() {
        // All seven permissions go in one request under a single request code. onCreate calls this
        // on every creation, without checking first what is already granted.
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CHANGE_NETWORK_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_EXTERNAL_STORAGE);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handlers must be registered before processIntent runs at the end of onCreate. Keys are
        // extensions without the dot, and "gsc" and "zwj" share one handler.
        registerFileProcessor("nms", this::loadDictionary);
        registerFileProcessor("bin", this::loadOta);
        registerFileProcessors(new String[]{"gsc", "zwj"}, this::loadMultiScene);

        checkPermissions();

        // setContentView must come before ButterKnife.bind, and the bind must come before init,
        // because init and bindLamp use the bound views.
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        Logcat.v("MainActivity");
        deviceHandler = new Handler(Looper.getMainLooper());
        initCommands();
        init();

        //region 五、然后再处理不同类型的文件
        processIntent(getIntent());
        //endregion

    }


    //region 五、然后再处理不同类型的文件
    Map<String, Consumer<Uri>> fileProcessor = new HashMap<>();

    private void loadOta(Uri uri) {
        Intent intent = new Intent(this, OtaActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    private void initCommands() {
        // Each registration here has a matching removal in onDestroy. LampManager is reached
        // through static calls, so listeners left registered would keep calling into a destroyed
        // activity.
        LampManager.addCurrentLampListener(this);
        LampManager.addLampFieldChangedListener(SETTINGS_CONTROL_MODE, fieldChangedListener);
        LampManager.addLampFieldChangedListener(SETTINGS_SCENE_NO, fieldChangedListener);
        LampManager.addLampFieldChangedListener(SETTINGS_HIGH_BRIGHTNESS, brightnessChangeListener);
        LampManager.addLampFieldChangedListener(SETTINGS_STANDBY_BRIGHTNESS, brightnessChangeListener);
        LampManager.addLampFieldChangedListener(SETTINGS_CORRELATED_COLOR_TEMPERATURE, brightnessChangeListener);
    }

    @Override
    protected void onDestroy() {
        LampManager.removeLampFieldChangedListener(SETTINGS_HIGH_BRIGHTNESS, brightnessChangeListener);
        LampManager.removeLampFieldChangedListener(SETTINGS_STANDBY_BRIGHTNESS, brightnessChangeListener);
        LampManager.removeLampFieldChangedListener(SETTINGS_CORRELATED_COLOR_TEMPERATURE, brightnessChangeListener);
        LampManager.removeLampFieldChangedListener(SETTINGS_CONTROL_MODE, fieldChangedListener);
        LampManager.removeLampFieldChangedListener(SETTINGS_SCENE_NO, fieldChangedListener);
        LampManager.removeCurrentLampListener(this);
        // The slider bindings and header are detached, and the notify callback is cleared so
        // LampManager stops invoking onNotify on this instance.
        bindBrightness.detach();
        bindStandbyBrightness.detach();
        bindColorTemperature.detach();
        header.detach();
        LampManager.setNotifyUI(null);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A file opened while this activity already exists arrives here instead of through
        // onCreate, and it takes the same extension dispatch.
        processIntent(intent);
    }

    private void registerFileProcessor(String fileType, Consumer<Uri> processor) {
        fileProcessor.put(fileType, processor);
    }

    private void registerFileProcessors(String[] fileTypes, Consumer<Uri> processor) {
        for (String fileType : fileTypes) {
            fileProcessor.put(fileType, processor);
        }
    }

    private void processIntent(Intent intent) {
        Uri uri;
        uri = intent.getData();
        if (uri != null) {
            String fileName = uri.getPath();
            // The extension is whatever follows the last dot of the path, so "/a/b/show.gsc" gives
            // "gsc" and goes to loadMultiScene. A path with no dot gives lastIndexOf -1, and the
            // whole path becomes the lookup key. Lookup is case-sensitive, so "X.BIN" matches
            // nothing, and an unmatched extension is ignored silently.
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            if (fileProcessor.containsKey(extension)) {
                fileProcessor.get(extension).accept(uri);
            }
        }
    }

    private void loadMultiScene(Uri uri) {
        Intent intent = new Intent(this, SceneModeActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    private void loadDictionary(Uri uri) {
        // A null result is reported as file not found. JSON that LampManager rejects gives a
        // format error, and the name manager opens only after a successful load.
        String dictJson = FileHelper.readString(this, uri);
        if (dictJson != null) {
            if (!LampManager.namesFromJsonString(dictJson)) {
                showToast(R.string.dict_format_error);
            } else {
                startActivity(new Intent(this, NameManagerActivity.class));
            }
        } else {
            showToast(R.string.dict_file_not_found);
        }
    }
    //endregion

    private void replayLog(Uri data) {
        // Only log lines that contain "I/Received" and end in a byte sequence starting "47 53" are
        // kept. The captured group runs from those bytes to the end of the line, and every line,
        // matched or not, gets true back.
        final List<String> commands = new ArrayList<>();
        FileHelper.processUriLineByLine(this, data, new FileHelper.TextProcessor() {
            final Pattern pattern = Pattern.compile(".+I/Received.+(47 53 .+)$");

            @Override
            public boolean processText(String text) {
                Matcher matcher = pattern.matcher(text);
                if (matcher.matches()) {
                    String command = matcher.group(1);
                    commands.add(command);
                }
                return true;
            }
        });
        Runnable replay = new Runnable() {
            // index lives in the Runnable, so it carries the position between reposts of this same
            // object.
            int index = 0;

            @Override
            public void run() {
                if (index < commands.size()) {
                    String commandString = commands.get(index);
                    // A command is processed only when CRC.checksum over its bytes equals its last
                    // byte. Otherwise it is logged and skipped, and the replay still moves on to
                    // the next one.
                    byte[] bytes = CRC.getBytes(commandString);
                    if (CRC.checksum(bytes) == bytes[bytes.length - 1]) {
                        LampManager.processCommand(CommandFactory.getInstance().create(bytes));
                    } else {
                        Log.e("Replay", commandString + " checksum error");
                    }
                    ++index;
                    // Each step reposts itself 100 ms later. With three commands they run at 1000,
                    // 1100 and 1200 ms after the call, and at 1300 ms the index equals the size,
                    // so nothing is posted again.
                    deviceHandler.postDelayed(this, 100);
                }
            }
        };
        // Lamps are reset before the first replayed command, which is scheduled one second later.
        LampManager.resetLamps();
        deviceHandler.postDelayed(replay, 1000);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is refreshed every time the activity comes back to the front, not only on
        // creation.
        header.update();
    }

    ActionHeaderHolder header = new ActionHeaderHolder();

    @BindView(R.id.seekbar_brightness)
    VerticalSeekBar seekBarBrightness;
    @BindView(R.id.seekbar_standby_brightness)
    VerticalSeekBar seekBarStandbyBrightness;
    @BindView(R.id.seekbar_color_temperature)
    VerticalSeekBar seekBarColorTemperature;
    @BindView(R.id.brightness_percent)
    TextView tvBrightnessPercent;
    @BindView(R.id.standby_brightness_percent)
    TextView tvStandbyBrightnessPercent;
    @BindView(R.id.color_temperature_percent)
    TextView tvColorTemplatePercent;

    /**
     * These bindings tie each slider to one field of the current lamp. They are created in init
     * and must be detached in onDestroy.
     */
    CurrentLampAutoUpdateBind<SeekBar, Integer> bindBrightness;
    CurrentLampAutoUpdateBind<SeekBar, Integer> bindStandbyBrightness;
    CurrentLampAutoUpdateBind<SeekBar, Integer> bindColorTemperature;

    @BindView(R.id.btn_always_open)
    RadioButton btnAlwaysOpen;
    @BindView(R.id.btn_always_close)
    RadioButton btnAlwaysClose;
    @BindView(R.id.btn_sleep_mode)
    RadioButton btnSleepMode;
    @BindView(R.id.btn_sensor_control)
    RadioButton btnSensorControl;
    @BindView(R.id.btn_flash_a_second)
    RadioButton btnFlashASecond;
    @BindView(R.id.btn_flash_stop)
    RadioButton btnFlashStop;

    private void init() {

        // The sliders are bound first, so updatePercentValues reads their bound progress when it
        // sets the labels.
        bindBrightness = ViewBindFactory.bindCurrentFieldToSeekBar(seekBarBrightness, SETTINGS_HIGH_BRIGHTNESS);
        bindStandbyBrightness = ViewBindFactory.bindCurrentFieldToSeekBar(seekBarStandbyBrightness, SETTINGS_STANDBY_BRIGHTNESS);
        bindColorTemperature = ViewBindFactory.bindCurrentFieldToSeekBar(seekBarColorTemperature, SETTINGS_CORRELATED_COLOR_TEMPERATURE);
        updatePercentValues();
        bindLamp(LampManager.getCurrentLamp());
        header.attachView(R.string.home_title, this, true);
        // The lambda routes LampManager notifications to onNotify. onDestroy replaces it with
        // null.
        LampManager.setNotifyUI((what, obj) -> onNotify(what, obj));
    }

    Toast toast;

    private void showToast(@StringRes int id) {
        // Cancelling the previous toast makes a new message replace the visible one instead of
        // queuing behind it.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, id, Toast.LENGTH_LONG);
        toast.show();
    }

    private void showToast(String text) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
        toast.show();
    }

    @BindView(R.id.debug_mode)
    DrawableVerticalToggleButton btnDebugMode;

    private void onNotify(int what, Object obj) {
        switch (what) {
            case 3:
                // For code 3 the toggle is checked only when obj is Boolean false. A Boolean true
                // or any non-Boolean value unchecks it. Codes other than 3 and 1 are ignored.
                btnDebugMode.setChecked(obj instanceof Boolean && !(boolean) obj);
                break;
            case 1:
                showToast(R.string.choose_valid_network);
                break;
        }
    }

    private void updatePercentValues() {
        // Brightness labels come from percent_no_zero, while standby brightness and color
        // temperature use percent_all, each indexed by slider progress.
        updateControlValue(tvBrightnessPercent, seekBarBrightness, R.array.percent_no_zero);
        updateControlValue(tvStandbyBrightnessPercent, seekBarStandbyBrightness, R.array.percent_all);
        updateControlValue(tvColorTemplatePercent, seekBarColorTemperature, R.array.percent_all);
    }


    @OnClick({R.id.btn_always_open, R.id.btn_always_close, R.id.btn_sensor_control, R.id.btn_sleep_mode})
    public void onControl(View view) {
        // Sensor control has no case, so it sends 0. The mapping is sensor 0, always close 1,
        // sleep 2, always open 3, which matches the order of the array in updateControlMode.
        int controlMode = 0;
        switch (view.getId()) {
            case R.id.btn_always_open:
                controlMode = 3;
                break;
            case R.id.btn_always_close:
                controlMode = 1;
                break;
            case R.id.btn_sleep_mode:
                controlMode = 2;
                break;
            case R.id.btn_sensor_control:
                break;
        }
        Lamp currentLamp = LampManager.getCurrentLamp();
        // Only sleep mode (2) shows the standby slider and hides the main brightness one.
        // INVISIBLE keeps each view's space in the layout, so the layout does not shift when the
        // mode changes.
        if (controlMode == 2) {
            tvStandbyBrightnessPercent.setVisibility(View.VISIBLE);
            seekBarStandbyBrightness.setVisibility(View.VISIBLE);
            tvBrightnessPercent.setVisibility(View.INVISIBLE);
            seekBarBrightness.setVisibility(View.INVISIBLE);
        } else {
            tvStandbyBrightnessPercent.setVisibility(View.INVISIBLE);
            seekBarStandbyBrightness.setVisibility(View.INVISIBLE);
            tvBrightnessPercent.setVisibility(View.VISIBLE);
            seekBarBrightness.setVisibility(View.VISIBLE);
        }
        LampManager.setLampFieldFromUserAndSend(currentLamp, SETTINGS_CONTROL_MODE, controlMode);
    }

    @OnClick({R.id.btn_flash_stop, R.id.btn_flash_a_second})
    public void onFlash(View view) {
        // Stop sends 1 and the one-second button sends 10. Any other id leaves 0 and nothing is
        // sent.
        int flashMode = 0;
        switch (view.getId()) {
            case R.id.btn_flash_stop:
                flashMode = 1;
                break;
            case R.id.btn_flash_a_second:
                flashMode = 10;
                break;
        }
        if (flashMode > 0) {
            // The mode is sent as a one-byte command built from the two fixed bytes and flashMode.
            // Nothing here stores it on the lamp or changes the UI.
            LampManager.sendLampCommand(LampManager.createOneByteEntityDPIDCommand((byte) 0x4C, (byte) 0x1C, flashMode));
        }
    }

    @BindView(R.id.btn_mode_1)
    Button btnMode1;
    @BindView(R.id.btn_mode_2)
    Button btnMode2;
    @BindView(R.id.btn_mode_3)
    Button btnMode3;
    @BindView(R.id.btn_mode_4)
    Button btnMode4;
    @BindView(R.id.btn_mode_5)
    Button btnMode5;
    @BindView(R.id.btn_mode_6)
    Button btnMode6;

    @OnClick({R.id.btn_mode_1, R.id.btn_mode_2, R.id.btn_mode_3, R.id.btn_mode_4, R.id.btn_mode_5, R.id.btn_mode_6})
    public void onScene(View view) {
        // Buttons 1 to 6 map straight to scene numbers 1 to 6. The value goes out with the same
        // command builder as the flash buttons, under a different second byte.
        int sceneMode = 0;
        switch (view.getId()) {
            case R.id.btn_mode_1:
                sceneMode = 1;
                break;
            case R.id.btn_mode_2:
                sceneMode = 2;
                break;
            case R.id.btn_mode_3:
                sceneMode = 3;
                break;
            case R.id.btn_mode_4:
                sceneMode = 4;
                break;
            case R.id.btn_mode_5:
                sceneMode = 5;
                break;
            case R.id.btn_mode_6:
                sceneMode = 6;
                break;
        }
        if (sceneMode > 0) {
            LampManager.sendLampCommand(LampManager.createOneByteEntityDPIDCommand((byte) 0x4C, (byte) 0x1B, sceneMode));
        }
    }

    @OnClick({R.id.btn_light_number, R.id.btn_scene_mode, R.id.btn_settings, R.id.btn_tools_box, R.id.btn_about, R.id.btn_demo_control})
    public void onClick(View view) {
        Logcat.v("button click");
        // A clicked id that has no case leaves intent null, so nothing starts beyond the log line.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.btn_scene_mode:
                intent = new Intent(this, LightSettingsActivity.class);
                break;
            case R.id.btn_settings:
                intent = new Intent(this, LampSettingsActivity.class);
                // The settings and light-number screens get the "favoriteMode" extra. The scene
                // and toolbox screens open without extras.
                intent.putExtra("favoriteMode", true);
                break;
            case R.id.btn_light_number:
                intent = new Intent(this, LightSetNumberActivity.class);
                intent.putExtra("favoriteMode", true);
                break;
            case R.id.btn_tools_box:
                intent = new Intent(this, ToolBoxActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }


    @OnClick(R.id.btn_change_password)
    public void onChangePassword(View view) {
        PasswordDialog.requestPassword(this);
    }

    final LampManager.ILampFieldChangedListener fieldChangedListener = (lamp, key, changedFrom) -> {
        // Changes to lamps other than the current one are ignored. For the current lamp the
        // percent labels are always refreshed. The radio buttons are re-synced only when the
        // change came from the device, so a user's own click is not overwritten.
        if (lamp == LampManager.getCurrentLamp()) {
            updatePercentValues();
            if (changedFrom == LampManager.ILampFieldChangedListener.From.DEVICE) {
                updateControlMode(lamp.getSettings().getControlMode());
                int buttonId = 0;
                // Scene numbers outside 1 to 6 leave buttonId 0, and the current check stays as it
                // is.
                switch (lamp.getSettings().getSceneNo()) {
                    case 1:
                        buttonId = R.id.btn_mode_1;
                        break;
                    case 2:
                        buttonId = R.id.btn_mode_2;
                        break;
                    case 3:
                        buttonId = R.id.btn_mode_3;
                        break;
                    case 4:
                        buttonId = R.id.btn_mode_4;
                        break;
                    case 5:
                        buttonId = R.id.btn_mode_5;
                        break;
                    case 6:
                        buttonId = R.id.btn_mode_6;
                        break;
                }
                if (buttonId != 0) {
                    ((RadioButton) findViewById(buttonId)).setChecked(true);
                }
            }
        }
    };
    /**
     * The three slider fields only need their labels refreshed here; the slider positions are left
     * to their bindings.
     */
    final LampManager.ILampFieldChangedListener brightnessChangeListener = (lamp, key, changedFrom) -> {
        if (lamp == LampManager.getCurrentLamp()) {
            updatePercentValues();
        }
    };

    void bindLamp(Lamp lamp) {
        // bindLamp syncs the mode radios, slider visibility and scene radio to the given lamp,
        // both at start-up and whenever the current lamp changes.
        updateControlMode(lamp.getSettings().getControlMode());
        int buttonId = 0;
        switch (lamp.getSettings().getSceneNo()) {
            case 1:
                buttonId = R.id.btn_mode_1;
                break;
            case 2:
                buttonId = R.id.btn_mode_2;
                break;
            case 3:
                buttonId = R.id.btn_mode_3;
                break;
            case 4:
                buttonId = R.id.btn_mode_4;
                break;
            case 5:
                buttonId = R.id.btn_mode_5;
                break;
            case 6:
                buttonId = R.id.btn_mode_6;
                break;
        }
        if (buttonId != 0) {
            ((RadioButton) findViewById(buttonId)).setChecked(true);
        }
    }

    @Override
    public void currentLampChanged(Lamp newValue, Lamp oldValue) {
        bindLamp(newValue);
    }

    void updateControlMode(int controlMode) {
        // The array order matches the mode numbers sent by onControl. Mode 1 checks "always
        // close", and a value outside 0 to 3 checks nothing but still takes the non-sleep
        // visibility branch below.
        RadioButton[] controlModeButtons = {btnSensorControl, btnAlwaysClose, btnSleepMode, btnAlwaysOpen};
        if (controlMode >= 0 && controlMode < controlModeButtons.length) {
            controlModeButtons[controlMode].setChecked(true);
        }
        // This repeats the visibility rule in onControl, so device updates and clicks leave the
        // sliders in the same state.
        if (controlMode == 2) {
            tvStandbyBrightnessPercent.setVisibility(View.VISIBLE);
            seekBarStandbyBrightness.setVisibility(View.VISIBLE);
            tvBrightnessPercent.setVisibility(View.INVISIBLE);
            seekBarBrightness.setVisibility(View.INVISIBLE);
        } else {
            tvStandbyBrightnessPercent.setVisibility(View.INVISIBLE);
            seekBarStandbyBrightness.setVisibility(View.INVISIBLE);
            tvBrightnessPercent.setVisibility(View.VISIBLE);
            seekBarBrightness.setVisibility(View.VISIBLE);
        }

    }

    void updateControlValue(TextView textView, VerticalSeekBar bar, int arrayId) {
        // Slider progress is used directly as the array index, so each array must have more
        // entries than the slider's highest progress. A progress of 5 shows the sixth string.
        String[] texts = getResources().getStringArray(arrayId);
        textView.setText(texts[bar.getProgress()]);
    }
}
