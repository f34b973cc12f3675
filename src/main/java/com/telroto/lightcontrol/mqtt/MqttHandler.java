/*
 * Keeps a device linked to an MQTT broker through a Paho MqttAsyncClient built from the config
 * provider's server and client id. It reports link state to one status listener and passes
 * incoming payloads to the message listener. The constructor installs the client callback and
 * starts connect. A successful connect enables offline buffering, subscribes and publishes a
 * retained hello message. Failures map to Unauthorized, Rebooting, Reconnecting or Disconnected.
 * reconnect() only sets a status and starts no retry itself. close() sets closing, so every path
 * out of disconnect() ends in doClose(), which releases the client and sets it to null.
 */
package com.telroto.lightcontrol.mqtt;

import android.content.Context;
import android.util.Log;

import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.SuperUserRunner;

import java.util.Date;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;

public class MqttHandler {

    /**
     * Rebooting is set only when connect failures have lasted beyond REBOOT_INTERVAL and
     * SuperUserRunner reports su access.
     */
    public enum Status {
        Disconnected, Connecting, Connected, Reconnecting, Unauthorized, Rebooting
    }

    /**
     * Set only by close(). It makes each outcome of disconnect() finish with doClose().
     */
    private boolean closing;
    /**
     * True from the start of connect() until disconnect(). On a lost link or failed connect it
     * chooses between Reconnecting and Disconnected.
     */
    boolean reconnect = false;
    Status status = Status.Disconnected;
    private final Context context;
    IMqttConfigProvider configProvider;
    MqttAsyncClient client;
    Consumer<Status> statusListener;
    /**
     * Lets a synchronous connect exception be uploaded once, until the next successful connect
     * clears it.
     */
    boolean uploadError = false;
    /**
     * Counts publishes in flight. publish() raises it after the client accepts the message, and
     * either callback lowers it. Each change is made under the lock on this instance.
     */
    private volatile int publishedTokens = 0;
    /**
     * Warning threshold. It is multiplied by 10 each time it is exceeded (10, 100, 1000), so
     * repeated warnings become rarer.
     */
    private int toManyPublishTokens = 10;
    /**
     * Text of the last uploaded connect failure. It is static, so the memory is shared by all
     * instances and an identical repeated failure is not uploaded again.
     */
    static String oldLog;
    /**
     * Epoch milliseconds at which the current outage began. It is null while connected, and a
     * successful connect clears it.
     */
    static Long lostTime;
    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    static final int REBOOT_INTERVAL = 10 * 60 * 1000;

    public Status getStatus() {
        return status;
    }

    public void setStatusListener(Consumer<Status> statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * The listener runs synchronously on the caller's thread, which is often a Paho callback
     * thread.
     */
    private void setStatus(Status status) {
        this.status = status;
        if (statusListener != null) {
            statusListener.accept(status);
        }
    }

    private MqttHandler(Context context, IMqttConfigProvider configProvider, IMessageListener messageListener) {
        this.configProvider = configProvider;
        this.context = context;
        String targetServer = configProvider.getTargetServer();
        Log.i("targetServer", targetServer);
        try {
            // Null persistence means Paho keeps no in-flight state on disk.
            client = new MqttAsyncClient(targetServer, configProvider.getFullClientId(), null);
            client.setCallback(new MqttCallback() {

                @Override
                public void connectionLost(Throwable cause) {
                    if (cause != null) {
                        cause.printStackTrace();
                        CustomExceptionHandler.uploadLog("Connection lost:", cause);
                    }
                    // Only updates the status. Whoever listens for Reconnecting must start a new
                    // connect.
                    reconnect();
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {

                    // echo requests back on the matching response topic
                    if (topic.contains("/request/")) {
                        // Example: "dev/request/ping" becomes "dev/response/ping", and the same
                        // message object is republished. Every occurrence of "/request/" is
                        // replaced.
                        String newTopic = topic.replace("/request/", "/response/");
                        client.publish(newTopic, message);
                    }

                    // Decodes the payload with the platform default charset.
                    String content = new String(message.getPayload());
                    Log.i("MQTT", topic + ":" + content);
                    if (messageListener != null) {
                        messageListener.messageArrived(topic, content);
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            connect();
        } catch (MqttException e) {
            e.printStackTrace();
            CustomExceptionHandler.uploadLog("Create mqtt client failed:", e);
        }
    }

    public boolean isConnected() {
        // Checks the tracked status against the client's real state. A mismatch is logged and
        // uploaded, but the client's answer is what gets returned.
        if (client.isConnected() != (status == Status.Connected)) {
            Log.e("MQTT", "Invalid status " + status);
            CustomExceptionHandler.uploadLog("Invalid status");
        }
        return client.isConnected();
    }

    private void reconnect() {
        if (reconnect) {
            setStatus(Status.Reconnecting);
        } else {
            setStatus(Status.Disconnected);
        }
    }

    private void connect() {
        // Set only when empty, so the first attempt of an outage anchors the ten-minute clock.
        if(lostTime == null) {
            lostTime = (new Date()).getTime();
        }

        if (isConnected()) {
            Log.e("MqttHandler", "Already connected");
            return;
        }

        try {
            // Set before connecting, so failures during this attempt report Reconnecting rather
            // than Disconnected.
            reconnect = true;
            setStatus(Status.Connecting);
            MqttConnectOptions connectOptions = configProvider.getConnectOptions();

            client.connect(connectOptions, null, new IMqttActionListener() {

                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    cleanUpToken(asyncActionToken);
                    setStatus(Status.Connected);
                    // While disconnected, up to 100 publishes are held in memory. Because
                    // deleteOldest is false, publishes beyond that are refused rather than
                    // replacing older ones.
                    DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                    disconnectedBufferOptions.setBufferEnabled(true);
                    disconnectedBufferOptions.setBufferSize(100);
                    disconnectedBufferOptions.setPersistBuffer(false);
                    disconnectedBufferOptions.setDeleteOldestMessages(false);
                    client.setBufferOpts(disconnectedBufferOptions);
                    subscribe();
                    String msg = "Hello, I am from a embedded device! " + configProvider.getClientId();
                    try {
                        // QoS 1 and retained, so later subscribers to the pub topic see this hello
                        // until it is replaced.
                        client.publish(configProvider.getPubTopic(), msg.getBytes(), 1, true);
                    } catch (MqttException e) {
                        Log.e("MqttHandler", "Error publishing online message: "+e.getMessage());
                    }
                    // Resets failure tracking so that the next outage is reported and timed
                    // afresh.
                    uploadError = false;
                    CustomExceptionHandler.uploadLog("Mqtt connected");
                    oldLog = null;
                    lostTime = null;
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    cleanUpToken(asyncActionToken);
                    if (exception != null) {
                        exception.printStackTrace();
                        String newLog = exception.toString();
                        // Example: two consecutive timeouts with equal toString() produce one
                        // upload. A different exception in between causes the next timeout to be
                        // uploaded again.
                        if (!newLog.equals(oldLog)) {
                            oldLog = newLog;
                            CustomExceptionHandler.uploadLog("Connection failure:", exception);
                        }
                    }

                    // Authorization failures stop at Unauthorized and do not touch the outage
                    // clock.
                    if (exception instanceof MqttSecurityException) {
                        setStatus(Status.Unauthorized);
                    } else {
                        // Example: lostTime is t. A failure at t+601000 ms on a device with su
                        // sets Rebooting, then reconnect() immediately reports Reconnecting, so
                        // the listener receives both in turn.
                        if(lostTime == null) {
                            lostTime = (new Date()).getTime();
                        }
                        else if(((new Date()).getTime() - lostTime) > REBOOT_INTERVAL && SuperUserRunner.canSU())
                            setStatus(Status.Rebooting);
                        reconnect();
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            // Only the first synchronous connect exception is uploaded until a connect succeeds.
            if (!uploadError) {
                uploadError = true;
                CustomExceptionHandler.uploadLog(e);
            }
            // Set whatever the value of reconnect.
            setStatus(Status.Reconnecting);
        }
    }

    /**
     * Subscribes to the sub topic at QoS 0. It does nothing unless the client is already
     * connected, which is why it is called from connect's onSuccess.
     */
    protected void subscribe() {
        if (!isConnected()) {
            Log.e("MqttHandler", "Not connected");
            return;
        }
        try {
            client.subscribe(configProvider.getSubTopic(), 0, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    cleanUpToken(asyncActionToken);
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    cleanUpToken(asyncActionToken);
                    if (exception != null) {
                        exception.printStackTrace();
                        CustomExceptionHandler.uploadLog(exception);
                    }
                }
            });
        } catch (MqttException e) {
            e.printStackTrace();
            CustomExceptionHandler.uploadLog(e);
        }
    }

    public static MqttHandler createMqttHandler(Context context, IMqttConfigProvider configProvider, IMessageListener messageListener) {
        return new MqttHandler(context, configProvider, messageListener);
    }

    public void disconnect() {
        // Cleared first, so a connectionLost raised during the disconnect reports Disconnected.
        reconnect = false;
        // Each branch, including failure and exception, ends in doClose when closing is set.
        if (client.isConnected()) {
            try {
                client.disconnect(null, new IMqttActionListener() {
                    @Override
                    public void onSuccess(IMqttToken asyncActionToken) {
                        cleanUpToken(asyncActionToken);
                        if (closing) {
                            doClose();
                        }
                    }

                    @Override
                    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                        cleanUpToken(asyncActionToken);
                        if (closing) {
                            doClose();
                        }
                    }
                });
            } catch (MqttException e) {
                e.printStackTrace();
                if (closing) {
                    doClose();
                }
            }
        } else {
            if (closing) {
                doClose();
            }
        }
    }

    private void doClose() {
        // Detaching the callback stops late connectionLost or messageArrived calls. After this
        // method the client is null and must not be used.
        client.setCallback(null);
        try {
            client.close();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        client = null;
    }

    /**
     * Drops the listener and context references from a finished token.
     */
    private void cleanUpToken(IMqttToken asyncActionToken) {
        asyncActionToken.setActionCallback(null);
        asyncActionToken.setUserContext(null);
    }

    public void close() {
        closing = true;
        disconnect();
    }

    public void publish(String topic, String payload) {
        if (!isConnected()) {
            return;
        }
        // With the threshold at 10, the 12th outstanding publish warns and raises the threshold to
        // 100. The message is still sent.
        if (publishedTokens > toManyPublishTokens) {
            Log.e("MqttHandler", "To many publish tokens " + toManyPublishTokens);
            CustomExceptionHandler.uploadLog("Too Many Publish " + toManyPublishTokens);
            toManyPublishTokens *= 10;
        }
        try {
            MqttMessage message = new MqttMessage();
            message.setPayload(payload.getBytes());
            // QoS 0: delivery is not confirmed by the broker and failures are only counted down.
            message.setQos(0);

            client.publish(topic, message, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    cleanUpToken(asyncActionToken);
                    synchronized (MqttHandler.this) {
                        publishedTokens--;
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // fail silently
                    cleanUpToken(asyncActionToken);
                    synchronized (MqttHandler.this) {
                        publishedTokens--;
                    }
                }
            });

            // Reached only if the client accepted the publish. A thrown MqttException skips the
            // increment.
            synchronized (this) {
                publishedTokens++;
            }
        } catch (MqttException e) {
            Log.e("MqttHandler", "Error Publishing: " + e.getMessage());
        }
    }
}
