package com.telroto.lightcontrol;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Host part, not app code: Robolectric creates this "Test" subclass of the manifest's Application for
 * the tests and the launcher. Robolectric only records started and bound services; this creates each
 * of the app's services once as Android does (onCreate, onStartCommand, onBind) and hands its binder
 * to the connection on the main looper.
 */
public class TestLightControlApplication extends LightControlApplication {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<ServiceConnection> connections = new HashSet<>();

    private ServiceController<? extends Service> service(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(getPackageName())) {
            return null;
        }
        return services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    @Override
    public ComponentName startService(Intent intent) {
        ServiceController<? extends Service> controller = service(intent);
        if (controller == null) {
            return super.startService(intent);
        }
        controller.get().onStartCommand(intent, 0, 1);
        return intent.getComponent();
    }

    @Override
    public ComponentName startForegroundService(Intent intent) {
        return startService(intent);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ServiceController<? extends Service> controller = service(intent);
        if (controller == null) {
            return super.bindService(intent, connection, flags);
        }
        IBinder binder = controller.get().onBind(intent);
        connections.add(connection);
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        if (!connections.remove(connection)) {
            super.unbindService(connection);
        }
    }
}
