/*
 * Boots the lamp-control gateway and holds its shared state. onCreate arms a self-restart alarm,
 * sets up logging and a crash-dump handler, starts the lamp manager and its 50 ms command-queue
 * poll, and opens the serial device through CommandFactory. It then starts MQTT, restarts the
 * WebSocket relay if it was running before, and registers handlers for files found on a mounted
 * USB stick (MQTT config and certificates, Wi-Fi, schedules, APK updates). Bytes from the device
 * are parsed by CommandFactory and posted to the main-looper handler for LampManager, while
 * onBuffer mirrors raw traffic to the WebSocket service. Root shell commands grant permissions,
 * install updates, patch a system APK and reboot.
 */
package com.telroto.lightcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.ICommandBufferListener;
import com.telroto.lightcontrol.command.ICommandListener;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.command.LampCommand;
import com.telroto.lightcontrol.device.DeviceFactory;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceErrorListener;
import com.telroto.lightcontrol.device.IDeviceOpenedListener;
import com.telroto.lightcontrol.device.serial.SerialDeviceConfig;
import com.telroto.lightcontrol.entity.InfoV2;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.mqtt.MqttHandler;
import com.telroto.lightcontrol.mqtt.MqttManager;
import com.telroto.lightcontrol.network.LampProperty;
import com.telroto.lightcontrol.network.LampReportPacket;
import com.telroto.lightcontrol.network.PublishCommand;
import com.telroto.lightcontrol.network.annotation.PublishMapper;
import com.telroto.lightcontrol.network.websocket.IWebSocketConfig;
import com.telroto.lightcontrol.network.websocket.WebSocketClientService;
import com.telroto.lightcontrol.scenemode.SceneModeActivity;
import com.telroto.lightcontrol.schedule.ScheduleService;
import com.telroto.lightcontrol.toolbox.name_manager.NameManagerActivity;
import com.telroto.lightcontrol.usb.USBDiskManager;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.Clipboard;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.NetworkHelper;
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
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.weishu.reflection.Reflection;

public class LightControlApplication extends Application {
    private static final String TAG = "LightControlApplication";

    public static final String DEBUG_POST_URL = "http://logs.collector.example/index/index/post";

    /**
     * Upload target handed to CustomExceptionHandler in onCreate.
     */
    public static final String POST_URL = "http://logs.collector.example/index/index/post";

    /**
     * Key in the "WebSocket" preferences. saveWebSocketServiceStatus writes it as true or removes
     * it, and loadWebSocketConfig reads it with a default of false, so a missing key means the
     * relay is not restarted.
     */
    public static final String STARTED = "started";

    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;
    /**
     * Set only from onActivityResumed, so it holds the last resumed activity of this app; the weak
     * reference lets that activity be collected after it finishes.
     */
    private WeakReference<Activity> currentActivityWeakRef;

    /**
     * Returns null before any activity has resumed or after the last one was collected; dialog and
     * toast helpers below pass this value on as is.
     */
    public Activity getActiveActivity() {
        return currentActivityWeakRef != null ? currentActivityWeakRef.get() : null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // runnableRefresh replaces this PendingIntent on its first run, two lines below.
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs synchronously once to arm the first restart alarm; after that it reposts itself
        // every minute. The handler field already exists here because instance field initializers
        // run during construction.
        runnableRefresh.run();

        Logcat.initialize(this);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Acquired only when a WebSocket service comes up in startWebSocketService and released in
        // closeRemoteDeviceService.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "gs:remote");

        customExceptionHandler = new CustomExceptionHandler(this, getExternalFilesDir("Ex").getAbsolutePath(), POST_URL);

        // Runs before initDevice so LampManager is initialised before device commands can be
        // posted to it.
        initLampManager();

        initDevice();
        MqttManager.initMqttManager(this);
        MqttManager.setStatusListener(gatewayStatusListener);
        // Reads the saved relay settings and starts the relay only if STARTED was stored by an
        // earlier session.
        initWebSocket();

        // The patterns are regular expressions matched with String.matches, so the dot in
        // "gw.json" matches any single character, and the whole file name must match. All four
        // names feed the same MQTT config handler.
        addUSBTextFileListener("gw.json", mqttConfigHandler);
        addUSBTextFileListener("EMQ.json", mqttConfigHandler);
        addUSBTextFileListener("emq.json", mqttConfigHandler);
        addUSBTextFileListener("emqssl.json", mqttConfigHandler);
        // Each certificate stream is first copied into the private "cert" directory;
        // processMqttCertFile then records the copy's path.
        Consumer<FileHelper.NamedInput> fileInput = FileHelper.createInputFromPrivateFileProcessor(this, "cert", file -> processMqttCertFile(file));
        addUSBFileListener("ca.crt", fileInput);
        addUSBFileListener("client.p12", fileInput);
        addUSBFileListener("client.crt", fileInput);
        addUSBFileListener("client.key", fileInput);

        addUSBTextFileListener("wifi.json", wifiConfigHandler);

        // Matches names such as "lampapp-1.2.3-release.apk"; processApkUpdate takes the version
        // from between the first two dashes.
        addUSBFileListener("lampapp-.+-release\\.apk", apkUpdateHandler);
        // A mounted stick (MEDIA_MOUNTED) hands its files to usbMounted, which runs the USB file listeners.
        USBDiskManager.createUSBDiskManager(this);

        grantPermissions();

        // Looks up the size of the installed SystemUI APK and, if it is positive, installs the
        // bundled asset named after that size. For example, size 1234567 selects the asset
        // "SystemUI.1234567.apk".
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
                // Activities from another application object are ignored, so getActiveActivity
                // only returns this app's screens.
                if (activity.getApplication() == LightControlApplication.this) {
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
        // The first dump check runs after one minute; checkDump then reposts itself every minute.
        handler.postDelayed(checkDump, 60_000L);

        initSchedule();
    }

    /**
     * Created in onCreate and used by every uploadLog overload, checkDump and the upgrade path, so
     * none of these may run before onCreate.
     */
    CustomExceptionHandler customExceptionHandler;

    private final Runnable checkDump = new Runnable() {
        @Override
        public void run() {

            customExceptionHandler.checkDump();
            handler.postDelayed(this, 60_000L);
        }
    };

    ScheduleService scheduleService;
    private final Consumer<FileHelper.TextContent> scheduleHandler = content -> ScheduleService.loadSchedules(this, content.getContent());

    public void initSchedule() {
        // The service arrives through an asynchronous callback, so scheduleService stays null
        // until it is bound.
        ScheduleService.createService(this, service -> scheduleService = service);
        addUSBTextFileListener("schedule.json", scheduleHandler);

        // Any clipboard text containing a quoted "timers" or "interval" key is loaded as a
        // schedule, just like a schedule.json file from USB.
        Clipboard.getInstance(this).addTextListener(text -> {
            if (text.contains("\"timers\"") || text.contains("\"interval\"")) {
                ScheduleService.loadSchedules(this, text);
            }
        });
    }

    /**
     * For each public PublishCommand field that carries PublishMapper, publishes one report packet
     * for the current lamp after tagging it and adding a neighbour group.
     */
    private void test() {
        Lamp lamp = LampManager.getCurrentLamp();
        lamp.getTag().addTag(LampAddress.makeTagAddress(123));
        lamp.getTag().addTag(LampAddress.makeTagAddress(456));
        lamp.getTag().addTag(LampManager.getTagManager().add("测试"));

        lamp.getNeighbour().addNeighbour(LampAddress.makeGroupAddress(123));

        for (Field field : PublishCommand.class.getFields()) {
            if (field.isAnnotationPresent(PublishMapper.class)) {
                PublishMapper mapper = field.getAnnotation(PublishMapper.class);

                String fieldName = mapper.fieldName();
                LampReportPacket packet = new LampReportPacket();
                LampProperty property = new LampProperty(fieldName, field);
                property.setLamp(lamp);

                packet.setParams(property);
                try {
                    // The field is read as a static string (null receiver) and becomes the packet
                    // method; if access fails, the field name is used instead.
                    packet.setMethod((String) field.get(null));
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    packet.setMethod(field.getName());
                }
                // The packet id is the property's update time in milliseconds, as text.
                packet.setId(Long.toString(property.getUpdateTime().getTime()));
                MqttManager.publishMessage(packet);
            }
        }
    }

    private void initLampManager() {
        // The format strings are read once, when the anonymous formatter is constructed, and every
        // later call reuses them.
        LampManager.init(this, new LampManager.INodeNameFormatter() {
            final String allGroup = getString(R.string.all_group);
            final String groupFormat = getString(R.string.group_format);
            final String networkFormat = getString(R.string.network_format);
            final String nodeFormat = getString(R.string.node_format);

            @Override
            public String formatNetwork(int nid) {
                return String.format(networkFormat, nid);
            }

            @Override
            public String formatNode(int src) {
                return String.format(nodeFormat, src);
            }

            @Override
            public String formatGroup(int grp) {
                // Group 65535 formats as an empty string; any other value has its raw group
                // extracted before formatting.
                if (grp == 65535) {
                    return "";
                }
                return String.format(groupFormat, LampAddress.getRawGroup(grp));
            }

            @Override
            public String formatAllGroup() {
                return allGroup;
            }

            @Override
            public String formatDeviceType(int deviceType) {
                // Case labels match regardless of where default is placed: types 3 to 9 get their
                // own names, and any other value, such as 1 or 10, is shown as a lamp.
                switch (deviceType) {
                    default:
                        return getString(R.string.lamp);
                    case 3:
                        return getString(R.string.wireless_panel);
                    case 4:
                        return getString(R.string.independent_sensor);
                    case 5:
                        return getString(R.string.ambient_light_sensor);
                    case 6:
                        return getString(R.string.relay);
                    case 7:
                        return getString(R.string.free_panel);
                    case 8:
                        return getString(R.string.curtain);
                    case 9:
                        return getString(R.string.voice_controller);
                }
            }
        });
        LampManager.registerLampCommands();

        // Starts the self-reposting 50 ms poll of LampManager's command queue.
        runnable.run();
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, so this teardown is not
        // reached on a real device.
        super.onTerminate();
        device.release();
        closeRemoteDeviceService();
        MqttManager.stopMqtt();
    }

    /**
     * Feeds simulated lamp traffic into LampManager on the main looper, using the same
     * processLampCommand path as real commands.
     */
    private static class TestHandler extends Handler {
        public TestHandler() {
            super(Looper.getMainLooper());
        }

        public void triggerLamp(LampAddress lamp) {
            // Simple command 1, addressed from the lamp's uuid, source and network, with its group
            // as destination.
            LampCommand lampCommand = new LampCommand(LampManager.createSimpleCommand(1));
            lampCommand.setUuid(lamp.getUuid());
            lampCommand.setSrc(lamp.getSrc());
            lampCommand.setDst(lamp.getGrp());
            lampCommand.setNid(lamp.getNid());
            LampManager.processLampCommand(lampCommand);
        }

        public void panelBeacon(LampAddress lamp) {
            beacon(lamp, 3);
        }

        /**
         * Builds an "info" entity command whose InfoV2 carries the given device type and firmware
         * version 5.0.3, sent as if from the given lamp.
         */
        public void beacon(LampAddress lamp, int type) {
            InfoV2 info = new InfoV2();
            info.setType(type);
            info.getVersion().setMajor(5);
            info.getVersion().setMinor(0);
            info.getVersion().setRevision(3);

            LampCommand lampCommand = new LampCommand(LampManager.createEntityCommand(0, new LampManager.EntityLampSetter("info") {
                @Override
                public Object getParameter() {
                    return info;
                }
            }));
            lampCommand.setUuid(lamp.getUuid());
            lampCommand.setSrc(lamp.getSrc());
            lampCommand.setDst(lamp.getGrp());
            lampCommand.setNid(lamp.getNid());
            LampManager.processLampCommand(lampCommand);
        }

        public void test() {
            final List<LampAddress> mockLamps = new ArrayList<>();
            // Creates 4 groups of 5 lamps on network 14. For group 2 and node 3, the name is
            // "灯13", the group is 0xC002, uuid bytes 4 and 5 are 2 and 3, and the source is the
            // name's shortened CRC with bits 0xC000 cleared.
            for (int group = 0; group < 4; ++group) {
                for (int node = 0; node < 5; ++node) {
                    final LampAddress address = new LampAddress();
                    address.setNid(14);
                    address.setGrp(0xC000 | group);
                    address.setSrc(CRC.cutDownCRC("灯" + (group * 5 + node)) & ~0xC000);
                    address.getUuid()[4] = (byte) group;
                    address.getUuid()[5] = (byte) node;
                    mockLamps.add(address);
                    new Runnable() {
                        @Override
                        public void run() {
                            // Each mock lamp acts on about 30% of its ticks; 90% of those trigger
                            // it and 10% send a type-1 beacon. Ticks repeat every 4 to 6 seconds.
                            if (Math.random() > 0.7) {
                                if (Math.random() > 0.1) {
                                    triggerLamp(address);
                                } else {
                                    beacon(address, 1);
                                }
                            }
                            postDelayed(this, (long) (4000.0 + Math.random() * 2000.0));
                        }
                    }.run();
                }
            }

            new Runnable() {
                @Override
                public void run() {
                    // Math.random is below 1, so the index falls in 0 to size-1. Every 2 to 12
                    // seconds, one random mock lamp is triggered.
                    int seed = (int) (Math.random() * mockLamps.size());
                    if (seed < mockLamps.size()) {
                        final LampAddress address = mockLamps.get(seed);
                        triggerLamp(address);
                    }
                    postDelayed(this, (long) (2000.0 + Math.random() * 10000.0));
                }
            }.run();

            // One mock panel on network 0, group 0xC010, sends a type-3 beacon every 5 seconds.
            final LampAddress address = new LampAddress();
            address.setNid(0);
            address.setGrp(0xC010);
            address.setSrc(CRC.cutDownCRC("面板1") & ~0xC000);
            address.getUuid()[3] = 1;
            new Runnable() {
                @Override
                public void run() {
                    panelBeacon(address);
                    postDelayed(this, 5000);
                }
            }.run();
        }
    }

    public void uploadLog() {
        uploadLog("Log");
        Toast.makeText(this, "Log uploaded", Toast.LENGTH_SHORT).show();
    }

    public void uploadLog(String log) {
        // The anonymous subclass only changes toString, so saved reports show "Debug: " followed
        // by the message.
        uploadLog(new Throwable(log) {
            @Override
            public String toString() {
                return "Debug: " + getMessage();
            }
        });
    }

    public void uploadLog(Throwable ex) {
        customExceptionHandler.saveException(ex, 86_400_000, false);
    }

    public static void uploadLog(Context context, String log) {
        uploadLog(context, new Throwable(log) {
            @Override
            public String toString() {
                return "Debug: " + getMessage();
            }
        });
    }

    public static void uploadLog(Context context, String log, Throwable ex) {
        // Wraps the cause and reports as "Error: <log>-<cause message>".
        uploadLog(context, new Throwable(log, ex) {
            @Override
            public String toString() {
                return "Error: " + log + "-" + ex.getMessage();
            }
        });
    }

    /**
     * Accepts the application itself or any context whose application context is this class;
     * anything else throws RuntimeException.
     */
    public static LightControlApplication getApp(Context context) {
        if (context instanceof LightControlApplication) {
            return (LightControlApplication) context;
        }
        Context app = context.getApplicationContext();
        if (app instanceof LightControlApplication) {
            return (LightControlApplication) app;
        }
        throw new RuntimeException("Cannot get main app");
    }

    public static void uploadLog(Context context, Throwable ex) {
        getApp(context).uploadLog(ex);
    }

    private IDevice device;

    private void initDevice() {
        // The command reader comes from CommandFactory, so bytes read from the serial device are
        // parsed there and come back through commandListener and commandBufferListener.
        device = DeviceFactory.createDevice(this, new SerialDeviceConfig(), deviceErrorListener, commandFactory.getCommandReader(), deviceOpenedListener);
        commandFactory.attachDevice(device);
        commandFactory.setCommandListener(commandListener);
        commandFactory.setCommandBufferListener(commandBufferListener);
    }

    /**
     * Errors may be reported off the main thread, so the toast is posted to the main handler.
     */
    IDeviceErrorListener deviceErrorListener = (errorCode, message) -> {
        LightControlApplication.this.handler.post(() -> {
            Toast.makeText(LightControlApplication.this, message, Toast.LENGTH_LONG).show();
        });
    };

    /**
     * Receives every raw buffer read or written, with received telling the direction, for logging
     * and relaying in onBuffer.
     */
    ICommandBufferListener commandBufferListener = (received, buffer) -> LightControlApplication.this.onBuffer(received, buffer);
    /**
     * Parsed commands are handed to LampManager on the main thread, the same thread as the 50 ms
     * queue poll.
     */
    ICommandListener commandListener = command -> LightControlApplication.this.handler.post(() -> LampManager.processCommand(command));

    CommandFactory commandFactory = CommandFactory.getInstance();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, which comes before onCreate, so it takes effect before any of
        // onCreate's setup.
        Reflection.unseal(base);
    }

    /**
     * A non-null value blocks any further APK update in processApkUpdate. It is set before
     * installing and cleared again if installation fails.
     */
    String savedVersion;
    boolean upgraded;

    private void initWebSocket() {
        // Settings are loaded into webSocketConfig even when the relay will not start, so settings
        // screens can read them through getWebSocketConfig.
        boolean started = loadWebSocketConfig();

        WebSocketClientService.registerDataPacketType();
        if (started) {
            startWebSocketService();
        }
    }

    PowerManager.WakeLock wakeLock = null;

    /**
     * Holds the relay settings. In remote-device mode the service registers with the URL and
     * secret only; otherwise it connects with the device name and secret.
     */
    static class WebSocketConfig implements IWebSocketConfig {
        public static final String DEFAULT_REMOTE_URL = "wss://relay.lampcloud.example:3000";
        String productKey;
        String deviceName;
        String deviceSecret;
        boolean remoteDevice;
        String url = DEFAULT_REMOTE_URL;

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

        public boolean isRemoteDevice() {
            return remoteDevice;
        }

        public void setConfig(String productKey, String deviceName, String deviceSecret, boolean remoteDevice) {
            this.productKey = productKey;
            this.deviceName = deviceName;
            this.deviceSecret = deviceSecret;
            this.remoteDevice = remoteDevice;
        }

        public String getProductKey() {
            return productKey;
        }

        public void setProductKey(String productKey) {
            this.productKey = productKey;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceSecret() {
            return deviceSecret;
        }

        public void setDeviceSecret(String deviceSecret) {
            this.deviceSecret = deviceSecret;
        }

        /**
         * && binds tighter than ||, but the parentheses already group it: a non-empty secret is
         * always required, and a non-empty device name only outside remote-device mode. For
         * example, remoteDevice false with name "" is invalid.
         */
        public boolean isValid() {
            return (remoteDevice || deviceName != null && !deviceName.isEmpty()) && deviceSecret != null && !deviceSecret.isEmpty();
        }
    }

    WebSocketConfig webSocketConfig = new WebSocketConfig();

    public IWebSocketConfig getWebSocketConfig() {
        return webSocketConfig;
    }

    boolean loadWebSocketConfig() {
        SharedPreferences preferences = getSharedPreferences("WebSocket", MODE_PRIVATE);

        // Missing keys load as empty strings, so a fresh install has an invalid config until one
        // is saved.
        webSocketConfig.setProductKey(preferences.getString("productKey", ""));
        webSocketConfig.setDeviceName(preferences.getString("deviceName", ""));
        webSocketConfig.setDeviceSecret(preferences.getString("deviceSecret", ""));
        webSocketConfig.setRemoteDevice(preferences.getBoolean("remoteDevice", false));
        webSocketConfig.setUrl(preferences.getString("url", WebSocketConfig.DEFAULT_REMOTE_URL));

        return preferences.getBoolean(STARTED, false);
    }

    /**
     * Writes only the connection settings; the STARTED flag is handled separately by
     * saveWebSocketServiceStatus. apply() commits asynchronously.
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
     * Closing first clears STARTED and releases any previous wake-lock hold. The new settings are
     * then saved, and STARTED is set again only once the new service is created.
     */
    public void startRemoteDeviceService(String productKey, String deviceName, String deviceSecret, boolean remoteDevice) {
        closeRemoteDeviceService();
        setWebSocketConfig(productKey, deviceName, deviceSecret, remoteDevice);
        startWebSocketService();
    }

    /**
     * A new listener is told the current open state at once, on the caller's thread; later changes
     * reach it posted on the main handler.
     */
    public void addDeviceOpenedListener(Consumer<Boolean> listener) {
        deviceOpenedListeners.addListener(listener);
        listener.accept(device != null && device.isOpened());
    }

    public void removeDeviceOpenedListener(Consumer<Boolean> listener) {
        deviceOpenedListeners.removeListener(listener);
    }

    ListenersWithImplementation<Boolean> deviceOpenedListeners = new ListenersWithImplementation<>();
    IDeviceOpenedListener deviceOpenedListener = deviceOpenedListeners::accept;
    /**
     * The chained assignment stores one object in both fields. The later declaration of
     * gatewayStatusListeners has no initializer, so it does not reset the field. MqttManager's
     * status updates therefore reach every registered listener on the main thread.
     */
    Consumer<MqttHandler.Status> gatewayStatusListener = gatewayStatusListeners = new ListenersWithImplementation<>();

    ListenersWithImplementation<MqttHandler.Status> gatewayStatusListeners;

    public void addGatewayStatusListener(Consumer<MqttHandler.Status> listener) {
        gatewayStatusListeners.addListener(listener);
        listener.accept(MqttManager.getMqttStatus());
    }

    public void removeGatewayStatusListener(Consumer<MqttHandler.Status> listener) {
        gatewayStatusListeners.removeListener(listener);
    }

    /**
     * Plain list, notified directly on whatever thread calls notifyStatus; duplicates are refused
     * by addRemoteListener.
     */
    List<WebSocketClientService.IRemoteDeviceListener> listeners = new ArrayList<>();

    WebSocketClientService.IRemoteDeviceListener remoteDeviceListener = (status, message) -> notifyStatus(status, message);

    void addRemoteListener(WebSocketClientService.IRemoteDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    void removeRemoteListener(WebSocketClientService.IRemoteDeviceListener listener) {
        listeners.remove(listener);
    }

    private void notifyStatus(WebSocketClientService.IRemoteDeviceListener.Status status, String message) {
        // A reset request in remote-device mode rebuilds the local serial device instead of being
        // passed to listeners.
        if (status == WebSocketClientService.IRemoteDeviceListener.Status.ResetDevice && isRemoteDevice()) {
            resetDevice();
        } else {
            for (WebSocketClientService.IRemoteDeviceListener listener : listeners) {
                listener.onStatus(status, message);
            }
        }
    }

    public void sendRemoteFile(String path, String content) {
        if (webSocketClientService != null) {
            webSocketClientService.sendFile(path, content);
        }
    }

    public void confirmDialog(int resId, Runnable onPositive) {
        confirmDialog(resId, onPositive, () -> {
        });
    }

    /**
     * Posted to the main thread because MaterialDialog must be built there. It needs a resumed
     * activity from getActiveActivity.
     */
    public void confirmDialog(int msgId, Runnable onPositive, Runnable onNegative) {
        handler.post(() -> {
            new MaterialDialog.Builder(getActiveActivity())
                    .title(R.string.confirm_title)
                    .content(msgId)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .onPositive((dialog, which) -> onPositive.run())
                    .onNegative((dialog, which) -> onNegative.run())
                    .show();
        });
    }

    private MaterialDialog waitForDialog;

    /**
     * Keeps only the latest dialog; stopWaiting dismisses that one.
     */
    public void startWaiting(int resId) {
        waitForDialog = new MaterialDialog.Builder(getActiveActivity())
                .content(resId)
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

    private void notifySavedFile(Uri uri) {
        String name = FileHelper.getUriName(this, uri);
        new MaterialDialog.Builder(getActiveActivity())
                .title(R.string.notice_title)
                .content(R.string.saved_as, name)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Files ending .gsc or .zwj are saved, then offered for opening in SceneModeActivity; .nms
     * files are saved, then their names are applied on confirmation. Declining shows where the
     * file was saved, and other names are ignored.
     */
    private void processRemoteTextContent(FileHelper.TextContent textContent) {
        String fileName = textContent.getName();
        if (fileName.endsWith(".gsc") || fileName.endsWith(".zwj")) {
            Uri uri = FileHelper.writeJson(this, fileName, textContent.getContent());
            confirmDialog(R.string.confirm_open_scene, () -> {
                Intent intent = new Intent(this, SceneModeActivity.class);
                intent.setData(uri);
                getActiveActivity().startActivity(intent);
            }, () -> notifySavedFile(uri));
        } else if (fileName.endsWith(".nms")) {
            Uri uri = FileHelper.writeJson(this, fileName, textContent.getContent());
            confirmDialog(R.string.confirm_apply_names, () -> {
                LampManager.namesFromJsonString(textContent.getContent());
                getActiveActivity().startActivity(new Intent(this, NameManagerActivity.class));
            }, () -> notifySavedFile(uri));
        }
    }

    WebSocketClientService webSocketClientService;
    Consumer<FileHelper.TextContent> textContentConsumer = content -> processRemoteTextContent(content);

    void startWebSocketService() {
        if (webSocketConfig.isValid()) {
            // The callback runs once the service is available, so STARTED is persisted only on a
            // real start. In remote-device mode, buffers from the server are written to the local
            // serial device. Otherwise, they are parsed into commands and handled like local ones.
            WebSocketClientService.createService(this, service -> {
                webSocketClientService = service;
                saveWebSocketServiceStatus(true);
                if (webSocketConfig.isRemoteDevice()) {
                    service.register(webSocketConfig.getUrl(), webSocketConfig.getDeviceSecret());
                    service.setCommandBufferListener(buffer -> commandFactory.sendData(buffer));
                } else {
                    service.connect(webSocketConfig.getUrl(), webSocketConfig.getDeviceName(), webSocketConfig.getDeviceSecret());
                    service.setCommandBufferListener(buffer -> commandListener.onCommand(commandFactory.create(buffer)));
                }
                service.setRemoteDeviceListener(remoteDeviceListener);
                service.setTextFileListener(textContentConsumer);
                // One acquire per successful start, matched by the release in
                // closeRemoteDeviceService.
                wakeLock.acquire();
            });
            Log.i("WebSocket", "Service created");
        } else {
            // An invalid config still reports Idle through remoteDeviceListener, so UI listeners
            // leave any connecting state.
            Toast.makeText(getActiveActivity(), R.string.invalid_parameter, Toast.LENGTH_LONG).show();
            if (remoteDeviceListener != null) {
                remoteDeviceListener.onStatus(WebSocketClientService.IRemoteDeviceListener.Status.Idle, "invalid parameter");
            }
        }
    }

    private void saveWebSocketServiceStatus(boolean started) {
        SharedPreferences preferences = getSharedPreferences("WebSocket", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (started) {
            editor.putBoolean(STARTED, true);
        } else {
            // Removing the key and storing false load the same way, since loadWebSocketConfig
            // defaults to false.
            editor.remove(STARTED);
        }
        editor.apply();
    }

    public WebSocketClientService.IRemoteDeviceListener.Status connectWebSocketService(WebSocketClientService.IRemoteDeviceListener listener) {
        addRemoteListener(listener);
        // Registers the listener and returns the current status, Idle when no service exists, so
        // the caller can show state at once.
        return webSocketClientService != null ? webSocketClientService.getStatus() : WebSocketClientService.IRemoteDeviceListener.Status.Idle;
    }

    public void disconnectWebSocketService(WebSocketClientService.IRemoteDeviceListener listener) {
        removeRemoteListener(listener);
    }

    public void closeRemoteDeviceService() {
        closeRemoteDeviceService(true);
    }

    /**
     * With wsStopped false, STARTED survives; the upgrade path uses this so the relay restarts
     * after the reboot. Nothing happens when no service exists, which keeps the wake-lock release
     * paired with an acquire.
     */
    public void closeRemoteDeviceService(boolean wsStopped) {
        if (webSocketClientService != null) {
            webSocketClientService.disconnect();
            webSocketClientService.setCommandBufferListener(null);
            webSocketClientService.setRemoteDeviceListener(null);
            webSocketClientService.setTextFileListener(null);
            webSocketClientService = null;
            if (wsStopped) {
                saveWebSocketServiceStatus(false);
            }
            wakeLock.release();
            notifyStatus(WebSocketClientService.IRemoteDeviceListener.Status.Idle, "");
        }
    }

    public boolean isRemoteDevice() {
        return webSocketClientService != null && webSocketConfig.isRemoteDevice();
    }

    public void resetDevice() {
        // A connected client asks the server side to reset. In remote-device mode, or when no
        // connected service exists, the local serial device is released and recreated.
        if (webSocketClientService != null && !webSocketConfig.isRemoteDevice() && webSocketClientService.isConnected()) {
            webSocketClientService.resetDevice();
        } else {
            device.release();
            initDevice();
        }
    }

    private void onBuffer(boolean received, byte[] buffer) {
        Log.i(received ? "Received" : "Writing", CRC.getBufferText(buffer));
        // The direction sent depends on the mode. In remote-device mode, received bytes go up to
        // the server (true == true). In client mode, only written bytes go (false == false), so
        // the server sees one side of the traffic.
        if (webSocketClientService != null && received == getWebSocketConfig().isRemoteDevice()) {
            webSocketClientService.sendData(buffer);
        }
    }

    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LampManager.processCommandQueue();
            // Every 50 ms on the main looper; each run drains LampManager's command queue and
            // schedules the next.
            handler.postDelayed(this, 50);
        }
    };

    Consumer<FileHelper.TextContent> mqttConfigHandler = content -> processMqttConfig(content);

    private void processMqttConfig(FileHelper.TextContent input) {
        if (!MqttManager.importMqttConfigFromString(input.getContent())) {
            Log.e(TAG, "Invalid mqtt config");
        }
    }

    Consumer<FileHelper.TextContent> wifiConfigHandler = content -> processWifiConfig(content);

    private void processWifiConfig(FileHelper.TextContent input) {
        WifiAdmin wifiAdmin = WifiAdmin.getInstance(this);
        WifiConfig wifiConfig = FileHelper.readJsonObjectFromString(WifiConfig.class, input.getContent());
        if (wifiConfig != null) {
            // A config that fails to parse, giving null, is ignored without logging.
            wifiAdmin.addNetwork(wifiAdmin.createWifiInfo(wifiConfig.getSsid(), wifiConfig.getPassword(), 3, "wifi"));
        }
    }

    /**
     * Paths of the certificate copies from the current USB stick; usbMounted clears all four
     * before a new stick's files are processed.
     */
    private String p12CertFile;
    private String clientKeyFile;
    private String clientCertFile;
    private String caCertFile;

    /**
     * Unknown names return before the check; each known file records its path and re-runs
     * checkMqttCertFile.
     */
    private void processMqttCertFile(File file) {
        switch (file.getName()) {
            case "ca.crt":
                caCertFile = file.getAbsolutePath();
                break;
            case "client.p12":
                p12CertFile = file.getAbsolutePath();
                break;
            case "client.crt":
                clientCertFile = file.getAbsolutePath();
                break;
            case "client.key":
                clientKeyFile = file.getAbsolutePath();
                break;
            default:
                return;
        }
        checkMqttCertFile();
    }

    /**
     * A CA certificate is required. A PKCS#12 file takes precedence over the pair of PEM
     * certificate and key. Files may arrive in any order: with only ca.crt and client.crt seen,
     * nothing is set until client.key arrives.
     */
    private void checkMqttCertFile() {
        if (caCertFile == null) {
            return;
        }
        if (p12CertFile != null) {
            MqttManager.setMqttCertFiles(new String[]{caCertFile, p12CertFile});
        } else {
            if (clientCertFile != null && clientKeyFile != null) {
                MqttManager.setMqttCertFiles(new String[]{caCertFile, clientCertFile, clientKeyFile});
            }
        }
    }

    Consumer<FileHelper.NamedInput> apkUpdateHandler = input -> processApkUpdate(input);

    private void processApkUpdate(FileHelper.NamedInput input) {
        // A null input is how a failed download arrives from checkAndUpgrade.
        if (input == null) {
            Log.e("Upgrade", "Failed to download package");
            return;
        }
        // Only logs; the check that actually prevents a second install is savedVersion below.
        if (upgraded) {
            Log.i("USB", "Already upgraded");
        }

        String packageName = input.getName();
        // For "lampapp-1.2.3-release.apk", start is 8 and the next dash is at 13, giving version
        // "1.2.3".
        int start = packageName.indexOf('-') + 1;
        String version = packageName.substring(start, packageName.indexOf('-', start));
        if (savedVersion != null || version.equals("1.1.199")) {
            return;
        }
        Log.i("USB", "Upgrading " + packageName);
        FileHelper.processNamedInputStream(this, input, file -> {
            if (file != null) {
                // The downloaded or USB package must be signed with the installed app's
                // certificates before anything is installed.
                if (!isSignedAsInstalledApp(file)) {
                    Log.e("Upgrade", "Package signature does not match " + packageName);
                    return;
                }
                savedVersion = version;
                // After a successful root install, MainActivity is scheduled 11 seconds ahead and
                // a reboot 10 seconds ahead. The device is released, the relay is closed with
                // STARTED kept, and MQTT is stopped. If the install fails, savedVersion is cleared
                // so a later file can retry.
                if (SuperUserRunner.install(file.getPath())) {
                    AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    Intent i = new Intent(this, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
                    am.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + 11000, pendingIntent);
                    customExceptionHandler.rebooting();
                    upgraded = true;
                    uploadLog("Upgraded");
                    handler.postDelayed(SuperUserRunner::reboot, 10_000L);
                    device.release();
                    closeRemoteDeviceService(false);
                    MqttManager.stopMqtt();
                } else {
                    savedVersion = null;
                }
            } else {
                Log.e("Upgrade", "Failed to download package");
            }
        });
    }

    /**
     * Requires a readable archive with at least one signature and the same package name. The
     * signatures are then compared as sets with the installed app's, so order does not matter but
     * every certificate must match.
     */
    private boolean isSignedAsInstalledApp(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void checkUpgrade(Context context) {
        getApp(context).checkUpgrade();
    }

    /**
     * Interactive path: asks before downloading and installs through UpgradeHelper.
     * checkAndUpgrade instead downloads silently and goes through processApkUpdate with its
     * signature check.
     */
    public void checkUpgrade() {
        UpgradeHelper.checkForUpgrade(this, upgradeInfo -> handler.post(() -> {
            if (UpgradeHelper.checkPackage(LightControlApplication.this, upgradeInfo)) {
                confirmDialog(R.string.confirm_upgrade, () -> {
                    startWaiting(R.string.waiting_for_download);
                    UpgradeHelper.downloadPackage(LightControlApplication.this, upgradeInfo, file -> {
                        stopWaiting();
                        if (file != null) {
                            UpgradeHelper.upgradeApk(LightControlApplication.this, file);
                        }
                    });
                });
            } else {
                Toast.makeText(getActiveActivity(), R.string.no_new_version, Toast.LENGTH_LONG).show();
            }
        }));
    }

    public static void checkAndUpgrade(Context context) {
        getApp(context).checkAndUpgrade();
    }

    public void checkAndUpgrade() {
        UpgradeHelper.checkForUpgrade(this, upgradeInfo -> NetworkHelper.downloadFile(LightControlApplication.this, UpgradeHelper.getPackageUrl(upgradeInfo), input -> processApkUpdate(input)));
    }

    private void findAndReplaceSystemPrivilegedApk(String packageName) {
        long size = getSystemFileSize("/system/priv-app/" + packageName + "/" + packageName + ".apk");
        if (size > 0L) {
            replaceSystemPrivilegedApk(packageName, packageName + "." + size + ".apk");
        }
    }

    /**
     * Runs "ls -l" as root and takes the fifth whitespace-separated column of the first matching
     * line. For "-rw-r--r-- 1 root root 5120 x y", that gives 5120. It returns -1 if nothing
     * matched or the number would not parse.
     */
    private long getSystemFileSize(String path) {
        Pattern pattern = Pattern.compile("^.+\\s+\\d+\\s+\\w+\\s+\\w+\\s+(\\d+)\\s+.+$");
        String[] result = new String[]{""};
        ((SuperUserRunner) () -> new String[]{"ls -l " + path})
                .executeWithResultProcessor(output -> {
                    Matcher matcher = pattern.matcher(output);
                    if (matcher.matches()) {
                        result[0] = matcher.group(1);
                        return false;
                    }
                    return true;
                });
        if (!result[0].isEmpty()) {
            try {
                return Long.parseLong(result[0]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return -1L;
    }

    private void replaceSystemPrivilegedApk(String packageName, String assetName) {
        FileHelper.processAsset(this, assetName, FileHelper.createInputFromFileProcessor(this,
                file -> {
                    if (file != null) {
                        // If any line of mount output mentions "/system", it is remounted by name;
                        // otherwise the remount targets "/". The old APK is kept as .apk.old, the
                        // asset is copied in with mode 644, and /system is remounted read-only.
                        String[] mountPoint = new String[]{""};
                        ((SuperUserRunner) () -> new String[]{"mount"})
                                .executeWithResultProcessor(output -> {
                                    if (output.contains("/system")) {
                                        mountPoint[0] = "system";
                                        return false;
                                    }
                                    return true;
                                });
                        ((SuperUserRunner) () -> new String[]{
                                "mount -o rw,remount /" + mountPoint[0],
                                "mv /system/priv-app/" + packageName + "/" + packageName + ".apk /system/priv-app/" + packageName + "/" + packageName + ".apk.old",
                                "cp " + file.getAbsolutePath() + " /system/priv-app/" + packageName + "/" + packageName + ".apk",
                                "chmod 644 /system/priv-app/" + packageName + "/" + packageName + ".apk",
                                "mount -o ro,remount /system"})
                                .execute();
                        // Success is judged by the new file's size matching the asset's, using the
                        // same ls-based lookup.
                        if (getSystemFileSize("/system/priv-app/" + packageName + "/" + packageName + ".apk") == file.length()) {
                            notifyReboot();
                        } else {
                            Toast.makeText(this, R.string.patch_failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Log.e("No Asset", assetName);
                    }
                }));
    }

    private void notifyReboot() {
        // With a visible activity, the user sees a 10-second countdown before the reboot; without
        // one, a toast appears and the reboot is posted for 10 seconds later.
        if (getActiveActivity() != null) {
            CountDownRunnable.showCountDownDialog(getActiveActivity(), 10, R.string.reboot_notice, R.string.reboot_count_down, SuperUserRunner::reboot);
        } else {
            Toast.makeText(this, R.string.reboot_notice, Toast.LENGTH_LONG).show();
            handler.postDelayed(SuperUserRunner::reboot, 10_000L);
        }
    }

    /**
     * Grants the three permissions through root "pm grant", so no runtime permission prompt is
     * shown.
     */
    private void grantPermissions() {
        ApplicationInfo applicationInfo = getApplicationInfo();
        ((SuperUserRunner) () -> new String[]{
                "pm grant " + applicationInfo.packageName + " " + Manifest.permission.ACCESS_FINE_LOCATION,
                "pm grant " + applicationInfo.packageName + " " + Manifest.permission.WRITE_EXTERNAL_STORAGE,
                "pm grant " + applicationInfo.packageName + " " + Manifest.permission.READ_EXTERNAL_STORAGE,
        }).execute();
    }

    /**
     * Main-looper handler shared by every poll, listener dispatch and dialog post in this class.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * When started, it uploads a "Timer" debug entry every minute.
     */
    Runnable runnableDebug = new Runnable() {
        @Override
        public void run() {
            uploadLog("Timer");

            handler.postDelayed(this, 60_000L);
        }
    };

    // Re-arms a restart alarm two minutes ahead every minute
    Runnable runnableRefresh = new Runnable() {
        @Override
        public void run() {
            // Creating the intent with FLAG_CANCEL_CURRENT cancels the previous matching
            // PendingIntent, and the cancel call clears its alarm, so at most one restart alarm is
            // pending. While this runs every 60 seconds, the 120-second trigger is never reached.
            // If the process or main looper stalls for two minutes, MainActivity is launched.
            pendingIntent = PendingIntent.getActivity(LightControlApplication.this, 0, new Intent(LightControlApplication.this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(pendingIntent);
            Intent alarmIntent = new Intent(LightControlApplication.this, MainActivity.class);
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingIntent = PendingIntent.getActivity(LightControlApplication.this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            long triggerTs = SystemClock.elapsedRealtime() + 120_000L;
            // On API 23 and above, the exact alarm is allowed to fire in Doze idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, triggerTs, pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerTs, pendingIntent);
            }
            Log.i("Alarm", "Refresh");
            handler.postDelayed(this, 60_000L);
        }
    };

    /**
     * accept may be called from any thread; delivery is posted to the main handler, so listeners
     * always run there.
     */
    class ListenersWithImplementation<T> extends Listeners<T> implements Consumer<T> {

        @Override
        public void accept(T value) {
            handler.post(() -> {
                ListenersWithImplementation.this.notifyListeners(value);
            });
        }
    }

    /**
     * Keeps listeners in insertion order without duplicates, decided by equals. The list is not
     * synchronised, so it is used from the main thread.
     */
    static class Listeners<T> {
        List<Consumer<T>> listeners = new ArrayList<>();

        public void addListener(Consumer<T> listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        public void removeListener(Consumer<T> listener) {
            listeners.remove(listener);
        }

        public void notifyListeners(T value) {
            for (Consumer<T> listener : listeners) {
                listener.accept(value);
            }
        }
    }

    /**
     * Keys are regular expressions over bare file names; each maps to the handlers run for files
     * that match it.
     */
    Map<String, List<Consumer<FileHelper.NamedInput>>> usbFileListenerMap = new HashMap<>();

    private List<Consumer<FileHelper.NamedInput>> findUSBFileListener(String pattern) {
        List<Consumer<FileHelper.NamedInput>> listeners;
        if (usbFileListenerMap.containsKey(pattern)) {
            listeners = usbFileListenerMap.get(pattern);
        } else {
            listeners = new ArrayList<>();
            usbFileListenerMap.put(pattern, listeners);
        }
        return listeners;
    }

    /**
     * Wraps the text handler in a new stream consumer on each call, so calling it twice with the
     * same handler registers two wrappers.
     */
    public void addUSBTextFileListener(String pattern, Consumer<FileHelper.TextContent> listener) {
        addUSBFileListener(pattern, FileHelper.createInputFromTextReader(this, listener));
    }

    public void addUSBFileListener(String pattern, Consumer<FileHelper.NamedInput> listener) {
        List<Consumer<FileHelper.NamedInput>> listeners = findUSBFileListener(pattern);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A name is tested against every pattern, so a file matching several patterns runs all their
     * handlers. HashMap iteration leaves the order between patterns unspecified.
     */
    public void processUSBFileListeners(String fileName, Consumer<Consumer<FileHelper.NamedInput>> processor) {
        for (Map.Entry<String, List<Consumer<FileHelper.NamedInput>>> entry : usbFileListenerMap.entrySet()) {
            if (fileName.matches(entry.getKey())) {
                Log.i("USB", "Processing " + fileName);
                for (Consumer<FileHelper.NamedInput> listener : entry.getValue()) {
                    processor.accept(listener);
                }
            }
        }
    }

    public void usbMounted(String path) {
        // Clearing the certificate paths means one stick must supply a complete certificate set;
        // paths from a previous stick are never mixed in.
        caCertFile = p12CertFile = clientCertFile = clientKeyFile = null;
        File dir = new File(path);
        String[] files = dir.list();
        // File.list returns null when the path is not a directory or cannot be read.
        if (files == null) {
            return;
        }
        for (String fileName : files) {
            processUSBFileListeners(fileName, listener -> {
                FileHelper.NamedInput namedInput = new FileHelper.NamedInput();
                namedInput.setName(fileName);
                // Each handler gets its own freshly opened stream, closed by try-with-resources
                // when accept returns, so handlers must read it before returning. A failure is
                // logged and uploaded, and processing continues with the next handler.
                try (InputStream stream = new FileInputStream(new File(dir, fileName).getPath())) {
                    namedInput.setStream(stream);
                    listener.accept(namedInput);
                } catch (Exception e) {
                    e.printStackTrace();
                    uploadLog(e);
                }
            });
        }
    }
}
