/*
 * Wires the lamp gateway together when the process starts: it opens lamp hardware access, MQTT, an
 * optional WebSocket link and schedules, and it keeps a registry of handlers, keyed by file-name
 * patterns, that run when a USB volume is mounted. Command buffers from LampManager pass through
 * onBuffer, which forwards them over the WebSocket only when their direction matches the
 * configured role. WebSocket settings live in one WebSocketConfig object mirrored into the
 * "WebSocket" shared preferences, whose "started" flag makes the next launch reconnect. Dialogs
 * and toasts target the last resumed activity, and some start-up steps run root shell commands
 * through SuperUserRunner.
 */
package com.telroto.lightcontrol.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.lightcontrol.LampManager;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.ICommandBufferListener;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.mqtt.MqttHandler;
import com.telroto.lightcontrol.mqtt.MqttManager;
import com.telroto.lightcontrol.network.LampProperty;
import com.telroto.lightcontrol.network.LampReportPacket;
import com.telroto.lightcontrol.network.PublishCommand;
import com.telroto.lightcontrol.network.annotation.PublishMapper;
import com.telroto.lightcontrol.network.websocket.IWebSocketConfig;
import com.telroto.lightcontrol.network.websocket.WebSocketClientService;
import com.telroto.lightcontrol.schedule.ScheduleService;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.Clipboard;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.SuperUserRunner;
import com.telroto.lightcontrol.utils.UpgradeHelper;
import com.telroto.lightcontrol.widget.CountDownRunnable;
import com.telroto.lightcontrol.wifi.WifiAdmin;
import com.telroto.lightcontrol.wifi.WifiConfig;
import com.lazy.library.logging.Logcat;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.weishu.reflection.Reflection;

/**
 * Application subclass whose single instance owns the WebSocket service reference, the listener
 * lists and the USB handler map; other code reaches it through getApp.
 */
public class LampApplication extends Application {
    /**
     * Key in the "WebSocket" preferences: written true once a service instance is delivered, and
     * removed when the link is closed with saving enabled.
     */
    public static final String STARTED = "started";
    private static final String TAG = "LampApplication";
    CustomExceptionHandler customExceptionHandler;
    /**
     * Re-posts itself on the main handler after each run, so once onCreate posts it the dump check
     * repeats every 60 seconds for the life of the process.
     */
    private final Runnable checkDump = new Runnable() {
        @Override
        public void run() {
            customExceptionHandler.checkDump();
            handler.postDelayed(this, 60000L);
        }
    };
    public static final String DEBUG_POST_URL = "http://logs.example/index/index/post";
    public static final String POST_URL = "http://logs.example/index/index/post";
    /**
     * Null until the callback in startWebSocketService delivers an instance, and set back to null
     * by closeRemoteDeviceService; most WebSocket methods test it to see whether a link exists.
     */
    WebSocketClientService webSocketClientService;
    /**
     * Weak so the application does not keep a finished activity alive; it is replaced only when
     * one of this application's activities resumes.
     */
    private WeakReference<Activity> currentActivityWeakRef;
    /**
     * These four certificate paths are filled by processMqttCertFile as USB files arrive and are
     * cleared at the start of every usbMounted call.
     */
    private String caCertFile;
    private String clientCertFile;
    private String clientKeyFile;
    private String p12CertFile;
    /**
     * Only the most recent waiting dialog is kept, so a second startWaiting call overwrites the
     * reference and stopWaiting dismisses only the newer dialog.
     */
    private MaterialDialog waitForDialog;
    private AlarmManager alarmManager;
    /**
     * Schedule JSON read from a USB file is handed to ScheduleService in the same way as matching
     * clipboard text in initSchedule.
     */
    private final Consumer<FileHelper.TextContent> scheduleHandler = content -> ScheduleService.loadSchedules(this, content.getContent());
    ScheduleService scheduleService;
    /**
     * Bound to the main looper, so everything posted here, such as dialogs and listener fan-out,
     * runs on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Same self-rescheduling pattern as checkDump: each run uploads the log and posts itself again
     * for 60 seconds later.
     */
    Runnable runnableDebug = new Runnable() {
        @Override
        public void run() {
            CustomExceptionHandler.uploadLog("Timer");
            handler.postDelayed(this, 60000L);
        }
    };
    /**
     * Returns null before any activity has resumed or after the last one has been collected.
     */
    public Activity getActiveActivity() {
        return currentActivityWeakRef != null ? currentActivityWeakRef.get() : null;
    }

    /**
     * Adapts LampManager's buffer callback; the boolean says whether the bytes were received
     * (true) or are being written (false).
     */
    ICommandBufferListener commandBufferListener = (received, buffer) -> onBuffer(received, buffer);
    CommandFactory commandFactory = CommandFactory.getInstance();
    /**
     * Created in onCreate; acquired each time a WebSocket service instance is delivered and
     * released in closeRemoteDeviceService, so acquisitions and releases stay balanced only if
     * every start is followed by one close.
     */
    PowerManager.WakeLock wakeLock = null;

    @Override
    public void onCreate() {
        super.onCreate();
        alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Logcat.initialize(this);
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "gs:remote");
        // Crash dumps go under the app's external "Ex" directory and uploads go to POST_URL; this
        // handler must exist before checkDump first runs a minute later.
        customExceptionHandler = new CustomExceptionHandler(this, (getExternalFilesDir("Ex").getAbsolutePath())
                ,
                POST_URL);
        // LampManager receives commandBufferListener here, so buffers reach onBuffer from this
        // point on; the device itself is opened by initDevice on the next line.
        initLampManager();
        initDevice();
        MqttManager.initMqttManager(this);
        // The status listener is the gatewayStatusListeners object itself, so every MQTT status
        // change is re-posted to the main thread and fanned out to all registered consumers.
        MqttManager.setStatusListener(gatewayStatusListener);
        initWebSocket();
        UpgradeHelper.setAfterUpgrade(this::afterUpgrade);
        // Several names share one MQTT config handler; if a volume holds more than one of them,
        // each is imported in directory order and the last one read wins.
        addUSBTextFileListener("gw.json", mqttConfigHandler);
        addUSBTextFileListener("EMQ.json", mqttConfigHandler);
        addUSBTextFileListener("emq.json", mqttConfigHandler);
        addUSBTextFileListener("emqssl.json", mqttConfigHandler);
        // Certificate streams are passed to a FileHelper processor bound to "cert", which hands a
        // File to processMqttCertFile.
        Consumer<FileHelper.NamedInput> certFileHandler = FileHelper.createInputFromPrivateFileProcessor(this, "cert", this::processMqttCertFile);
        addUSBFileListener("ca.crt", certFileHandler);
        addUSBFileListener("client.p12", certFileHandler);
        addUSBFileListener("client.crt", certFileHandler);
        addUSBFileListener("client.key", certFileHandler);
        addUSBTextFileListener("wifi.json", wifiConfigHandler);
        // The key is a regular expression, so a name such as lampapp-1.4.2-release.apk matches and
        // is passed to the upgrade helper.
        addUSBFileListener("lampapp-.+-release\\.apk", apkUpdateHandler);

        // Both root steps run at every start; the SystemUI patch does anything only when the
        // installed apk size can be read and an asset with that size in its name exists.
        grantPermissions();
        findAndReplaceSystemPrivilegedApk("SystemUI");

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Only activities belonging to this application are recorded as the active one.
                if (activity.getApplication() == LampApplication.this) {
                    currentActivityWeakRef = new WeakReference<>(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        handler.postDelayed(checkDump, 60000L);
        initSchedule();
    }

    /**
     * The schedule service arrives through a callback, so scheduleService stays null until
     * creation finishes; schedule JSON can come from a USB file or from clipboard text.
     */
    public void initSchedule() {
        ScheduleService.createService(this, scheduleServiceTemp -> scheduleService = scheduleServiceTemp);
        addUSBTextFileListener("schedule.json", scheduleHandler);
        Clipboard.getInstance(this).addTextListener(text -> {
            // Clipboard text is treated as a schedule only when it contains a quoted "timers" or
            // "interval" key; all other copied text is ignored.
            if (text.contains("\"timers\"") || text.contains("\"interval\"")) {
                ScheduleService.loadSchedules(this, text);
            }
        });
    }

    private void test() {
        Lamp currentLamp = LampManager.getCurrentLamp();
        currentLamp.getTag().addTag(LampAddress.makeTagAddress(123));
        currentLamp.getTag().addTag(LampAddress.makeTagAddress(456));
        currentLamp.getTag().addTag(LampManager.getTagManager().add("测试"));
        currentLamp.getNeighbour().addNeighbour(LampAddress.makeGroupAddress(123));
        for (Field field : PublishCommand.class.getFields()) {
            if (field.isAnnotationPresent(PublishMapper.class)) {
                PublishMapper mapper = field.getAnnotation(PublishMapper.class);
                String name = mapper.fieldName();
                LampReportPacket packet = new LampReportPacket();
                LampProperty lampProperty = new LampProperty(name, field);
                lampProperty.setLamp(currentLamp);
                packet.setParams(lampProperty);
                try {
                    packet.setMethod((String)field.get(null));
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                    packet.setMethod(field.getName());
                }
                packet.setId(Long.toString(lampProperty.getUpdateTime().getTime()));
                MqttManager.publishMessage(packet);
            }
        }
    }

    private void initLampManager() {
        LampManager.init(this, commandBufferListener);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LampManager.closeDevice();
        MqttManager.stopMqtt();
    }

    /**
     * Accepts this application itself or any context whose application context is this class, and
     * throws RuntimeException for anything else, such as a context from another process setup.
     */
    public static LampApplication getApp(Context context) {
        if (context instanceof LampApplication) {
            return (LampApplication)context;
        }
        else {
            Context applicationContext = context.getApplicationContext();
            if (applicationContext instanceof LampApplication) {
                return (LampApplication)applicationContext;
            }
            else {
                throw new RuntimeException("Cannot get main app");
            }
        }
    }

    private void initDevice() {
        LampManager.initDevice(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // unseal runs here, on the base context, because attachBaseContext is called before
        // onCreate and the reflection it enables is then available to the rest of start-up.
        Reflection.unseal(base);
    }

    private void initWebSocket() {
        // The stored config is loaded first so startWebSocketService checks saved values; packet
        // types are registered whether or not the link starts.
        boolean shouldStart = loadWebSocketConfig();
        WebSocketClientService.registerDataPacketType();
        if (shouldStart) {
            startWebSocketService();
        }
    }

    public IWebSocketConfig getWebSocketConfig() {
        return webSocketConfig;
    }

    /**
     * Missing keys default to empty strings, false and DEFAULT_REMOTE_URL; the return value is the
     * stored "started" flag, false on a fresh install.
     */
    boolean loadWebSocketConfig() {
        SharedPreferences preferences = getSharedPreferences("WebSocket", MODE_PRIVATE);
        webSocketConfig.setProductKey(preferences.getString("productKey", ""));
        webSocketConfig.setDeviceName(preferences.getString("deviceName", ""));
        webSocketConfig.setDeviceSecret(preferences.getString("deviceSecret", ""));
        webSocketConfig.setRemoteDevice(preferences.getBoolean("remoteDevice", false));
        webSocketConfig.setUrl(preferences.getString("url", WebSocketConfig.DEFAULT_REMOTE_URL));
        return preferences.getBoolean(STARTED, false);
    }

    /**
     * Writes only the connection settings, never the "started" flag, which
     * saveWebSocketServiceStatus owns; apply commits asynchronously.
     */
    void saveWebSocketConfig() {
        SharedPreferences preferences = getSharedPreferences("WebSocket", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("productKey", webSocketConfig.getProductKey());
        editor.putString("deviceName", webSocketConfig.getDeviceName());
        editor.putString("deviceSecret", webSocketConfig.getDeviceSecret());
        editor.putBoolean("remoteDevice", webSocketConfig.isRemoteDevice());
        editor.putString("url", webSocketConfig.getUrl());
        editor.apply();
    }

    public void setWebSocketServerUrl(String url) {
        webSocketConfig.setUrl(url);
        saveWebSocketConfig();
    }

    public void setWebSocketConfig(String productKey, String deviceName, String deviceSecret, boolean remoteDevice) {
        webSocketConfig.setConfig(productKey, deviceName, deviceSecret, remoteDevice);
        saveWebSocketConfig();
    }

    /**
     * Closing first detaches and releases any previous service, also clearing "started", before
     * the new settings are saved and a new service is requested.
     */
    public void startRemoteDeviceService(String productKey, String deviceName, String deviceSecret, boolean remoteDevice) {
        closeRemoteDeviceService();
        setWebSocketConfig(productKey, deviceName, deviceSecret, remoteDevice);
        startWebSocketService();
    }

    /**
     * The new listener immediately gets the current MQTT status on the caller's thread, while
     * later updates arrive on the main thread.
     */
    public void addGatewayStatusListener(Consumer<MqttHandler.Status> listener) {
        gatewayStatusListeners.addListener(listener);
        listener.accept(MqttManager.getMqttStatus());
    }

    public void removeGatewayStatusListener(Consumer<MqttHandler.Status> listener) {
        gatewayStatusListeners.removeListener(listener);
    }

    public void confirmDialog(int messageId, Runnable confirmHandler) {
        confirmDialog(messageId, confirmHandler, () -> {});
    }

    /**
     * Posted to the main thread; the builder uses whichever activity is active when the post runs,
     * not when this method was called.
     */
    public void confirmDialog(int messageId, Runnable confirmHandler, Runnable cancelHandler) {
        handler.post(() -> {
            new MaterialDialog.Builder(getActiveActivity())
                    .title(R.string.confirm_title)
                    .content(messageId)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> confirmHandler.run())
                    .onNegative((dialog, which) -> cancelHandler.run())
                    .show();
        });
    }

    /**
     * Unlike confirmDialog this builds the dialog on the caller's thread; the indeterminate
     * progress dialog cannot be dismissed by touching outside it.
     */
    public void startWaiting(int messageId) {
        waitForDialog = new MaterialDialog.Builder(getActiveActivity())
                .content(messageId)
                .progress(true, -1)
                .canceledOnTouchOutside(false)
                .build();
        waitForDialog.show();
    }

    public void stopWaiting() {
        if (waitForDialog != null) {
            waitForDialog.dismiss();
        }
    }

    /**
     * Plain settings holder behind IWebSocketConfig; only url has a default, the other fields
     * start null until loadWebSocketConfig or setConfig fills them.
     */
    static class WebSocketConfig implements IWebSocketConfig {
        public static final String DEFAULT_REMOTE_URL = "wss://remote.example:3000";
        String url = DEFAULT_REMOTE_URL;
        String productKey;
        String deviceName;
        String deviceSecret;
        boolean remoteDevice;

        @Override
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setRemoteDevice(boolean remoteDevice) {
            this.remoteDevice = remoteDevice;
        }

        @Override
        public boolean isRemoteDevice() {
            return remoteDevice;
        }

        public void setConfig(String productKey, String deviceName, String deviceSecret, boolean remoteDevice) {
            this.productKey = productKey;
            this.deviceName = deviceName;
            this.deviceSecret = deviceSecret;
            this.remoteDevice = remoteDevice;
        }

        @Override
        public String getProductKey() {
            return productKey;
        }

        public void setProductKey(String productKey) {
            this.productKey = productKey;
        }

        @Override
        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        @Override
        public String getDeviceSecret() {
            return deviceSecret;
        }

        public void setDeviceSecret(String deviceSecret) {
            this.deviceSecret = deviceSecret;
        }

        /**
         * The secret is always required, and the device name only outside the remote-device role:
         * remoteDevice false with name "" and secret "x" gives false, while remoteDevice true with
         * a null name and secret "x" gives true.
         */
        public boolean isValid() {
            return (remoteDevice || (deviceName != null && !deviceName.isEmpty())) &&
                    (deviceSecret != null && !deviceSecret.isEmpty());
        }
    }

    WebSocketConfig webSocketConfig = new WebSocketConfig();
    /**
     * Listener list that is also a Consumer: accept hops to the main thread before
     * notifyListeners, so registered listeners run on the UI thread whatever thread reported the
     * value.
     */
    class ListenersWithImplementation<T> extends LampManager.Listeners<T> implements Consumer<T> {

        @Override
        public void accept(T t) {
            handler.post(() -> notifyListeners(t));
        }
    }

    ListenersWithImplementation<MqttHandler.Status> gatewayStatusListeners = new ListenersWithImplementation<>();
    /**
     * Remote link listeners; addRemoteListener skips one already present by equals, so the same
     * listener is never notified twice.
     */
    List<WebSocketClientService.IRemoteDeviceListener> listeners = new ArrayList<>();
    Consumer<MqttHandler.Status> gatewayStatusListener = gatewayStatusListeners;
    WebSocketClientService.IRemoteDeviceListener remoteDeviceListener = (status, message) ->
            notifyStatus(status, message);
    Consumer<FileHelper.TextContent> textContentConsumer = this::processRemoteTextContent;
    /**
     * Keys are file extensions without the dot; processRemoteTextContent matches names against "."
     * plus the key.
     */
    private final Map<String, Consumer<FileHelper.TextContent>> remoteTextProcessors =
            new HashMap<>();
    void addRemoteListener(WebSocketClientService.IRemoteDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeRemoteListener(WebSocketClientService.IRemoteDeviceListener listener) {
        listeners.remove(listener);
    }

    /**
     * A ResetDevice status in the remote-device role resets locally and is not passed to
     * listeners; every other status, in either role, goes to each listener in registration order.
     */
    private void notifyStatus(WebSocketClientService.IRemoteDeviceListener.Status status, String message) {
        if (status == WebSocketClientService.IRemoteDeviceListener.Status.ResetDevice &&
                isRemoteDevice()) {
            resetDevice();
        }
        else {
            for (WebSocketClientService.IRemoteDeviceListener listener : listeners) {
                listener.onStatus(status, message);
            }
        }
    }

    /**
     * Does nothing when no service exists.
     */
    public void sendRemoteFile(String name, String fileName) {
        if (webSocketClientService != null) {
            webSocketClientService.sendFile(name, fileName);
        }
    }

    private void notifySavedFile(Uri uri) {
        String fileName = FileHelper.getUriName(this, uri);
        new MaterialDialog.Builder(getActiveActivity())
                .title(R.string.notice_title)
                .content(R.string.saved_as, fileName)
                .positiveText(R.string.ok)
                .show();
    }

    public void addTextProcessor(String name, Consumer<FileHelper.TextContent> processor) {
        remoteTextProcessors.put(name, processor);
    }

    public void removeTextProcessor(String name) {
        remoteTextProcessors.remove(name);
    }

    /**
     * The received JSON is written through FileHelper.writeJson under the received name, and the
     * resulting Uri goes to the processor.
     */
    public void addJsonFileProcessor(String name, Consumer<Uri> processor) {
        addTextProcessor(name, content -> processor.accept(FileHelper.writeJson(this, content.getName(), content.getContent())));
    }

    Consumer<FileHelper.TextContent> mqttConfigHandler = this::processMqttConfig;
    Consumer<FileHelper.TextContent> wifiConfigHandler = this::processWifiConfig;
    Consumer<FileHelper.NamedInput> apkUpdateHandler = input -> UpgradeHelper.processApkUpdate(this, input, this::afterUpgrade);
    /**
     * HashMap iteration order is unspecified and the loop stops at the first suffix match, so with
     * overlapping keys such as "json" and "cfg.json" a file "a.cfg.json" reaches only one of them,
     * and which one is not defined; a name with no match is dropped.
     */
    private void processRemoteTextContent(FileHelper.TextContent textContent) {
        String fileName = textContent.getName();
        for (Map.Entry<String, Consumer<FileHelper.TextContent>> entry : remoteTextProcessors.entrySet()) {
            if (fileName.endsWith("." + entry.getKey())) {
                entry.getValue().accept(textContent);
                break;
            }
        }
    }

    /**
     * Invalid settings produce a toast and an Idle status instead of a service. For valid settings
     * the wiring happens in the callback: the remote-device role registers with URL and secret and
     * sends incoming socket buffers to CommandFactory, while the other role connects with name and
     * secret and makes the service CommandFactory's buffer provider.
     */
    void startWebSocketService() {
        if (webSocketConfig.isValid()) {
            WebSocketClientService.createService(this, service -> {
                webSocketClientService = service;
                saveWebSocketServiceStatus(true);
                if (webSocketConfig.isRemoteDevice()) {
                    service.register(webSocketConfig.getUrl(),  webSocketConfig.getDeviceSecret());
                    service.setCommandBufferListener(buffer -> commandFactory.sendData(buffer));
                } else {
                    service.connect(webSocketConfig.getUrl(), webSocketConfig.getDeviceName(), webSocketConfig.getDeviceSecret());
                    commandFactory.setCommandBufferProvider(service);
                }
                service.setRemoteDeviceListener(remoteDeviceListener);
                service.setTextFileListener(textContentConsumer);
                wakeLock.acquire();
            });
            // Logged when the request is made, not from the callback.
            Log.i("WebSocket", "Service created");
        }
        else {
            Toast.makeText(getActiveActivity(), R.string.invalid_parameter, Toast.LENGTH_LONG).show();
            if (remoteDeviceListener != null) {
                remoteDeviceListener.onStatus(WebSocketClientService.IRemoteDeviceListener.Status.Idle, "invalid parameter");
            }
        }
    }

    /**
     * Stopping removes the key instead of storing false; loadWebSocketConfig defaults to false, so
     * both read the same.
     */
    private void saveWebSocketServiceStatus(boolean started) {
        SharedPreferences preferences = getSharedPreferences("WebSocket", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (started) {
            editor.putBoolean(STARTED, true);
        }
        else {
            editor.remove(STARTED);
        }
        editor.apply();
    }

    /**
     * Registers the listener and returns the current link status, Idle when no service exists, so
     * a screen can show a state before the first callback.
     */
    public WebSocketClientService.IRemoteDeviceListener.Status connectWebSocketService(WebSocketClientService.IRemoteDeviceListener listener) {
        addRemoteListener(listener);
        return webSocketClientService != null ?
                webSocketClientService.getStatus() : WebSocketClientService.IRemoteDeviceListener.Status.Idle;
    }

    public void disconnectWebSocketService(WebSocketClientService.IRemoteDeviceListener listener) {
        removeRemoteListener(listener);
    }

    public void closeRemoteDeviceService() {
        closeRemoteDeviceService(true);
    }

    /**
     * No-op without a service. Listeners are detached before the reference is dropped, so late
     * callbacks from the old service do not reach this object; save false keeps "started" set so
     * the next launch reconnects, as afterUpgrade needs.
     */
    public void closeRemoteDeviceService(boolean save) {
        if (webSocketClientService != null) {
            webSocketClientService.disconnect();
            webSocketClientService.setCommandBufferListener(null);
            webSocketClientService.setRemoteDeviceListener(null);
            webSocketClientService.setTextFileListener(null);
            webSocketClientService = null;
            if (save) {
                saveWebSocketServiceStatus(false);
            }
            wakeLock.release();
            // Idle is not ResetDevice, so this always reaches the listeners rather than the reset
            // branch.
            notifyStatus(WebSocketClientService.IRemoteDeviceListener.Status.Idle, "");
        }
    }

    /**
     * True only while a service instance exists and the stored role is remote device; with no
     * service the configured role alone is not enough.
     */
    public boolean isRemoteDevice() {
        return (webSocketClientService != null && webSocketConfig.isRemoteDevice());
    }

    /**
     * A controller with a connected socket asks the far end to reset; in every other case,
     * including the remote-device role that notifyStatus calls this for, the local device is
     * closed and opened again.
     */
    public void resetDevice() {
        if (webSocketClientService != null && !webSocketConfig.isRemoteDevice() && webSocketClientService.isConnected()) {
            webSocketClientService.resetDevice();
        }
        else {
            LampManager.closeDevice();
            initDevice();
        }
    }

    /**
     * A buffer is forwarded when its direction flag equals the role: a remote device forwards what
     * it received (true), and a controller forwards what it writes (false); for example, in the
     * remote role a written buffer (false) is only logged.
     */
    private void onBuffer(boolean remote, byte[] buffer) {
        String log = CRC.getBufferText(buffer);
        Log.i(remote ? "Received" : "Writing", log);
        if (webSocketClientService != null && remote == getWebSocketConfig().isRemoteDevice()) {
            webSocketClientService.sendData(buffer);
        }
    }

    /**
     * An invalid config is only logged; the current MQTT settings stay as they were.
     */
    private void processMqttConfig(FileHelper.TextContent content) {
        if (!MqttManager.importMqttConfigFromString(content.getContent())) {
            Log.e(TAG, "Invalid mqtt config");
        }
    }

    /**
     * Unrecognised names return without checking; each known name stores its absolute path and
     * then tries to complete a certificate set.
     */
    private void processMqttCertFile(File file) {
        String fileName = file.getName();
        switch (fileName) {
        case "ca.crt": caCertFile = file.getAbsolutePath(); break;
        case "client.crt": clientCertFile = file.getAbsolutePath(); break;
        case "client.key": clientKeyFile = file.getAbsolutePath(); break;
        case "client.p12": p12CertFile = file.getAbsolutePath(); break;
        default: {
            return;
        }
        }
        checkMqttCertFile();
    }

    /**
     * Nothing is set until a CA path exists and the client side is complete, with p12 taking
     * priority over the crt and key pair. Because files arrive one at a time, if ca.crt,
     * client.crt, client.key and client.p12 come in that order, the three-path set is applied
     * after the key and the two-path set replaces it after the p12.
     */
    private void checkMqttCertFile() {
        if (caCertFile != null) {
            if (p12CertFile != null) {
                MqttManager.setMqttCertFiles(new String[]{caCertFile, p12CertFile});
            }
            else if (clientCertFile != null && clientKeyFile != null) {
                MqttManager.setMqttCertFiles(new String[]{caCertFile, clientCertFile, clientKeyFile});
            }
        }
    }

    /**
     * A config that FileHelper cannot read into a WifiConfig returns null and is ignored;
     * otherwise the SSID and password are added as a new network with the listed arguments.
     */
    private void processWifiConfig(FileHelper.TextContent content) {
        WifiAdmin wifiAdmin = WifiAdmin.getInstance(this);
        WifiConfig wifiConfig = FileHelper.readJsonObjectFromString(WifiConfig.class, content.getContent());
        if (wifiConfig != null) {
            wifiAdmin.addNetwork(wifiAdmin.createWifiInfo(wifiConfig.getSsid(), wifiConfig.getPassword(), 3, "wifi"));
        }
    }

    /**
     * Shuts down the lamp device, the WebSocket link, keeping its "started" flag, and MQTT before
     * the new package is installed.
     */
    private void afterUpgrade() {
        LampManager.closeDevice();
        closeRemoteDeviceService(false);
        MqttManager.stopMqtt();
    }

    public static void checkUpgrade(Context context) {
        getApp(context).checkUpgrade();
    }

    /**
     * The check result is moved to the main thread; if checkPackage accepts it the user confirms,
     * a waiting dialog covers the download, and installation starts only when a file was returned,
     * while a rejected package shows a toast.
     */
    public void checkUpgrade() {
        UpgradeHelper.checkForUpgrade(this, upgradeInfo -> {
            handler.post(() -> {
                if (UpgradeHelper.checkPackage(this, upgradeInfo)) {
                    confirmDialog(R.string.confirm_upgrade, () -> {
                        startWaiting(R.string.waiting_for_download);
                        UpgradeHelper.downloadPackage(this, upgradeInfo, file -> {
                            stopWaiting();
                            if (file != null) {
                                UpgradeHelper.upgradeApk(this, file);
                            }
                        });
                    });
                }
                else {
                    Toast.makeText(getActiveActivity(), R.string.no_new_version, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    public static void checkAndUpgrade(Context context) {
        getApp(context).checkAndUpgrade();
    }

    public void checkAndUpgrade() {
        UpgradeHelper.checkAndUpgrade(this);
    }

    // The replacement asset is named after the size of the system apk it patches
    private void findAndReplaceSystemPrivilegedApk(String apkName) {
        // For example, an installed apk of 123456 bytes leads to the asset "SystemUI.123456.apk";
        // a size of -1 or 0 skips the patch.
        long fileSize = getSystemFileSize("/system/priv-app/" + apkName + "/" + apkName + ".apk");
        if (fileSize > 0) {
            String newFileName = apkName + "." + fileSize + ".apk";
            replaceSystemPrivilegedApk(apkName, newFileName);
        }
    }

    // Reads the size column from the output of "ls -l"; -1 if it cannot be found
    private long getSystemFileSize(String fileName) {
        // The size is the fifth whitespace-separated field, after permissions, link count, owner
        // and group: for a line starting "-rw-r--r-- 1 root root 123456", group 1 is "123456".
        Pattern pattern = Pattern.compile("^.+\\s+\\d+\\s+\\w+\\s+\\w+\\s+(\\d+)\\s+.+$");
        // One-element array so the lambda can store its result; the processor returns false after
        // the first match and true otherwise.
        String[] feedback = {""};
        ((SuperUserRunner) () -> new String[] { "ls -l " + fileName })
                .executeWithResultProcessor(s -> {
                    Matcher matcher = pattern.matcher(s);
                    if (matcher.matches()) {
                        feedback[0] = matcher.group(1);
                        return false;
                    }
                    else {
                        return true;
                    }
                });
        // No matching line leaves the string empty, and unparsable digits such as a value too big
        // for a long also give -1.
        if (feedback[0].isEmpty()) {
            return -1;
        }
        try {
            return Long.parseLong(feedback[0]);
        }
        catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * The asset is copied out to a file first; a null file means the asset does not exist and only
     * an error is logged.
     */
    private void replaceSystemPrivilegedApk(String apkName, String assetFileName) {
        FileHelper.processAsset(this, assetFileName, FileHelper.createInputFromFileProcessor(
        this, input -> {
            if (input == null) {
                Log.e("No Asset", assetFileName);
            } else {
                // If any mount line contains "/system" the remount target is "/system"; otherwise
                // the string stays empty and the command remounts "/" read-write.
                String[] mountFeedback = {""};
                ((SuperUserRunner) () -> new String[] { "mount" }).executeWithResultProcessor(
                        s -> {
                            if (s.contains("/system")) {
                                mountFeedback[0] = "system";
                                return false;
                            }
                            return true;
                        }
                );
                ((SuperUserRunner) () -> new String[]{
                        "mount -o rw,remount /" + mountFeedback[0],
                        "mv /system/priv-app/" + apkName + "/" + apkName + ".apk /system/priv-app/" + apkName + "/" + apkName + ".apk.old",
                        "cp " + input.getAbsolutePath() + " /system/priv-app/" + apkName + "/" + apkName + ".apk",
                        "chmod 644 /system/priv-app/" + apkName + "/" + apkName + ".apk",
                        "mount -o ro,remount /system"
                }).execute();
                // Success is judged by comparing the installed size with the asset length; only a
                // match leads to the reboot prompt.
                if (getSystemFileSize("/system/priv-app/" + apkName + "/" + apkName + ".apk") == input.length()) {
                    notifyReboot();
                } else {
                    Toast.makeText(this, R.string.patch_failed, Toast.LENGTH_LONG).show();
                }
            }
        }));
    }

    /**
     * With an activity the user sees a 10-step countdown dialog before the reboot; without one a
     * toast appears and the reboot is posted for 10000 ms later.
     */
    private void notifyReboot() {
        if (getActiveActivity() != null) {
            CountDownRunnable.showCountDownDialog(getActiveActivity(), 10, R.string.reboot_notice, R.string.reboot_count_down, SuperUserRunner::reboot);
        }
        else {
            Toast.makeText(this, R.string.reboot_notice, Toast.LENGTH_LONG).show();
            handler.postDelayed(SuperUserRunner::reboot, 10000);
        }
    }

    /**
     * All three runtime permissions are granted by pm commands in one root run at every start,
     * without a permission prompt.
     */
    private void grantPermissions() {
        ApplicationInfo info = getApplicationInfo();
        ((SuperUserRunner) () -> new String[] {
                "pm grant " + info.packageName + " android.permission.ACCESS_FINE_LOCATION",
                "pm grant " + info.packageName + " android.permission.WRITE_EXTERNAL_STORAGE",
                "pm grant " + info.packageName + " android.permission.READ_EXTERNAL_STORAGE",
        }).execute();
    }

    /**
     * Maps a file-name pattern to its listeners; several consumers can share one key, and one file
     * name can match several keys.
     */
    Map<String, List<Consumer<FileHelper.NamedInput>>> usbFileListenerMap = new HashMap<>();

    /**
     * An empty list is created and stored on first lookup, so callers can append to the returned
     * list directly.
     */
    private List<Consumer<FileHelper.NamedInput>> findUSBFileListener(String fileName) {
        List<Consumer<FileHelper.NamedInput>> listeners;
        if (usbFileListenerMap.containsKey(fileName)) {
            listeners = usbFileListenerMap.get(fileName);
        } else {
            listeners = new ArrayList<>();
            usbFileListenerMap.put(fileName, listeners);
        }
        return listeners;
    }

    /**
     * The text consumer is wrapped by FileHelper into a stream consumer, so text and binary
     * listeners share one map.
     */
    public void addUSBTextFileListener(String fileName, Consumer<FileHelper.TextContent> listener) {
        addUSBFileListener(fileName, FileHelper.createInputFromTextReader(this, listener));
    }

    /**
     * The same consumer object is added only once under a given key.
     */
    public void addUSBFileListener(String fileName, Consumer<FileHelper.NamedInput> listener) {
        List<Consumer<FileHelper.NamedInput>> listeners = findUSBFileListener(fileName);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // Listener keys are regular expressions matched against the file name
    public void processUSBFileListeners(String fileName, Consumer<Consumer<FileHelper.NamedInput>> processor) {
        for (Map.Entry<String, List<Consumer<FileHelper.NamedInput>>> entry : usbFileListenerMap.entrySet()) {
            // String.matches needs the whole name to match and is case-sensitive, so "emq.json"
            // matches only the lowercase key, while an unescaped dot also lets "gwXjson" match
            // "gw.json"; a name matching several keys runs each key's listeners.
            if (fileName.matches(entry.getKey())) {
                Log.i("USB", "Processing " + fileName);
                for (Consumer<FileHelper.NamedInput> listener : entry.getValue()) {
                    processor.accept(listener);
                }
            }
        }
    }

    public void usbMounted(String path) {
        // Cleared first so certificate sets are built only from files on the newly mounted volume.
        p12CertFile = clientKeyFile = clientCertFile = caCertFile = null;
        File directory = new File(path);
        for (String name : directory.list()) {
            processUSBFileListeners(name, listener -> {
                FileHelper.NamedInput input = new FileHelper.NamedInput();
                input.setName(name);
                // A fresh stream is opened for each listener and closed when that listener
                // returns, so listeners must read it before returning; a failure is logged and
                // uploaded and the remaining listeners still run.
                try (InputStream stream = new FileInputStream(new File(directory, name).getPath()))
                {
                    input.setStream(stream);
                    listener.accept(input);
                } catch (Exception e) {
                    e.printStackTrace();
                    CustomExceptionHandler.uploadLog(e);
                }
            });
        }
    }
}
