/*
 * Connects the device to an MQTT broker and routes messages both ways between the broker and the
 * app's command processors. Incoming JSON is parsed on the main thread into RemotePacket objects,
 * handed to CommandProcessorFactory and then to registered listeners. Outgoing reports come in as
 * LampReportPacket objects or as JSON from the "LampCommand" service consumer; both get a topic
 * and method from the configuration before publishing. One static MqttConfigProvider holds the
 * connection settings and is persisted in SharedPreferences. Status changes drive reconnects every
 * 5 s, capped reboots, and teardown. initMqttManager must run before anything that reads
 * preferences or getContext.
 */
package com.telroto.lightcontrol.mqtt;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.network.CommandProcessorFactory;
import com.telroto.lightcontrol.network.LampProperty;
import com.telroto.lightcontrol.network.LampReportPacket;
import com.telroto.lightcontrol.network.RemotePacket;
import com.telroto.lightcontrol.network.ReportPacket;
import com.telroto.lightcontrol.network.ReportParameter;
import com.telroto.lightcontrol.service.LampService;
import com.telroto.lightcontrol.service.ServiceFactory;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.SuperUserRunner;
import com.telroto.lightcontrol.utils.UpgradeHelper;
import com.telroto.lightcontrol.view.IGetContext;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class MqttManager {
    public static final int RECONNECT_INTERVAL = 5000;
    public static final String GATEWAY_ACTION = "gateway";
    public static final String MQTT_MANAGER = "MqttManager";
    public static final String TAG = "Mqtt";

    /**
     * Listeners run in insertion order, on the main thread, after the command has been processed.
     * Adding the same listener twice makes it run twice, and a remove drops only one occurrence.
     */
    static List<Consumer<RemotePacket>> PacketListeners = new ArrayList<>();

    public static void addPacketListener(Consumer<RemotePacket> listener) {
        PacketListeners.add(listener);
    }

    public static void removePacketListener(Consumer<RemotePacket> listener) {
        PacketListeners.remove(listener);
    }

    static void notifyPacketListeners(RemotePacket packet) {
        for (Consumer<RemotePacket> listener : PacketListeners) {
            listener.accept(packet);
        }
    }

    /**
     * The service callback checks the configuration again because it may have changed before the
     * service was ready. initMqttClient does nothing if a client already exists, so repeated
     * starts never create a second client.
     */
    private static void startMqttService(Context context) {
        LampService.createService(context, GATEWAY_ACTION, service -> {
            if(isValidMqttConfig()) {
                initMqttClient();
            }
        });
    }

    private static IGetContext getContext;

    /**
     * The order matters: getContext and preferences must be set before loadMqttConfig reads the
     * stored settings and before checkNtpServer uses them. The processors are registered before
     * any connection can deliver a packet.
     */
    public static void initMqttManager(Context context) {
        CommandProcessorFactory.setGetContext(getContext = () -> context);
        preferences = context.getSharedPreferences(MQTT_MANAGER, Context.MODE_PRIVATE);
        loadMqttConfig();
        checkNtpServer();

        CommandProcessorFactory.registerCommandProcessors();
        CommandProcessorFactory.registerPublishCommand();

        if (isValidMqttConfig() && mqttConfigProvider.isAutoStart()) {
            startMqttService(context);
        }
    }

    /**
     * Only a non-empty ntpServer triggers the shell "settings put global ntp_server" command. The
     * process is started but not waited on, and an IOException is only printed.
     */
    protected static void checkNtpServer() {
        if(!(mqttConfigProvider.ntpServer == null || mqttConfigProvider.ntpServer.isEmpty())) {
            try {
                Runtime.getRuntime().exec(new String[] {"settings", "put", "global", "ntp_server", mqttConfigProvider.ntpServer});
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The topic is looked up from the original method before setMethod overwrites it on the same
     * packet; swapping these two steps would select the topic by the already mapped name. Any
     * exception during serialization or publishing, including a null mqttHandler, is logged and
     * dropped.
     */
    public static void publishMessage(LampReportPacket packet) {
        String method = packet.getMethod();
        String topic = mqttConfigProvider.getPubTopic(method);

        packet.setMethod(mqttConfigProvider.getPubMethod(method));

        Gson gson = getPublishGson();

        try {
            String payload = gson.toJson(packet);
            Log.d(TAG, payload);
            mqttHandler.publish(topic, payload);
        }catch (Exception e) {
            Log.e(TAG, "Error publishing packet '" + method + "'");
        }
    }

    /**
     * A new Gson is built on every publish. excludeFieldsWithModifiers replaces Gson's default
     * exclusion of static and transient fields, so static and protected fields are skipped but
     * transient fields are serialized. LampProperty values go through an adapter that is given the
     * context and the current device name.
     */
    private static Gson getPublishGson() {
        return new GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.STATIC | Modifier.PROTECTED)
                .registerTypeAdapter(
                        LampProperty.class,
                        new LampProperty.LampPropertyTypeAdapter(
                                getContext.getContext(),
                                mqttConfigProvider.getDeviceName()))
                .create();
    }

    /**
     * The key holds how many reboots have been triggered since the last successful connection.
     */
    public static final String REBOOT_COUNT = "RebootCount";
    static MqttHandler mqttHandler;
    static SharedPreferences preferences;
    static Consumer<MqttHandler.Status> statusListener;
    /**
     * A single shared instance is mutated in place by loading, importing and setters, so the
     * reference returned by getMqttConfigProvider always reflects the current settings.
     */
    static MqttConfigProvider mqttConfigProvider = new MqttConfigProvider();
    private static final Consumer<String> publishMessage = MqttManager::publishMessage;
    /**
     * Incoming messages, reconnect timers and the delayed reboot all run on the main looper, so
     * they are serialized with each other.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void setStatusListener(Consumer<MqttHandler.Status> statusListener) {
        MqttManager.statusListener = statusListener;
    }

    public static MqttHandler.Status getMqttStatus() {
        if(mqttHandler == null) return MqttHandler.Status.Disconnected;
        return mqttHandler.getStatus();
    }

    /**
     * Non-null while a reconnect is pending; onStatus uses it as the guard that collapses repeated
     * Reconnecting events into one scheduled retry.
     */
    static Runnable runnableReconnect;

    static void initMqttClient() {
        if(mqttHandler != null) return;

        // The broker callback only posts work to the main looper. Payloads without an action are
        // ignored. Every Exception and Error is caught, so a bad message never stops later ones;
        // only an IllegalArgumentException is printed and uploaded.
        mqttHandler = MqttHandler.createMqttHandler(getContext.getContext(), mqttConfigProvider, (topic, payload) -> handler.post(() -> {
                    try {
                        RemotePacket packet = new Gson().fromJson(payload, RemotePacket.class);
                        if (packet.getAction() != null) {
                            packet.setReceived(new Date());
                            CommandProcessorFactory.processCommand(packet);
                            notifyPacketListeners(packet);
                        }
                    } catch (Exception | Error e) {
                        Log.e(TAG, "Error processing payload '" + payload + "'");
                        if(e instanceof IllegalArgumentException) {
                            e.printStackTrace();
                            CustomExceptionHandler.uploadLog(e);
                        }
                    }
                }));

        // The listener is attached after creation, so the current status is applied right away to
        // catch a state reached during createMqttHandler.
        mqttHandler.setStatusListener(MqttManager::onStatus);
        onStatus(mqttHandler.getStatus());

        // The static publishMessage field resolves to the String overload, which handles the JSON
        // published under "LampCommand". It is registered once, so a reconnect does not repeat reports.
        if (reportProxy == null)
            reportProxy = ServiceFactory.createInstance(getContext.getContext()).registerJsonServiceConsumer("LampCommand", publishMessage);
    }

    static ServiceFactory.IServiceProxy reportProxy;

    /**
     * Like the packet overload, it reads the topic before remapping the method, and it adds the
     * current device_name to the parameter value before re-serializing. Parsing and the
     * device_name step sit outside the try, so their exceptions reach the caller; only
     * serialization and publishing are logged.
     */
    private static void publishMessage(String payload) {
        ReportPacket<ReportParameter> reportPacket = new Gson().fromJson(payload, new TypeToken<ReportPacket<ReportParameter>>(){}.getType());
        String method = reportPacket.getMethod();
        String topic = mqttConfigProvider.getPubTopic(method);

        reportPacket.setMethod(mqttConfigProvider.getPubMethod(method));
        reportPacket.getParams().getValue().addProperty("device_name", mqttConfigProvider.getDeviceName());

        try {
            payload = new Gson().toJson(reportPacket);
            Log.d(TAG, payload);
            mqttHandler.publish(topic, payload);
        }catch (Exception e) {
            Log.e(TAG, "Error publishing packet '" + method + "'");
        }
    }

    /**
     * Clearing the field is what lets initMqttClient build a fresh client on the next start.
     */
    static void closeMqttClient(){
        if(mqttHandler != null) {
            mqttHandler.close();
            mqttHandler = null;
        }
    }

    /**
     * Unauthorized is treated as Reconnecting, with the timestamp cleared so the next attempt gets
     * a new one; listeners see Reconnecting, not Unauthorized. Rebooting returns early, so the
     * status listener never hears of it.
     */
    private static void onStatus(MqttHandler.Status status) {
        if(status == MqttHandler.Status.Unauthorized) {
            status = MqttHandler.Status.Reconnecting;
            mqttConfigProvider.resetTimeStamp();
        }
        switch(status) {
            case Reconnecting:
                // The check runs on the main looper. Several Reconnecting events within the 5000
                // ms window schedule only one restart, because runnableReconnect stays set until
                // the restart runs.
                handler.post(()-> {
                    if(runnableReconnect == null) {
                        closeMqttClient();
                        runnableReconnect = () -> {
                            startMqttService(getContext.getContext());
                            runnableReconnect = null;
                        };
                        handler.postDelayed(runnableReconnect, RECONNECT_INTERVAL);
                    }
                });
                break;
            case Connected:
                // A successful connection clears the reboot counter, so the reboot limit applies
                // only to failures in a row.
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove(REBOOT_COUNT);
                editor.apply();
                break;
            case Rebooting:
                // At most three reboots happen without a connection in between: stored counts 0, 1
                // and 2 become 1, 2 and 3, and each schedules a reboot 10 s later. At 3 nothing is
                // scheduled until a Connected status removes the key.
                int rebootCount = preferences.getInt(REBOOT_COUNT, 0);
                if (rebootCount < 3) {
                    editor = preferences.edit();
                    editor.putInt(REBOOT_COUNT, rebootCount+1);
                    editor.apply();

                    Log.e(TAG, REBOOT_COUNT + "=" + (rebootCount+1));

                    CustomExceptionHandler.uploadLog("Reboot");
                    handler.postDelayed(SuperUserRunner::reboot, 10000);
                }
                return;
            case Disconnected:
                // Cancelling the pending retry first keeps a stopped client from being restarted 5
                // s later.
                if(runnableReconnect != null) {
                    handler.removeCallbacks(runnableReconnect);
                    runnableReconnect = null;
                }
                closeMqttClient();
                break;
        }

        if(statusListener != null) statusListener.accept(status);
    }

    /**
     * Stopping goes through onStatus, so the pending reconnect is cancelled, the client is closed
     * and the status listener is told Disconnected.
     */
    public static void stopMqtt() {
        onStatus(MqttHandler.Status.Disconnected);
    }

    public static IMqttConfigProvider getMqttConfigProvider() {
        return mqttConfigProvider;
    }

    /**
     * The parsed object is a MqttConfigProvider, which is why importMqttConfigFromString can cast
     * it back.
     */
    public static IMqttConfigProvider getMqttConfigProviderFromString(String json) {
        return FileHelper.readJsonObjectFromString(MqttConfigProvider.class, json);
    }
    private static MqttConfigProvider getMqttConfigProviderFromUri(Uri uri) {
        return FileHelper.readUriJsonObject(MqttConfigProvider.class, getContext.getContext(), uri);
    }

    /**
     * The settings are copied into the shared instance only when the parsed provider is valid;
     * certFiles are not copied, so existing certificate files remain. setConfig forces autoStart
     * to true and resets the timestamp. The new settings are then saved, the NTP server is applied
     * and the connection is restarted.
     */
    private static void importMqttConfig(MqttConfigProvider provider) {
        if (provider.isValid()) {
            mqttConfigProvider.domain = provider.domain;
            mqttConfigProvider.port = provider.port;
            mqttConfigProvider.ssl = provider.ssl;
            mqttConfigProvider.userName = provider.userName;
            mqttConfigProvider.password = provider.password;
            mqttConfigProvider.setConfig(provider.productKey,provider.deviceName,provider.deviceSecret, true);
            mqttConfigProvider.ntpServer = provider.ntpServer;
            saveMqttConfig();
            checkNtpServer();
            startMqtt();
        }
    }

    /**
     * The result reports the active configuration, not the parsed one: an invalid import leaves
     * the previous settings in place and returns whether those are valid. Parse failures and a
     * null result are caught and give false.
     */
    public static boolean importMqttConfigFromString(String json) {
        try {
            MqttConfigProvider provider = (MqttConfigProvider)getMqttConfigProviderFromString(json);
            importMqttConfig(provider);
            return isValidMqttConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean importMqttConfigFromUri(Uri uri) {
        try {
            MqttConfigProvider provider = getMqttConfigProviderFromUri(uri);
            importMqttConfig(provider);
            return isValidMqttConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean isValidMqttConfig() {
        return mqttConfigProvider.isValid();
    }
    public static boolean isAutoStart() {
        return mqttConfigProvider.isAutoStart();
    }

    /**
     * The defaults mirror what saveMqttConfig removes: empty strings for key, name and secret,
     * null or 0 for the server fields, and true for autoStart. The stored certificate set has no
     * order, so it is sorted through a TreeSet to give a stable array order.
     */
    public static void loadMqttConfig() {
        mqttConfigProvider.setProductKey(preferences.getString("productKey", ""));
        mqttConfigProvider.setDeviceName(preferences.getString("deviceName", ""));
        mqttConfigProvider.setDeviceSecret(preferences.getString("deviceSecret", ""));
        mqttConfigProvider.setDomain(preferences.getString("domain", null));
        mqttConfigProvider.setPort(preferences.getInt("port", 0));
        mqttConfigProvider.setSsl(preferences.getBoolean("ssl", false));
        mqttConfigProvider.setUserName(preferences.getString("userName", null));
        mqttConfigProvider.setPassword(preferences.getString("password", null));
        mqttConfigProvider.setAutoStart(preferences.getBoolean("autoStart", true));
        Set<String> certFilesSet = preferences.getStringSet("certFiles", null);
        if(certFilesSet == null)
            mqttConfigProvider.setCertFiles(null);
        else {
            TreeSet<String> certFilesTree = new TreeSet<>(certFilesSet);
            mqttConfigProvider.setCertFiles(certFilesTree.toArray(new String[0]));
        }
        mqttConfigProvider.setNtpServer(preferences.getString("ntp", null));
    }

    /**
     * The files are saved at once, but the connection restarts only if the configuration is valid.
     */
    public static void setMqttCertFiles(String[] certFiles) {
        mqttConfigProvider.setCertFiles(certFiles);

        saveMqttConfig();
        startMqtt();
    }

    /**
     * A non-empty secret clears the server and credential fields so that the getters fall back to
     * the interface defaults. ssl and certFiles are left unchanged. Nothing is restarted here.
     */
    public static void setMqttConfig(String productKey, String deviceName, String deviceSecret, boolean autoStart) {

        mqttConfigProvider.setConfig(productKey, deviceName, deviceSecret, autoStart);

        if(!(deviceSecret == null || deviceSecret.isEmpty())) {
            mqttConfigProvider.setDomain(null);
            mqttConfigProvider.setPort(0);
            mqttConfigProvider.setUserName(null);
            mqttConfigProvider.setPassword(null);
        }

        saveMqttConfig();
    }

    public static void setMqttConfigAndStart(String productKey, String deviceName, String deviceSecret, boolean autoStart) {

        setMqttConfig(productKey, deviceName, deviceSecret, autoStart);

        startMqtt();
    }

    /**
     * With an invalid configuration nothing happens and any running connection stays up. Otherwise
     * the old client is always torn down first and a fresh timestamp is used for the new session.
     */
    public static void startMqtt() {
        if(isValidMqttConfig()) {
            stopMqtt();
            mqttConfigProvider.resetTimeStamp();
            startMqttService(getContext.getContext());
        }
    }

    /**
     * Empty, zero or false values are removed instead of stored, so loadMqttConfig's defaults
     * apply on the next load.
     */
    public static void saveMqttConfig() {
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("productKey", mqttConfigProvider.getProductKey());
        editor.putString("deviceName", mqttConfigProvider.getDeviceName());
        editor.putString("deviceSecret", mqttConfigProvider.getDeviceSecret());

        if(mqttConfigProvider.domain != null && !mqttConfigProvider.domain.isEmpty())
            editor.putString("domain", mqttConfigProvider.domain);
        else editor.remove("domain");

        if(mqttConfigProvider.userName != null && !mqttConfigProvider.userName.isEmpty())
            editor.putString("userName", mqttConfigProvider.userName);
        else editor.remove("userName");

        if(mqttConfigProvider.password != null && !mqttConfigProvider.password.isEmpty())
            editor.putString("password", mqttConfigProvider.password);
        else editor.remove("password");

        if(mqttConfigProvider.port > 0)
            editor.putInt("port", mqttConfigProvider.port);
        else editor.remove("port");

        if(mqttConfigProvider.ssl)
            editor.putBoolean("ssl", true);
        else editor.remove("ssl");

        // Only arrays with two or more entries are stored; a single-file array is removed, so
        // after a reload certFiles is null. Order is not kept in the set and comes back sorted.
        if(mqttConfigProvider.certFiles == null || mqttConfigProvider.certFiles.length < 2)
            editor.remove("certFiles");
        else
            editor.putStringSet("certFiles", new HashSet<>(Arrays.asList(mqttConfigProvider.certFiles)));

        // only the non-default value is stored
        if(!mqttConfigProvider.autoStart)
            editor.putBoolean("autoStart", false);
        else editor.remove("autoStart");
        // SharedPreferences treats putString with null as a removal, so an unset NTP server leaves
        // no key.
        editor.putString("ntp", mqttConfigProvider.ntpServer);

        editor.apply();
    }

    /**
     * Unlike live messages, the payload is processed only if it contains the literal "action" key
     * text. Listeners are not notified, and every failure is swallowed.
     */
    public static void testMqttPayload(String payload) {
        if(payload.contains("\"action\"")) {
            try {
                RemotePacket packet = new Gson().fromJson(payload, RemotePacket.class);
                packet.setReceived(new Date());
                CommandProcessorFactory.processCommand(packet);
            } catch (Exception | Error e) {
                // Do nothing
            }
        }
    }

    /**
     * The SerializedName values are the JSON keys that the import methods read. certFiles has no
     * such name and uses its field name.
     */
    static class MqttConfigProvider implements IMqttConfigProvider {
        @Expose(deserialize = false, serialize = false)
        String timeStamp;
        @SerializedName("ProductKey")
        String productKey;
        @SerializedName("DeviceName")
        String deviceName;
        @SerializedName("DeviceSecret")
        String deviceSecret;
        @SerializedName("TargetServerUri")
        String domain;
        @SerializedName("UserName")
        String userName;
        @SerializedName("UserPassword")
        String password;
        @SerializedName("Port")
        int port;
        @SerializedName("SSL")
        boolean ssl;
        @SerializedName("AutoStart")
        boolean autoStart = true;
        @SerializedName("NtpServer")
        String ntpServer;
        String[] certFiles;

        public void setConfig(String productKey, String deviceName, String deviceSecret, boolean autoStart) {
            this.productKey = productKey;
            this.deviceName = deviceName;
            this.deviceSecret = deviceSecret;
            this.autoStart = autoStart;
            resetTimeStamp();
        }
        @Override
        public String getProductKey() { return productKey; }
        public void setProductKey(String productKey) { this.productKey = productKey; }
        @Override
        public String getDeviceName() { return deviceName; }
        public void setDeviceName(String deviceName) { this.deviceName = deviceName; }
        @Override
        public String getDeviceSecret() { return deviceSecret; }

        /**
         * The timestamp is created on first use and reused until resetTimeStamp, so every call
         * within one connection attempt sees the same value.
         */
        @Override
        public String getTimeStamp() {
            if(timeStamp == null) timeStamp = String.valueOf(System.currentTimeMillis());
            return timeStamp;
        }

        @Override
        public String getAppVersion() {
            return UpgradeHelper.getVersionName(getContext.getContext());
        }

        public void resetTimeStamp() {
            timeStamp = null;
        }
        @Override
        public String getDomain() { return domain == null || domain.isEmpty() ? IMqttConfigProvider.super.getDomain() : domain; }
        public void setDeviceSecret(String  deviceSecret) {
            this.deviceSecret = deviceSecret;
        }
        public void setDomain(String domain) {
            this.domain = domain;
        }
        @Override
            public int getPort() { return port <= 0 ? IMqttConfigProvider.super.getPort() : port; }
        public void setPort(int port) {
            this.port = port;
        }
        public boolean isAutoStart() { return autoStart;}
        public void setAutoStart(boolean autoStart) { this.autoStart = autoStart;}
        @Override
        public boolean isSSL() {
            return ssl;
        }
        public void setSsl(boolean ssl) {
            this.ssl = ssl;
        }
        @Override
        public String getUserName() { return userName == null || userName.isEmpty() ? IMqttConfigProvider.super.getUserName() : userName; }

        /**
         * Product key and device name are required, plus either a device secret or both a user
         * name and a password. For example, key "k", name "n", empty secret and only a user name
         * is invalid; adding a password makes it valid.
         */
        @Override
        public boolean isValid() {
            return (getProductKey() != null && !getProductKey().isEmpty()) &&
                    ((getDeviceName() != null && !getDeviceName().isEmpty()) &&
                            ((getDeviceSecret() != null && !getDeviceSecret().isEmpty()) || ((userName != null && !userName.isEmpty()) && (password != null && !password.isEmpty()))));
        }
        /**
         * The raw fields are checked, not the getters, so the interface default credentials do not
         * count here.
         */
        public boolean isEMQ() {
            return userName != null && !userName.isEmpty() && password != null && !password.isEmpty();
        }
        /**
         * setMqttConfig clears the domain whenever a secret is set, so this combination comes only
         * from loaded or imported settings.
         */
        public boolean isPrivateCloud() { return !(deviceSecret == null || deviceSecret.isEmpty()) && !(domain == null || domain.isEmpty()); }

        public void setUserName(String userName) {
            this.userName = userName;
        }


        @Override
        public String getPassword() { return password == null || password.isEmpty() ? IMqttConfigProvider.super.getPassword() : password; }
        public void setPassword(String password) {
            this.password = password;
        }

        @Override
        public String[] getCertFiles() {
            return certFiles;
        }
        public void setCertFiles(String[] certFiles) {this.certFiles = certFiles;}

        public String getNtpServer() { return ntpServer;}
        public void setNtpServer(String ntpServer) {
            this.ntpServer = ntpServer;
        }
    }
}
