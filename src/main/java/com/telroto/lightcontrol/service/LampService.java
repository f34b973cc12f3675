/*
 * Runs an Android service that acts as a router: providers register under a name, and a start
 * intent whose action is "<name>.<command>" goes to that provider's onCommand. Registration goes
 * through a bind: createService starts the service, binds to it when a consumer is given and hands
 * the in-process instance to that consumer, which then adds the provider to serviceProviderMap.
 * The provider helpers build the action strings and intents, so sending and dispatch agree on the
 * format. On Android O and later, every start command also puts the service in the foreground with
 * a fixed notification.
 */
package com.telroto.lightcontrol.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.utils.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

public class LampService extends Service {

    private final static int NOTIFICATION_ID = 1;
    private static final String SERVICE_CHANNEL = "com.telroto.lightcontrol.service";
    private static final int EMPTY_REQUEST = 1;

    public interface IServiceProvider {
        /**
         * Every PendingIntent made here shares one request code, and extras do not tell
         * PendingIntents apart, so two calls with the same action give the same PendingIntent and
         * FLAG_UPDATE_CURRENT replaces its extras with the latest ones.
         */
        default PendingIntent createPendingIntent(Context context, String action, Bundle data) {
            return PendingIntent.getService(context, EMPTY_REQUEST, createIntent(context, action, data), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        default Intent createIntent(Context context, String action, Bundle data) {
            Intent intent = new Intent(getFullActionName(action));
            intent.putExtras(data);
            intent.setClass(context.getApplicationContext(), LampService.class);
            return intent;
        }

        String getName();

        void onCommand(LampService service, String action, Intent intent);

        default void onServiceAvailable(LampService service) {}

        default void sendAction(Context context, String action, Bundle data) {
            Intent intent = new Intent(getFullActionName(action));
            if(data != null) {
                intent.putExtras(data);
            }
            createService(context, intent);
        }

        default void sendAction(Context context, String action) {
            createService(context, new Intent(getFullActionName(action)));
        }

        default void sendBroadcast(Context context, String action, Bundle data) {
            context.sendBroadcast(createIntent(context, action, data));
        }

        /**
         * For example, name "LampCommand" and action "JSON" give "LampCommand.JSON";
         * onStartCommand splits at the first dot, so a provider whose name contains a dot would
         * not be found.
         */
        default String getFullActionName(String action) {
            return getName() + "." + action;
        }
    }

    public interface IJsonServiceProvider extends IServiceProvider {
        final static String JSON_ACTION = "JSON";
        @Override
        default void onCommand(LampService service, String action, Intent intent) {
            // Other actions are ignored; the JSON text travels in the extra whose key is also
            // "JSON".
            if(JSON_ACTION.equals(action)) {
                onJsonCommand(service, intent.getStringExtra(JSON_ACTION));
            }
        }

        void onJsonCommand(LampService service, String jsonCommand);

        default void sendJsonAction(Context context, String jsonString) {
            Bundle bundle = new Bundle();
            bundle.putString(JSON_ACTION, jsonString);
            sendAction(context, JSON_ACTION, bundle);
        }
    }

    public static final String TAG = "LampService";

    /**
     * A second registration under the same name replaces the first; entries appear only once a
     * bind has delivered the service to registerServiceProvider.
     */
    Map<String, IServiceProvider> serviceProviderMap = new HashMap<>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int nameResourceId = R.string.schedule_service;
        int messageResourceId = R.string.start_schedule_service;
        IServiceProvider serviceProvider = null;

        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                // The action is "<service name>.<command>"; without a dot it is the bare service name
                int pos = action.indexOf('.');
                String command;
                // pos > 0 also rejects a leading dot: ".x" is looked up whole with an empty
                // command, as is a dotless action such as "ServiceFactory".
                if(pos > 0) {
                    String serviceName = action.substring(0, pos);
                    command = action.substring(pos + 1);
                    action = serviceName;
                } else {
                    command = "";
                }
                // Intents for names not yet registered, including those that arrive before the
                // binding callback, are dropped here but still reach the foreground step below.
                if(serviceProviderMap.containsKey(action)) {
                    serviceProvider = serviceProviderMap.get(action);
                    serviceProvider.onCommand(this, command, intent);
                }
            }
        }

        // A service started with startForegroundService must call startForeground, so this runs
        // for every start on O and later, whatever the action.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = NotificationHelper.createNotification(this, SERVICE_CHANNEL, nameResourceId, PendingIntent.getService(this, 1, new Intent(this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT));
            notification.extras.putCharSequence(Notification.EXTRA_TEXT, getString(messageResourceId));
            startForeground(NOTIFICATION_ID, notification);
            Log.i(TAG, "StartForeground");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void registerServiceProvider(IServiceProvider serviceProvider) {
        serviceProviderMap.put(serviceProvider.getName(), serviceProvider);
        // The provider is put in the map first, so the map already holds it when
        // onServiceAvailable runs.
        serviceProvider.onServiceAvailable(this);
    }

    ServiceBinder serviceBinder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return serviceBinder;
    }

    /**
     * Serves same-process binding only: onServiceConnected casts the IBinder straight to this
     * class to reach the service instance.
     */
    class ServiceBinder extends Binder {
        LampService getService() {
            return LampService.this;
        }
    }

    public static void registerServiceProvider(Context context, IServiceProvider serviceProvider) {
        // Registration is asynchronous: the provider joins the map only when the bind connects,
        // not before this method returns.
        createService(context, (s) -> {s.registerServiceProvider(serviceProvider);});
    }

    public static void createService(Context context, Consumer<LampService> serviceConsumer) {
        createService(context, new Intent(), serviceConsumer);
    }

    public static void createService(Context context, String service) {
        createService(context, new Intent(service), null);
    }

    public static void createService(Context context, String service, Consumer<LampService> serviceConsumer) {
        createService(context, new Intent(service), serviceConsumer);
    }

    public static void createService(Context context, Intent intent) {
        createService(context, intent, null);
    }

    public static void createService(Context context, Intent intent, Consumer<LampService> serviceConsumer) {
        Context applicationContext = context.getApplicationContext();
        intent.setClass(applicationContext, LampService.class);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            applicationContext.startForegroundService(intent);
        }
        else {
            applicationContext.startService(intent);
        }
        if(serviceConsumer != null) {
            // BIND_AUTO_CREATE keeps the service alive while bound; the connection is not unbound
            // here, so each call with a consumer adds a binding that remains.
            applicationContext.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    ServiceBinder serviceBinder = (ServiceBinder) service;
                    LampService lampService = serviceBinder.getService();
                    serviceConsumer.accept(lampService);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        }
    }


}
