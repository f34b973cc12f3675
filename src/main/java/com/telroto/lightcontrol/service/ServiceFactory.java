/*
 * Keeps a process-wide registry that pairs named service providers with consumers over
 * LampService. A provider registered here is recorded locally and with LampService, and it gets a
 * proxy for broadcasting replies. A consumer looks up a provider by name, sends commands that
 * LampService routes to that provider, and receives the provider's broadcasts through a receiver
 * on the factory context. The factory is itself a provider named "ServiceFactory", so constructing
 * it also starts and binds LampService, and it builds the LampCommand provider once the singleton
 * is set.
 */
package com.telroto.lightcontrol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.telroto.lightcontrol.function.Consumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceFactory implements LampService.IServiceProvider {

    private static final String SERVICE_NAME = "ServiceFactory";

    /**
     * Set by the constructor itself, not by createInstance, so the LampCommand provider built in
     * the constructor can already reach it.
     */
    private static ServiceFactory instance;

    /**
     * Provider-to-consumer broadcasts use "<prefix><name>", e.g.
     * "com.telroto.lightcontrol.service.LampCommand". Consumer-to-provider commands instead
     * use "<name>.<action>" sent to LampService.
     */
    private static final String ACTION_PREFIX = "com.telroto.lightcontrol.service.";

    final Context context;

    LampService lampService;

    Map<String, ServiceProviderProxy> serviceProviderMap = new HashMap<>();
    List<ServiceProxy> serviceProxyList = new ArrayList<>();

    protected ServiceFactory(Context context) {
        this.context = context;
        LampService.registerServiceProvider(context, this);
        // Must come before the next line, because LampCommandServiceProvider calls getInstance()
        // in its constructor.
        instance = this;
        new LampCommandServiceProvider();
    }

    public static ServiceFactory getInstance() {
        return instance;
    }
    public static ServiceFactory createInstance(Context context) {
        // Lazy and unsynchronized; once an instance exists, later contexts are ignored and the
        // first one stays in use.
        if(instance == null) {
            new ServiceFactory(context);
        }
        return instance;
    }

    @Override
    public String getName() {
        return SERVICE_NAME;
    }

    @Override
    public void onServiceAvailable(LampService service) {
        // Filled in asynchronously once the bind connects; null before that.
        lampService = service;
    }

    /**
     * Commands addressed to "ServiceFactory.<action>" are accepted but ignored.
     */
    @Override
    public void onCommand(LampService service, String action, Intent intent) {
    }

    static String getServiceProviderActionName(LampService.IServiceProvider serviceProvider) {
        // Used both by the broadcasting side and by each consumer's IntentFilter, so both sides
        // must use the same provider name.
        return  ACTION_PREFIX + serviceProvider.getName();
    }
    class ServiceProviderProxy implements IServiceProviderProxy {
        final LampService.IServiceProvider serviceProvider;

        ServiceProviderProxy(LampService.IServiceProvider serviceProvider) {
            this.serviceProvider = serviceProvider;
        }

        public Context getContext() {
            return ServiceFactory.this.context;
        }

        public LampService.IServiceProvider getServiceProvider() {
            return serviceProvider;
        }
    }

    public interface IServiceProviderProxy {
        default String getName() {
            return getServiceProvider().getName();
        }

        default void sendBroadcast(Intent intent) {
            getContext().sendBroadcast(intent);
        }

        default void sendBroadcast(Bundle bundle) {
            Intent intent = new Intent(getServiceProviderActionName(getServiceProvider()));
            // Setting the package keeps the broadcast within this app, which matches the
            // unexported receivers that ServiceProxy registers.
            intent.setPackage(getContext().getPackageName());
            intent.putExtras(bundle);
            sendBroadcast(intent);
        }

        Context getContext();
        LampService.IServiceProvider getServiceProvider();

        default void sendJsonBroadcast(String jsonString) {
            Bundle bundle = new Bundle();
            // Uses the key "JSON", which registerJsonServiceConsumer reads back from the received
            // intent.
            bundle.putString(LampService.IJsonServiceProvider.JSON_ACTION, jsonString);
            sendBroadcast(bundle);
        }
    }

    public ServiceProviderProxy registerServiceProvider(LampService.IServiceProvider serviceProvider) {
        ServiceProviderProxy serviceProviderProxy = new ServiceProviderProxy(serviceProvider);
        // The local entry is made at once, but the LampService entry follows only after the bind,
        // so commands sent right away may be dropped.
        serviceProviderMap.put(serviceProvider.getName(), serviceProviderProxy);
        LampService.registerServiceProvider(context, serviceProvider);
        return serviceProviderProxy;
    }

    public ServiceProviderProxy registerServiceProvider(String name, Consumer<Intent> consumer) {
        return registerServiceProvider(new LampService.IServiceProvider() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public void onCommand(LampService service, String action, Intent intent) {
                // Every command is passed on whatever its action; for the JSON variant the
                // consumer gets the "JSON" extra, or null when the intent lacks it.
                consumer.accept(intent);
            }
        });
    }

    public ServiceProviderProxy registerJsonServiceProvider(String name, Consumer<String> consumer) {
        return registerServiceProvider(name, (intent) -> consumer.accept(intent.getStringExtra(LampService.IJsonServiceProvider.JSON_ACTION)));
    }

    public IServiceProxy registerServiceConsumer(String serviceName, Consumer<Intent> consumer) {
        IServiceProxy result = null;
        // Returns null when no provider of that name was registered through this factory, so
        // providers must register before their consumers.
        if(serviceProviderMap.containsKey(serviceName)) {
            IServiceProviderProxy serviceProviderProxy = serviceProviderMap.get(serviceName);
            ServiceProxy serviceProxy = new ServiceProxy(serviceProviderProxy.getServiceProvider(), consumer);
            // Kept in the list so each proxy, and the receiver it registered, stays referenced;
            // nothing in this class unregisters them.
            serviceProxyList.add(serviceProxy);
            result = serviceProxy;
        }
        return result;
    }

    public IServiceProxy registerJsonServiceConsumer(String serviceName, Consumer<String> consumer) {
        return registerServiceConsumer(serviceName, (intent) -> consumer.accept(intent.getStringExtra(LampService.IJsonServiceProvider.JSON_ACTION)));
    }

    public interface IServiceProxy {
        void sendCommand(String action, Bundle bundle);

        default void sendCommand(String action) {
            sendCommand(action, null);
        }

        default void sendJsonCommand(String jsonString) {
            Bundle bundle = new Bundle();
            bundle.putString(LampService.IJsonServiceProvider.JSON_ACTION, jsonString);
            sendCommand(LampService.IJsonServiceProvider.JSON_ACTION, bundle);
        }

        Context getContext();
    }

    class ServiceProxy implements IServiceProxy {
        final LampService.IServiceProvider serviceProvider;
        final Consumer<Intent> responseConsumer;
        ServiceProxy(LampService.IServiceProvider serviceProvider, Consumer<Intent> responseConsumer) {
            this.serviceProvider = serviceProvider;
            this.responseConsumer = responseConsumer;

            // broadcastReceiver is a field initializer, which Java runs before this constructor
            // body, so it is non-null when registered here.
            IntentFilter intentFilter = new IntentFilter(getServiceProviderActionName(serviceProvider));
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            }
            else {
                context.registerReceiver(broadcastReceiver, intentFilter);
            }
        }



        @Override
        public void sendCommand(String action, Bundle data) {
            // Travels as a service start with action "<name>.<action>"; for example,
            // sendJsonCommand on LampCommand starts LampService with "LampCommand.JSON" and the
            // payload in the "JSON" extra.
            serviceProvider.sendAction(getContext(), action, data);
        }

        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Checks the action again, as the filter does, before handing the whole intent to
                // the consumer.
                if(getServiceProviderActionName(serviceProvider).equals(action)) {
                    responseConsumer.accept(intent);
                }
            }
        };


        @Override
        public Context getContext() {
            return ServiceFactory.this.context;
        }


    }

}
