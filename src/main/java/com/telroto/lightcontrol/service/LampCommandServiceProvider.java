/*
 * Connects the ServiceFactory JSON channel named "LampCommand" to CommandProcessorFactory. JSON
 * that arrives as a LampService command is parsed into a Command and processed. Each
 * LampReportPacket the processor publishes is serialized and broadcast back to consumers of the
 * same name.
 */
package com.telroto.lightcontrol.service;

import android.content.Context;

import com.google.gson.Gson;
import com.telroto.lightcontrol.network.Command;
import com.telroto.lightcontrol.network.CommandProcessorFactory;
import com.telroto.lightcontrol.network.LampProperty;
import com.telroto.lightcontrol.network.LampReportPacket;
import com.telroto.lightcontrol.utils.NetworkHelper;

public class LampCommandServiceProvider {
    final ServiceFactory.IServiceProviderProxy serviceProviderProxy;

    public static final String LAMP_COMMAND_SERVICE_NAME = "LampCommand";

    public LampCommandServiceProvider() {


        // ServiceFactory.getInstance() must already be non-null here; ServiceFactory's constructor
        // assigns its instance before it constructs this class.
        serviceProviderProxy = ServiceFactory.getInstance().registerJsonServiceProvider(LAMP_COMMAND_SERVICE_NAME, s -> processJsonCommand(s));
        CommandProcessorFactory.setPublisher(lampReportPacket -> reportLampStatus(lampReportPacket));
    }

    private void reportLampStatus(LampReportPacket lampReportPacket) {
        if (serviceProviderProxy != null) {
            Context context = serviceProviderProxy.getContext();
            String json = LampProperty.getGson(context, NetworkHelper.getUniqueId(context)).toJson(lampReportPacket);
            serviceProviderProxy.sendJsonBroadcast(json);
        }
    }

    private void processJsonCommand(String json) {
        Command command = new Gson().fromJson(json, Command.class);
        CommandProcessorFactory.processCommand(command);
    }
}
