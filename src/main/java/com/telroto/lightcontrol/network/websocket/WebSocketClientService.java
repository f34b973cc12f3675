/*
 * Android service that holds one OkHttp WebSocket to a relay URL and pairs a device role with a
 * user role through a nonce challenge, then relays command buffers and text files as JSON packets.
 * Incoming text is parsed by PacketFactory, filtered by peer, and sent to two maps of listeners
 * keyed by action: action listeners get the whole packet, data listeners get only its payload, and
 * onCreate wires the protocol handlers into these maps. The socket, the connected and disconnected
 * flags, peerId, nonce and status are shared between OkHttp callbacks and a main-looper Handler
 * that runs the ping, timeout and reconnect timers. Clients obtain the instance through
 * createService, then call register or connect; registerDataPacketType tells PacketFactory the
 * payload class of each data action.
 */
package com.telroto.lightcontrol.network.websocket;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.telroto.lightcontrol.command.ICommandBufferAvailableListener;
import com.telroto.lightcontrol.command.ICommandBufferProvider;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.utils.CRC;
import com.telroto.lightcontrol.utils.CustomExceptionHandler;
import com.telroto.lightcontrol.utils.FileHelper;
import com.telroto.lightcontrol.utils.NetworkHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketClientService extends Service implements ICommandBufferProvider {

    public interface IRemoteDeviceListener {
        /**
         * notifyRemoteDeviceListener stores only the connection states in status; Failed,
         * Received, Sending and ResetDevice are reported to the listener but leave status
         * unchanged.
         */
        enum Status {Idle, Connecting, Registered, Authorizing, Connected, Disconnected, Failed, Received, Sending, ResetDevice}

        void onStatus(Status status, String info);
    }

    public static final String CONNECT_ACTION = "connect";
    public static final String CONNECTED_ACTION = "connected";
    public static final String CHALLENGE_ACTION = "challenge";
    public static final String AUTH_ACTION = "auth";
    public static final String DATA_ACTION = "data";
    public static final String DISCONNECTED_ACTION = "disconnected";
    public static final String FAILED_ACTION = "failed";
    public static final String DISCONNECT_ACTION = "disconnect";
    public static final String REGISTER_ACTION = "register";
    public static final String UNAUTHORIZED_ACTION = "unauthorized";
    public static final String RESET_ACTION = "reset";
    public static final String PING_ACTION = "ping";
    public static final String PONG_ACTION = "pong";
    public static final String FILE_ACTION = "file";
    /**
     * url, deviceId, deviceSecret and role are kept so that doConnect can rebuild the same session
     * on reconnect.
     */
    String url;
    String deviceId;
    String deviceSecret;
    /**
     * Client id taken from the last accepted packet that carried one; replies addressed with
     * sendPacketToClient go to it.
     */
    String peerId;

    /**
     * Challenge nonce: the device generates it in processConnect and the user stores the received
     * one in processChallenge, and both sides feed it to signature.
     */
    String nonce;

    IRemoteDeviceListener.Status status = IRemoteDeviceListener.Status.Idle;


    IRemoteDeviceListener remoteDeviceListener;

    public void setRemoteDeviceListener(IRemoteDeviceListener remoteDeviceListener) {
        this.remoteDeviceListener = remoteDeviceListener;
    }

    public IRemoteDeviceListener.Status getStatus() {
        return status;
    }

    /**
     * Runs on whatever thread calls it, so the listener can be invoked from OkHttp callback
     * threads as well as from the main looper.
     */
    void notifyRemoteDeviceListener(IRemoteDeviceListener.Status status
            , String info) {
        // Only connection states are kept; transient events are just forwarded
        switch (status) {
            case Connected:
            case Authorizing:
            case Registered:
            case Connecting:
            case Idle:
            case Disconnected:
                this.status = status;
                break;
            case Received:
        }
        if (remoteDeviceListener != null)
            remoteDeviceListener.onStatus(status, info);
    }

    public String getUrl() {
        return url;
    }

    public String getDeviceId_2() {
        return deviceId;
    }

    public boolean isConnected() {
        return connected;
    }

    Role role;

    boolean connecting;
    boolean connected;

    /**
     * Every timer is posted here, so the ping, timeout and reconnect runnables run on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while no session is wanted; it blocks reconnect scheduling and is cleared only by
     * saveAndConnect.
     */
    boolean disconnected = true;
    /**
     * Reconnects only if a session is still wanted and the previous socket reference was cleared
     * by onFailure or onClosing.
     */
    Runnable reconnectRunnable = () -> {
        if (!disconnected && this.webSocket == null) {
            doConnect();
        }
    };

    /**
     * Cancels the ping cycle of the dead socket and retries after 2000 ms unless disconnect has
     * ended the session.
     */
    void reconnect() {
        handler.removeCallbacks(runnablePingTimeout);
        handler.removeCallbacks(runnablePing);

        if (!disconnected) {
            handler.postDelayed(reconnectRunnable, 2 * 1000);
        }
    }


    enum Role {Device, User}

    /**
     * Seconds used for the OkHttp read, write and connect timeouts; onTimeout also reuses it as
     * close code 3000.
     */
    public static final int TIMEOUT = 3;

    /**
     * 60000 ms between application-level pings, separate from OkHttp's own 10-second protocol
     * pings.
     */
    private static final long PING_INTERVAL = 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        // Pong is registered as a plain ActionPacket and handled by an action listener, while the
        // other actions go to data listeners whose payload classes come from
        // registerDataPacketType.
        PacketFactory.registerPacketClass(PONG_ACTION, ActionPacket.class);
        addActionPacketListener(PONG_ACTION, processPong);
        addDataPacketListener(CONNECT_ACTION, processConnect);
        addDataPacketListener(CHALLENGE_ACTION, processChallenge);
        addDataPacketListener(AUTH_ACTION, processAuth);
        addDataPacketListener(CONNECTED_ACTION, processConnected);
        addDataPacketListener(DISCONNECTED_ACTION, processDisconnected);
        addDataPacketListener(DATA_ACTION, processData);
        addDataPacketListener(FAILED_ACTION, processFailed);
        addDataPacketListener(RESET_ACTION, processReset);
        addDataPacketListener(FILE_ACTION, processFile);
        addDataPacketListener(UNAUTHORIZED_ACTION, processUnauthorized);
    }

    /**
     * One listener instance serves every socket doConnect creates, so each callback uses
     * isStaleSocket to ignore events from a socket that has already been replaced.
     */
    final WebSocketListener webSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            handler.removeCallbacks(reconnectRunnable);
            Log.i("WebSocket", "Connected");
            // A device announces its id to the relay and starts pinging at once; a user asks to
            // reach deviceId and waits for the challenge.
            if (role == Role.Device) {
                sendPacket(REGISTER_ACTION, deviceId);
                schedulePing();
                notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Registered, deviceId);
            } else {
                sendPacket(CONNECT_ACTION, deviceId);
                notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Authorizing, deviceId);
            }
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            Log.i("WebSocket", "Failure", t);
            CustomExceptionHandler.uploadLog(t);
            if (isStaleSocket(webSocket))
                return;
            WebSocketClientService.this.webSocket = null;
            connected = false;
            notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Idle, t.getMessage());
            reconnect();
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            Log.i("WebSocket", "Closing");
            // Answering with 1000 completes the close handshake; clearing the field here lets
            // reconnectRunnable proceed once onClosed calls reconnect.
            webSocket.close(1000, null);
            if (!isStaleSocket(webSocket))
                WebSocketClientService.this.webSocket = null;

        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            Log.i("WebSocket", "Closed");
            // After onClosing cleared the field, current is null and isStaleSocket returns false,
            // so onClosed still runs for this socket.
            if (isStaleSocket(webSocket))
                return;
            connected = false;
            notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Idle, reason);

            reconnect();

        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            super.onMessage(webSocket, text);
            Log.i("WebSocketReceive", text);
            try {
                ActionPacket actionPacket = PacketFactory.parsePacket(text);
                if (actionPacket != null) {
                    if (actionPacket.clientId != null) {
                        // Once a device is paired, packets from any other client are dropped
                        // except connect, which lets a new user take over because processConnect
                        // resets connected and peerId.
                        if (role == Role.Device && connected
                                && !actionPacket.clientId.equals(peerId)
                                && !CONNECT_ACTION.equals(actionPacket.getAction())) {
                            Log.i("WebSocket", "Ignored packet from " + actionPacket.clientId);
                            return;
                        }
                        // Any accepted packet that carries a client id updates peerId, in both
                        // roles.
                        peerId = actionPacket.clientId;
                    }
                    // Exceptions thrown by a listener are logged and uploaded so that one failing
                    // handler does not break the socket callback.
                    try {
                        notifyActionPacket(actionPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                        CustomExceptionHandler.uploadLog(e);
                    }
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            super.onMessage(webSocket, bytes);
        }
    };

    /**
     * Sends a ping and arms a timeout of 120001 ms; a pong calls schedulePing, which cancels that
     * timeout, so only two minutes without a pong closes the socket.
     */
    Runnable runnablePing = () -> {
        sendPacket(PING_ACTION, null);
        handler.postDelayed(this.runnablePingTimeout, 2 * 60 * 1000 + 1);
    };

    /**
     * Closes with code 3000; the resulting onClosing and onClosed callbacks clear the socket and
     * schedule a reconnect.
     */
    private void onTimeout() {
        if (webSocket != null)
            webSocket.close(TIMEOUT * 1000, "Timeout");
    }

    /**
     * True only when a different socket has replaced the given one; a null current socket counts
     * as not stale, so late callbacks of a closed socket are still handled.
     */
    private boolean isStaleSocket(WebSocket socket) {
        WebSocket current = this.webSocket;
        return current != null && current != socket;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    ServiceBinder serviceBinder = new ServiceBinder();
    private WebSocket webSocket;

    class ServiceBinder extends Binder {
        /**
         * Returns the running instance itself, which createService hands to its caller.
         */
        WebSocketClientService getService() {
            return WebSocketClientService.this;
        }
    }


    /**
     * Device role: the id comes from NetworkHelper.getUniqueId, and the device waits on the relay
     * for users to connect.
     */
    public void register(String url, String deviceSecret) {
        saveAndConnect(url, NetworkHelper.getUniqueId(this), deviceSecret,
                Role.Device);
    }

    /**
     * User role: deviceId names the device to reach, and deviceSecret must match the device's for
     * processAuth to succeed.
     */
    public void connect(String url, String deviceId, String deviceSecret) {
        saveAndConnect(url, deviceId, deviceSecret, Role.User);
    }

    /**
     * disconnect sets disconnected to true, so the flag has to be cleared afterwards or the new
     * session would never reconnect.
     */
    private void saveAndConnect(String url, String deviceId,
                                String deviceSecret, Role role) {
        if (webSocket != null)
            disconnect();

        disconnected = false;
        this.url = url;
        this.deviceId = deviceId;
        this.deviceSecret = deviceSecret;
        this.role = role;
        doConnect();
    }

    /**
     * Each call builds a new client and replaces the webSocket reference, which makes any earlier
     * socket stale for the listener callbacks.
     */
    public void doConnect() {
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Connecting, "");
        OkHttpClient bootstrap = new okhttp3.OkHttpClient.Builder()
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .pingInterval(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(url).build();

        webSocket = bootstrap.newWebSocket(request, webSocketListener);
    }

    /**
     * Text is dropped without error while there is no socket.
     */
    public void sendMessage(String text) {
        Log.i("WebSocketSend", text);
        if (webSocket != null)
            webSocket.send(text);
    }

    public <T> void sendJson(T packet) {
        sendMessage(new Gson().toJson(packet));
    }

    public <T> void sendPacket(String action, T data) {
        sendJson(PacketFactory.createActionPacket(action, data));
    }

    /**
     * Same as sendPacket, but the packet carries the client id of its addressee.
     */
    public <T> void sendPacketToClient(String action, String cliendId, T data) {
        sendJson(PacketFactory.createActionPacket(action, cliendId, data));
    }

    /**
     * Only sent once paired; CRC.getBufferText turns the bytes into text, which the receiving
     * processData turns back with CRC.getBytes.
     */
    public void sendData(byte[] buffer) {
        if (connected) {
            String data = CRC.getBufferText(buffer);
            sendPacket(DATA_ACTION, data);
            notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Sending,
                    data);
        }
    }

    /**
     * Timers are cancelled first, and disconnected is set so that the closed socket's onClosed or
     * onFailure does not schedule a reconnect.
     */
    public void disconnect() {
        handler.removeCallbacks(reconnectRunnable);
        handler.removeCallbacks(runnablePingTimeout);
        handler.removeCallbacks(runnablePing);
        close();
        disconnected = true;
    }

    /**
     * Leaves disconnected unchanged, so if the closed socket's onClosed or onFailure then fires,
     * reconnect still schedules a new connection.
     */
    public void close() {
        if (webSocket != null) {
            webSocket.close(1000, "disconnect");
            webSocket = null;
        }
        connected = false;
    }


    ICommandBufferAvailableListener commandBufferListener;

    /**
     * Keyed by action name; each list is called in insertion order and may hold the same listener
     * more than once.
     */
    Map<String, List<Consumer<ActionPacket>>> actionPacketListeners = new HashMap();
    Map<String, List<Consumer<Object>>> dataPacketListeners = new HashMap();


    @Override
    public void setCommandBufferListener(ICommandBufferAvailableListener listener) {
        commandBufferListener = listener;
    }


    /**
     * Creates the list for an action on first use; adding a listener twice makes it run twice.
     */
    public void addActionPacketListener(String action, Consumer<ActionPacket> listener) {
        List<Consumer<ActionPacket>> listeners;
        if (actionPacketListeners.containsKey(action)) {
            listeners = actionPacketListeners.get(action);
        } else {
            listeners = new ArrayList<>();
            actionPacketListeners.put(action, listeners);
        }
        listeners.add(listener);
    }

    public void removeActionPacketListener(String action, Consumer<ActionPacket> listener) {
        if (actionPacketListeners.containsKey(action))
            actionPacketListeners.get(action).remove(listener);
    }

    /**
     * When any action-listener list exists for an action, even an empty one, data listeners are
     * skipped; data listeners run only for DataPacket instances and get the payload without a type
     * check.
     */
    void notifyActionPacket(ActionPacket actionPacket) {
        String action = actionPacket.getAction();
        if (actionPacketListeners.containsKey(action)) {
            for (Consumer<ActionPacket> listener : actionPacketListeners.get(action)) {
                listener.accept(actionPacket);
            }
        } else if (dataPacketListeners.containsKey(action) && actionPacket instanceof DataPacket) {
            for (Consumer<Object> listener : dataPacketListeners.get(action)) {
                listener.accept(((DataPacket<?>) actionPacket).data);
            }
        }
    }

    /**
     * The raw list lets a Consumer of any payload type be stored; the registered payload class
     * must match T or the listener fails when invoked.
     */
    public <T> void addDataPacketListener(String action, Consumer<T> listener) {
        List listeners;
        if (dataPacketListeners.containsKey(action)) {
            listeners = dataPacketListeners.get(action);
        } else {
            listeners = new ArrayList<>();
            dataPacketListeners.put(action, listeners);
        }
        listeners.add(listener);
    }

    public <T> void removeDataPacketListener(String action, Consumer<T> listener) {
        if (dataPacketListeners.containsKey(action))
            dataPacketListeners.get(action).remove(listener);
    }

    /**
     * startService keeps the service running apart from the binding, and bindService delivers the
     * instance to acceptor once the connection is made.
     */
    public static void createService(Context context, Consumer<WebSocketClientService> acceptor) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.telroto.lightcontrol.network.websocket.WebSocketClientService");
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                WebSocketClientService webSocketClientService = ((WebSocketClientService.ServiceBinder) service).getService();
                acceptor.accept(webSocketClientService);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Static mapping from each data action to the payload class PacketFactory parses into; file
     * payloads become FileHelper.TextContent and all the others are strings.
     */
    public static void registerDataPacketType() {
        PacketFactory.registerDataPacketClass(DATA_ACTION, String.class);
        PacketFactory.registerDataPacketClass(CONNECT_ACTION, String.class);
        PacketFactory.registerDataPacketClass(CHALLENGE_ACTION, String.class);
        PacketFactory.registerDataPacketClass(AUTH_ACTION, String.class);
        PacketFactory.registerDataPacketClass(CONNECTED_ACTION, String.class);
        PacketFactory.registerDataPacketClass(DISCONNECT_ACTION, String.class);
        PacketFactory.registerDataPacketClass(DISCONNECTED_ACTION, String.class);
        PacketFactory.registerDataPacketClass(FAILED_ACTION, String.class);
        PacketFactory.registerDataPacketClass(RESET_ACTION, String.class);
        PacketFactory.registerDataPacketClass(FILE_ACTION, FileHelper.TextContent.class);
        PacketFactory.registerDataPacketClass(UNAUTHORIZED_ACTION, String.class);

    }

    /**
     * Returns the existing entry for clientId or creates one with a fresh nonce, so repeated calls
     * for the same id share one ClientStatus.
     */
    private ClientStatus createClient(String clientId) {
        if (clientStatusMap.containsKey(clientId))
            return (clientStatusMap.get(clientId));
        else {
            ClientStatus clientStatus = new ClientStatus(clientId);
            clientStatusMap.put(clientId, clientStatus);
            return clientStatus;
        }
    }

    Map<String, ClientStatus> clientStatusMap = new HashMap<>();

    /**
     * Per-client record whose nonce is generated when it is created and can be renewed with
     * createNonce.
     */
    static class ClientStatus {
        void createNonce() {
            this.nonce = UUID.randomUUID().toString();
        }

        final String clientId;

        ClientStatus(String clientId) {
            this.clientId = clientId;
            createNonce();
        }

        String nonce;
        boolean connected;
    }

    @Data
    static class Auth {
        String deviceId;
        String deviceSecret;
        String nonce;
    }

    /**
     * Device side of pairing: drops any previous pairing, records the requesting client and sends
     * it a fresh random nonce as the challenge.
     */
    void processConnect(String clientId) {
        connected = false;
        peerId = clientId;
        nonce = UUID.randomUUID().toString();
        sendPacketToClient(CHALLENGE_ACTION, peerId, nonce);
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Authorizing, peerId);
    }

    /**
     * User side: stores the device's nonce and answers with a signature built from it, its own
     * deviceId and its secret.
     */
    void processChallenge(String nonce) {
        this.nonce = nonce;
        sendPacket(AUTH_ACTION, signature());
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Authorizing, deviceId);
    }

    /**
     * MD5 over deviceId, secret and nonce joined by '&', in the platform default charset and
     * rendered through CRC.getBufferText; for example, id "d1", secret "s" and nonce "n" hash the
     * bytes of "d1&s&n", so both sides agree only if id and secret match.
     */
    String signature() {
        try {
            return CRC.getBufferText(MessageDigest.getInstance("md5").digest((deviceId + '&' + deviceSecret + '&' + nonce).getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getPeerId() {
        return peerId;
    }

    /**
     * The device recomputes the signature with its own id, secret and the nonce it issued; a match
     * pairs it and confirms to the peer, while a mismatch sends unauthorized and leaves connected
     * false.
     */
    void processAuth(String sig) {
        if (sig.equals(signature())) {
            connected = true;
            sendPacketToClient(CONNECTED_ACTION, peerId, peerId);
            notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Connected, peerId);
        } else {
            sendPacketToClient(UNAUTHORIZED_ACTION, peerId, peerId);
        }
    }

    /**
     * User side: the device accepted the signature, so the user starts sending data and begins the
     * ping cycle.
     */
    void processConnected(String dumy) {
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Connected, deviceId);
        connected = true;
        schedulePing();
    }

    /**
     * A user closes its socket when the peer goes away; a device keeps its registration open for
     * the next connect.
     */
    void processDisconnected(String clientId) {
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Disconnected, clientId);
        connected = false;
        if (role == Role.User) {
            close();
        }
    }

    /**
     * Ends the session through disconnect, so no reconnect follows.
     */
    void processFailed(String clientId) {
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Failed, clientId);
        disconnect();
    }


    /**
     * Data that arrives before pairing completes is ignored.
     */
    void processData(String data) {
        if (!connected)
            return;
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Received, data);
        byte[] bytes = CRC.getBytes(data);
        if (commandBufferListener != null) {
            commandBufferListener.onCommandBuffer(bytes);
        }
    }

    /**
     * Only a device reports a reset request; for a user the packet is dropped.
     */
    private void processReset(String clientId) {
        if (role == Role.Device) {
            notifyRemoteDeviceListener(IRemoteDeviceListener.Status.ResetDevice, clientId);
        }
    }

    public void resetDevice() {
        sendPacket(RESET_ACTION, "device");
    }

    /**
     * Method references are held in fields so that the same instances could be handed to the
     * remove methods.
     */
    private final Consumer<String> processConnect = this::processConnect;
    private final Consumer<String> processChallenge = this::processChallenge;
    private final Consumer<String> processAuth = this::processAuth;
    private final Consumer<String> processConnected = this::processConnected;
    private final Consumer<String> processData = this::processData;
    private final Consumer<String> processFailed = this::processFailed;
    private final Consumer<String> processDisconnected = this::processDisconnected;
    private final Consumer<String> processReset = this::processReset;
    /**
     * Unauthorized ends the session like failed, with the action name passed as the status info.
     */
    private final Consumer<String> processUnauthorized = clientId -> processFailed(UNAUTHORIZED_ACTION);
    private final Consumer<ActionPacket> processPong = this::processPong;


    /**
     * Any pong restarts the 60-second ping cycle and cancels the pending timeout.
     */
    private void processPong(ActionPacket pongPacket) {
        schedulePing();
    }

    /**
     * Both runnables are removed before posting, so at most one ping is pending at a time.
     */
    private void schedulePing() {
        handler.removeCallbacks(runnablePingTimeout);
        handler.removeCallbacks(runnablePing);
        handler.postDelayed(runnablePing, PING_INTERVAL);
    }

    private Runnable runnablePingTimeout = this::onTimeout;

    Consumer<FileHelper.TextContent> textFileListener;

    public void setTextFileListener(Consumer<FileHelper.TextContent> textFileListener) {
        this.textFileListener = textFileListener;
    }

    private final Consumer<FileHelper.TextContent> processFile = this::processFile;

    /**
     * Ignored before pairing; the status text is the name followed by the content length, such as
     * "a.txt(12)".
     */
    private void processFile(FileHelper.TextContent content) {
        if (!connected)
            return;
        notifyRemoteDeviceListener(IRemoteDeviceListener.Status.Received, content.getName() + "(" + content.getContent().length() + ")");
        if (textFileListener != null) {
            textFileListener.accept(content);
        }
    }

    /**
     * Unlike sendData, this sends whether or not the pairing has completed.
     */
    public void sendFile(String filename, String text) {
        FileHelper.TextContent textContent = new FileHelper.TextContent();
        textContent.setName(filename);
        textContent.setContent(text);
        sendPacket(FILE_ACTION, textContent);
    }
}
