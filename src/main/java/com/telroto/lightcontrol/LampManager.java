/*
 * Keeps a static registry of lamps and other nodes, indexed both by uuid and by network plus
 * unicast address, and moves values between those objects and the command layer. Annotations on
 * Lamp and Device are scanned once into field and method bindings. Setting or querying a bound
 * field builds an outgoing command, and incoming commands are parsed into setters that write back
 * into the lamp and notify field listeners. Outgoing commands wait in a queue and are sent one at
 * a time, each held until its reply opcode arrives or 300 ms pass. Selection state drives shared
 * filter predicates, and names, passwords and scenes persist in SharedPreferences.
 */
package com.telroto.lightcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.telroto.lightcontrol.command.AddressArrayEntity;
import com.telroto.lightcontrol.command.AddressEntity;
import com.telroto.lightcontrol.command.ArrayEntity;
import com.telroto.lightcontrol.command.ByteArrayEntity;
import com.telroto.lightcontrol.command.ByteEntity;
import com.telroto.lightcontrol.command.Command;
import com.telroto.lightcontrol.command.CommandFactory;
import com.telroto.lightcontrol.command.DeviceCommand;
import com.telroto.lightcontrol.command.EntityCommand;
import com.telroto.lightcontrol.command.EnumEntity;
import com.telroto.lightcontrol.command.ICommandBufferListener;
import com.telroto.lightcontrol.command.IDPIDCommand;
import com.telroto.lightcontrol.command.IGetEntity;
import com.telroto.lightcontrol.command.IIntValue;
import com.telroto.lightcontrol.command.ILampCommand;
import com.telroto.lightcontrol.command.IntEntity;
import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.command.LampCommand;
import com.telroto.lightcontrol.command.LampHeader;
import com.telroto.lightcontrol.command.ShortEntity;
import com.telroto.lightcontrol.command.SimpleCommand;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampDPIDRange;
import com.telroto.lightcontrol.command.annotation.LampNoDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.command.annotation.ModuleCommand;
import com.telroto.lightcontrol.device.DeviceFactory;
import com.telroto.lightcontrol.device.IDevice;
import com.telroto.lightcontrol.device.IDeviceConfig;
import com.telroto.lightcontrol.device.IDeviceErrorListener;
import com.telroto.lightcontrol.device.IDeviceOpenedListener;
import com.telroto.lightcontrol.device.serial.SerialDeviceConfig;
import com.telroto.lightcontrol.entity.Device;
import com.telroto.lightcontrol.entity.Info;
import com.telroto.lightcontrol.entity.InfoV2;
import com.telroto.lightcontrol.entity.Lamp;
import com.telroto.lightcontrol.entity.Network;
import com.telroto.lightcontrol.entity.RemoteAddress;
import com.telroto.lightcontrol.entity.Scene;
import com.telroto.lightcontrol.entity.UnicastAddress;
import com.telroto.lightcontrol.filter.ActivePredicate;
import com.telroto.lightcontrol.filter.LampFilterSet;
import com.telroto.lightcontrol.function.Consumer;
import com.telroto.lightcontrol.function.Predicate;
import com.telroto.lightcontrol.group.AddressManager;
import com.telroto.lightcontrol.group.GroupManager;
import com.telroto.lightcontrol.group.ILamp;
import com.telroto.lightcontrol.group.NameManager;
import com.telroto.lightcontrol.group.NameSet;
import com.telroto.lightcontrol.group.NetworkManager;
import com.telroto.lightcontrol.group.PasswordManager;
import com.telroto.lightcontrol.group.SceneSolution;
import com.telroto.lightcontrol.group.TagManager;
import com.telroto.lightcontrol.library.R;
import com.telroto.lightcontrol.utils.CRC;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Every member is static and the constructor is private, so all callers share one state. init must
 * run before any method that reads preferences, the formatter or the command bindings.
 */
public class LampManager {
    private static final String TAG = "com.telroto.lightcontrol.LampManager";
    /**
     * getAddressManager maps each of these property names to a manager. init loads each one
     * through AddressNames, whose key capitalises the name and appends "s": Networks, Groups, Tags
     * and Passwords. These are the same keys that saveNetworks, saveGroups, saveTags and
     * savePasswords write.
     */
    public static final String[] ADDRESS_MANAGERS = {"network", "group", "tag", "password"};
    /**
     * Property names of free string sets that init creates as SimpleNames in nameSets. Each set is
     * stored under its own name as a SharedPreferences key and appears under that name in the JSON
     * export.
     */
    public static final String[] NAMES = {"Tag1", "Tag2", "Tag3", "RemoteDevice"};

    /**
     * While true, sendLampCommand calls noDebug on every SimpleCommand before wrapping it for
     * sending.
     */
    private static boolean disableDebug = true;

    public static boolean isDisableDebug() {
        return disableDebug;
    }

    /**
     * Besides storing the flag, passes the new value to the registered INotifyUI as
     * DEBUG_MODE_CHANGED; with no notifier set nothing else happens.
     */
    public static void setDisableDebug(boolean disableDebug) {
        LampManager.disableDebug = disableDebug;
        notifyUI(INotifyUI.DEBUG_MODE_CHANGED, disableDebug);
    }

    public static final int CONTROL_NODE = 1;
    public static final int CONTROL_GROUP = 2;
    public static final int CONTROL_ALL = 3;

    /**
     * The exact value 65535 is tested first and gives CONTROL_ALL. Any other address that
     * LampAddress reports as broadcast gives CONTROL_GROUP, and everything else gives
     * CONTROL_NODE.
     */
    public static int getLampControlMode() {
        if (sendAddress == 65535) {
            return CONTROL_ALL;
        } else if (LampAddress.isBroadcastAddress(sendAddress)) {
            return CONTROL_GROUP;
        } else {
            return CONTROL_NODE;
        }
    }

    /**
     * Destination used by sendLampCommand(ILampCommand) and sendLampField(String). It starts at
     * 65535, which getLampControlMode reports as CONTROL_ALL.
     */
    private static int sendAddress = 65535;

    public static int getSendAddress() {
        return sendAddress;
    }

    /**
     * The address is stored before the lamp at (networkAddress, address) is selected.
     * setCurrentLamp only overwrites sendAddress for non-broadcast sources, so a broadcast address
     * set here is the one that stays.
     */
    public static void setSendAddress(int address) {
        sendAddress = address;
        setCurrentLamp(findLamp(networkAddress, address));
    }


    /**
     * Builds display labels. Implementations must supply the int overloads, which render raw
     * numbers. The String defaults join the pieces with '-' and drop an empty group, so
     * formatNode("Net", "", "N5") gives "Net-N5" rather than "Net--N5".
     */
    public interface INodeNameFormatter {
        default String formatNode(String networkName, String groupName, String nodeName) {
            return String.format("%s-%s", formatGroup(networkName, groupName), nodeName);
        }

        default String formatGroup(String networkName, String groupName) {
            return groupName.isEmpty() ? networkName :
                    String.format("%s-%s", networkName, groupName);
        }

        default String formatNode(String groupName, String nodeName) {
            return groupName.isEmpty() ? nodeName :
                    String.format("%s-%s", groupName, nodeName);
        }

        /**
         * Plain concatenation with no separator: a type label "Lamp" and node label "5" give
         * "Lamp5".
         */
        default String formatNodeWithType(String deviceType, String node) {
            return deviceType + node;
        }

        String formatAllGroup();

        String formatDeviceType(int nodeType);

        String formatGroup(int group);

        String formatNetwork(int networkId);

        String formatNode(int node);
    }

    /**
     * Null until init or setNodeNameFormatter assigns it. While it is null, every format method
     * falls back to bare numbers: decimal for groups and nodes, hexadecimal for networks.
     */
    static INodeNameFormatter nodeNameFormatter = null;

    /**
     * Without a formatter the label is the raw group number that LampAddress.getRawGroup derives
     * from 65535.
     */
    public static String formatAllGroup() {
        return nodeNameFormatter != null ? nodeNameFormatter.formatAllGroup() :
                Integer.toString(LampAddress.getRawGroup(65535));
    }

    public static void setNodeNameFormatter(INodeNameFormatter formatter) {
        nodeNameFormatter = formatter;
    }

    /**
     * Library entry point. It installs a formatter backed by string resources and runs the shared
     * setup in init(Context, INodeNameFormatter). It then registers the command bindings, starts
     * the queue timer and connects the command factory to this class. Each call starts one more
     * repeating 50 ms timer on the main looper.
     */
    public static void init(Context context, ICommandBufferListener commandBufferListener) {
        INodeNameFormatter formatter = new INodeNameFormatter() {
            // These four strings are read once, when the formatter is created, so later resource
            // changes do not reach these patterns. formatDeviceType, by contrast, reads its
            // strings on every call.
            final String allGroup = context.getString(R.string.all_group);
            final String groupFormat = context.getString(R.string.group_format);
            final String networkFormat = context.getString(R.string.network_format);
            final String nodeFormat = context.getString(R.string.node_format);

            @Override
            public String formatNode(int node) {
                return String.format(nodeFormat, node);
            }

            @Override
            public String formatGroup(int group) {
                // The all-group address renders as an empty string, which the String defaults then
                // drop. As a result, node labels in the all-group show only the network and the
                // node.
                if (group == 65535) {
                    return "";
                } else {
                    return String.format(groupFormat, LampAddress.getRawGroup(group));
                }
            }

            @Override
            public String formatAllGroup() {
                return allGroup;
            }

            @Override
            public String formatNetwork(int networkId) {
                return String.format(networkFormat, networkId);
            }

            @Override
            public String formatDeviceType(int nodeType) {
                String type;
                // Node types 3 to 9 get their own resource labels; any other value, including 0
                // and 1, is labelled as a lamp.
                switch (nodeType) {
                    case 3:
                        type = context.getString(R.string.wireless_panel);
                        break;
                    case 4:
                        type = context.getString(R.string.independent_sensor);
                        break;
                    case 5:
                        type = context.getString(R.string.ambient_light_sensor);
                        break;
                    case 6:
                        type = context.getString(R.string.relay);
                        break;
                    case 7:
                        type = context.getString(R.string.free_panel);
                        break;
                    case 8:
                        type = context.getString(R.string.curtain);
                        break;
                    case 9:
                        type = context.getString(R.string.voice_controller);
                        break;
                    default:
                        type = context.getString(R.string.lamp);
                        break;
                }
                return type;
            }
        };
        init(context, formatter);
        registerLampCommands();
        // This handler polls the queue every 50 ms. Without the poll, a reply that never arrives
        // would leave the queue blocked until the next sendCommand or processCommand call, since
        // only the poll notices a 300 ms timeout on its own.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                processCommandQueue();
                mHandler.postDelayed(this, 50);

            }
        }, 50);
        // Decoded commands are posted to the main looper before processCommand runs, so lamp
        // state, the queue and every listener are updated on that thread.
        commandFactory.setCommandListener(command -> mHandler.post(() -> processCommand(command)));
        commandFactory.setCommandBufferListener(commandBufferListener);
    }

    /**
     * Device created by the latest initDevice call and attached to the command factory;
     * closeDevice releases it.
     */
    static IDevice physicalDevice;
    
    public static void closeDevice(){
        physicalDevice.release();
    }

    public static void initDevice(Context context) {
        // Routes the open result into deviceOpenedListeners. That object posts the result to the
        // main thread and retains it, so listeners added later still receive the last result.
        initDevice(context, deviceOpenedListeners::accept);
    }

    /**
     * Uses the default serial configuration and shows each device error string as a long toast on
     * the application context.
     */
    public static void initDevice(Context context, IDeviceOpenedListener deviceOpenedListener) {
        initDevice(context, new SerialDeviceConfig(), (event, str) -> {
            Toast.makeText(context.getApplicationContext(), str, Toast.LENGTH_LONG).show();
        }, deviceOpenedListener);
    }

    public static void initDevice(Context context, IDeviceErrorListener deviceErrorListener,
                                  IDeviceOpenedListener deviceOpenedListener) {
        initDevice(context, new SerialDeviceConfig(), deviceErrorListener, deviceOpenedListener);
    }
    /**
     * The factory's command reader is passed in as the sink for incoming bytes. Attaching the new
     * device to the factory is what lets commandFactory.sendCommand and isDeviceReady act on it.
     */
    public static void initDevice(Context context, IDeviceConfig config,
                                  IDeviceErrorListener deviceErrorListener,
                                  IDeviceOpenedListener deviceOpenedListener) {

        physicalDevice = DeviceFactory.createDevice(context, config, deviceErrorListener, commandFactory.getCommandReader(), deviceOpenedListener);
        commandFactory.attachDevice(physicalDevice);
    }

    /**
     * Order matters: preferences must be assigned before loadNames, the AddressNames loads,
     * loadPasswords and initNames, because each of them reads it. Each load also attaches an
     * observer, so later changes to the loaded set are saved automatically.
     */
    public static void init(Context context, INodeNameFormatter formatter) {
        setCurrentLamp(getLamp(getNetworkAddress(), getSendAddress()));
        nodeNameFormatter = formatter;
        preferences = context.getSharedPreferences("LampManager", 0);
        loadNames();
        for (String propertyName : ADDRESS_MANAGERS) {
            new AddressNames(propertyName).load();
        }
        loadPasswords();
        for (String propertyName : NAMES) {
            initNames(propertyName);
        }
    }

    public static String formatNode(int address) {
        return nodeNameFormatter != null ? nodeNameFormatter.formatNode(address) :
                Integer.toString(address);
    }

    /**
     * Only with a formatter is the device-type label put in front of the node label; without one
     * the type is ignored and the bare number is returned.
     */
    public static String formatNodeWithType(int address, int nodeType) {
        String node = formatNode(address);
        if (nodeNameFormatter != null) {
            String name = nodeNameFormatter.formatDeviceType(nodeType);
            node = nodeNameFormatter.formatNodeWithType(name, node);
        }
        return node;
    }

    /**
     * A valid name stored in the group manager takes precedence. Otherwise the label comes from
     * the formatter, or is the raw group number when no formatter is set.
     */
    public static String formatGroup(int address) {
        ILamp lamp = groupManager.get(address);
        if (lamp.isValidName()) {
            return lamp.getName();
        }
        return nodeNameFormatter != null ? nodeNameFormatter.formatGroup(address) :
                Integer.toString(LampAddress.getRawGroup(address));
    }

    /**
     * Same precedence as formatGroup(int): stored name, then formatter, then the id in
     * hexadecimal, so network 14 shows as "e" when no formatter is set.
     */
    public static String formatNetwork(int address) {
        ILamp lamp = networkManager.get(address);
        if (lamp.isValidName()) {
            return lamp.getName();
        }
        return nodeNameFormatter != null ? nodeNameFormatter.formatNetwork(address) :
                Integer.toHexString(address);
    }

    /**
     * The fallback mirrors the interface default: when the group string is empty, only the network
     * label remains.
     */
    public static String formatGroup(int networkId, String group) {
        String networkName = formatNetwork(networkId);
        return nodeNameFormatter != null ? nodeNameFormatter.formatGroup(networkName, group) :
                (group.isEmpty() ? networkName : String.format("%s-%s", networkName, group));
    }

    public static String formatGroup(int networkId, int group) {
        String networkName = formatNetwork(networkId);
        String nodeName = formatGroup(group);
        return nodeNameFormatter != null ? nodeNameFormatter.formatGroup(networkName, nodeName) :
                String.format("%s-%s", networkName, nodeName);
    }

    /**
     * Unpacks a value that holds the network id in the upper 16 bits and the group in the lower
     * 16. For example, 0x000EC001 becomes network 14 and group 0xC001.
     */
    public static String formatNetworkGroup(int ngaddress) {
        return formatGroup((ngaddress >> 16) & 0xffff, ngaddress & 0xffff);
    }

    public static String formatNode(int group, int node) {
        String groupName = formatGroup(group);
        String nodeName = formatNode(node);
        return nodeNameFormatter != null ? nodeNameFormatter.formatNode(groupName, nodeName) :
                String.format("%s-%s", formatGroup(group), nodeName);
    }

    public static String formatNode(String group, int node) {
        String nodeName = formatNode(node);
        return nodeNameFormatter != null ? nodeNameFormatter.formatNode(group, nodeName) :
                String.format("%s-%s", group, nodeName);
    }

    /**
     * Each part is resolved by its own method, with stored names taking precedence. With the
     * resource formatter, group 65535 renders as an empty string, so network 14, group 65535 and
     * node 5 give the network label and node label joined by one '-'.
     */
    public static String formatNode(int network, int group, int node) {
        String networkName = formatNetwork(network);
        String groupName = formatGroup(group);
        String nodeName = formatNode(node);
        return nodeNameFormatter != null ?
                nodeNameFormatter.formatNode(networkName, groupName, nodeName) :
                String.format("%s-%s-%s", networkName, groupName, nodeName);
    }

    public static String formatNode(int networkId, String group, int node) {
        String networkName = formatNetwork(networkId);
        String nodeName = formatNode(node);
        return nodeNameFormatter != null ? nodeNameFormatter.formatNode(networkName, group, nodeName) :
                String.format("%s-%s-%s", networkName, group, nodeName);

    }


    /**
     * Labels a lamp by its current network, group and unicast source address, not by its uuid.
     */
    public static String formatNode(Lamp lamp) {
        LampAddress address = lamp.getAddress();
        return formatNode(address.getNid(), address.getGrp(), address.getSrc());
    }

    /**
     * The address comes from the field getPublishAddressFieldByNodeType picks for this node type,
     * or from reportAddress.publishAddress when the type has none. A group or tag target
     * contributes its stored name, or its address string prefixed with the type label, and the
     * lamp's own src is appended in parentheses. Any other target falls back to the typed node
     * label.
     */
    public static String getDeviceName(Lamp lamp) {
        int deviceType = lamp.getNodeType();
        String publishField = getPublishAddressFieldByNodeType(deviceType);
        int address = publishField != null ? (int) LampManager.getFieldValue(lamp, publishField) :
                lamp.getReportAddress().getPublishAddress();
        String deviceName = null;
        if (LampAddress.isGroupAddress(address)) {
            ILamp group = groupManager.get(address);
            if (group.isValidName()) {
                deviceName = group.getName();
            } else {
                deviceName = group.getAddressString();
                if (nodeNameFormatter != null) {
                    deviceName = nodeNameFormatter.formatNodeWithType(nodeNameFormatter.formatDeviceType(deviceType), deviceName);
                }
            }
        } else if (LampAddress.isTagAddress(address)) {
            ILamp tag = tagManager.get(address);
            if (tag.isValidName()) {
                deviceName = tag.getName();
            } else {
                deviceName = tag.getAddressString();
                if (nodeNameFormatter != null) {
                    deviceName = nodeNameFormatter.formatNodeWithType(nodeNameFormatter.formatDeviceType(deviceType), deviceName);
                }
            }
        }
        deviceName = deviceName == null ? formatNodeWithType(lamp.getAddress().getSrc(), deviceType) :
                deviceName + "(" + lamp.getAddress().getSrc() + ")";
        // When no valid network is selected, lamps from every network are listed, so the network
        // label is put in front of the name.
        if (!isValidNetworkAddress()) {
            deviceName = nodeNameFormatter != null ?
                    nodeNameFormatter.formatNode(formatNetwork(lamp.getAddress().getNid()), deviceName) :
                    String.format("%s-%s", formatNetwork(lamp.getAddress().getNid()), deviceName);
        }
        return deviceName;
    }

    /**
     * SharedPreferences file named "LampManager", assigned in init. Every save and load method
     * dereferences it, so none of them may run before init.
     */
    static SharedPreferences preferences;

    /**
     * Writes the whole name set under "Networks"; apply commits it in the background.
     */
    public static void saveNetworks() {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("Networks", getNetworkManager().getNames());

        editor.apply();
    }

    /**
     * Merges stored names into the network manager, then adds an observer that rewrites the full
     * set after any change. Each call adds one more observer.
     */
    public static void loadNetworks() {
        if (preferences.contains("Networks")) {
            Set<String> names = preferences.getStringSet("Networks", null);
            if (names == null) {
                return;
            }
            getNetworkManager().setNames(names);
        }
        getNetworkManager().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                saveNetworks();
            }
        });

    }

    /**
     * Writes the names as a JSON array at the writer's current position, so the caller must
     * already have written the property name.
     */
    public static void arrayToJsonString(JsonWriter writer, NameSet names) throws IOException {
        arrayToJsonString(writer, names.getNames());
    }

    public static void arrayToJsonString(JsonWriter writer, Collection<String> names) throws IOException {
        writer.beginArray();
        for (String str : names) {
            writer.value(str);
        }
        writer.endArray();
    }

    /**
     * Produces one object. "names" holds the name manager's entries, then one array follows for
     * each address manager (network, group, tag, password) and one for each key in nameSets. An
     * IOException is printed, and whatever had been written up to that point is still returned.
     */
    public static String namesToJsonString() {
        StringWriter sw = new StringWriter();
        JsonWriter writer = new JsonWriter(sw);
        try {
            writer.beginObject();
            writer.name("names");
            arrayToJsonString(writer, getNameManager().getNames());
            for (String propertyName : ADDRESS_MANAGERS) {
                writer.name(propertyName);
                arrayToJsonString(writer, getAddressManager(propertyName));
            }
            for (String propertyName : nameSets.keySet()) {
                writer.name(propertyName);
                arrayToJsonString(writer, getNames(propertyName));
            }
            writer.endObject();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sw.toString();
    }

    /**
     * Passes each string of the array at the reader's position to the consumer. Only IOException
     * is caught here and turns into false; other reader exceptions propagate to the caller, where
     * namesFromJsonString's broader catch handles them.
     */
    public static boolean arrayFromJsonReader(JsonReader reader, Consumer<String> consumer) {
        try {
            reader.beginArray();
            while (reader.hasNext()) {
                consumer.accept(reader.nextString());
            }
            reader.endArray();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Reverses namesToJsonString. "names" entries go through getNameAddress, and keys known to
     * getAddressManager are added to that manager. Any other key fills a free name set, which is
     * created and loaded first if it does not exist yet. Existing entries are never cleared
     * beforehand, and a false result can follow after some entries were already applied.
     */
    public static boolean namesFromJsonString(String input) {
        JsonReader reader = new JsonReader(new StringReader(input));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String propertyName = reader.nextName();
                if (propertyName.equals("names")) {
                    arrayFromJsonReader(reader, getNameManager()::getNameAddress);
                } else {

                    AddressManager nameSet = getAddressManager(propertyName);
                    if (nameSet != null) {
                        arrayFromJsonReader(reader, nameSet::add);
                    } else {
                        NameSet names1 = getNames(propertyName);
                        if (names1 == null) {
                            initNames(propertyName);
                            names1 = getNames(propertyName);
                        }
                        arrayFromJsonReader(reader, names1::add);
                    }
                }
            }
            reader.endObject();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Clears every address manager, every free name set and the name manager, then saves the now
     * empty name list. For the free sets, clear itself notifies the observer that saves them.
     */
    public static void resetNames() {
        for (String propertyName : ADDRESS_MANAGERS) {
            getAddressManager(propertyName).clear();
        }
        for (String propertyName : nameSets.keySet()) {
            getNames(propertyName).clear();
        }
        getNameManager().clear();
        saveNames();
    }

    /**
     * Free string sets keyed by their property name. initNames fills the map, and
     * namesToJsonString and resetNames iterate it.
     */
    static Map<String, SimpleNames> nameSets = new HashMap<>();

    /**
     * The stored strings are loaded before the set is registered. Calling this again for the same
     * name replaces the entry with a freshly loaded set.
     */
    public static void initNames(String propertyName) {
        SimpleNames names = new SimpleNames(propertyName);
        names.load();
        nameSets.put(propertyName, names);
    }

    /**
     * The address-manager lookup uses the lower-cased name, so "Group" still reaches the group
     * manager, while nameSets is matched case-sensitively. A name found in neither place returns
     * null.
     */
    public static NameSet getNames(String propertyName) {
        AddressManager nameSet = getAddressManager(propertyName.toLowerCase());
        if (nameSet != null) {
            return nameSet;
        } else if (nameSets.containsKey(propertyName)) {
            return nameSets.get(propertyName).getNameSet();
        } else {
            return null;
        }

    }

    private static final NameManager nameManager = new NameManager();

    private static final GroupManager groupManager = new GroupManager();

    private static final PasswordManager passwordManager = new PasswordManager();

    /**
     * Password chosen through changePassword and persisted under "Password"; initPassword copies
     * it into RemoteAddress objects.
     */
    static int currentPassword = 0;

    private static final TagManager tagManager = new TagManager();

    private static final NetworkManager networkManager = new NetworkManager();

    public static NetworkManager getNetworkManager() {
        return networkManager;
    }

    public static void saveNames() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("Names", getNameManager().getNames());

        editor.apply();
    }

    public static void loadNames() {
        if (preferences.contains("Names")) {
            Set<String> names = preferences.getStringSet("Names", null);
            if (names == null) {
                return;
            }
            for (String name : names) {
                getNameManager().getNameAddress(name);
            }
        }
        getNameManager().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                saveNames();
            }
        });
    }

    public static NameManager getNameManager() {
        return nameManager;
    }

    public static void saveGroups() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("Groups", getGroupManager().getNames());

        editor.apply();
    }

    /**
     * Same pattern as loadNetworks, using the "Groups" key and the group manager.
     */
    public static void loadGroups() {
        if (preferences.contains("Groups")) {
            Set<String> groups = preferences.getStringSet("Groups", null);
            if (groups == null) {
                return;
            }
            getGroupManager().setNames(groups);
        }
        getGroupManager().addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                saveGroups();
            }
        });
    }

    public static GroupManager getGroupManager() {
        return groupManager;
    }

    public static void savePasswords() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("Passwords", getPasswordManager().getNames());

        editor.apply();
    }

    /**
     * Loads the password names, attaches the auto-save observer and then restores currentPassword.
     * A null stored set returns before either of the last two steps.
     */
    public static void loadPasswords() {
        if (preferences.contains("Passwords")) {
            Set<String> groups = preferences.getStringSet("Passwords", null);
            if (groups == null) {
                return;
            }
            getPasswordManager().setNames(groups);
        }
        getPasswordManager().addObserver((o, arg) -> savePasswords());
        loadPassword();
    }

    public static PasswordManager getPasswordManager() {
        return passwordManager;
    }

    public static void savePassword() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("Password", currentPassword);
        editor.apply();
    }

    /**
     * When nothing was saved, currentPassword keeps its existing value, which is 0 at start-up.
     */
    public static void loadPassword() {
        if (preferences.contains("Password")) {
            currentPassword = preferences.getInt("Password", currentPassword);
        }
    }

    /**
     * Writes the password into the module's network settings and sends that whole Device field.
     * The local copy is saved only when it changed, but the command is sent either way.
     */
    public static void changePassword(int password) {
        device.getNetwork().setPassword(password);
        sendDeviceField("network");
        if (currentPassword != password) {
            currentPassword = password;
            savePassword();
        }
    }

    public static void initPassword(RemoteAddress remoteAddress) {
        remoteAddress.setPassword(currentPassword);
    }

    /**
     * Looks up the Device field by name. If it carries ModuleCommand and is not read-only, its
     * current value is sent with the first listed opcode plus one; a field annotated with 20 is
     * written with 21. Fields without the annotation are ignored.
     */
    public static void sendDeviceField(String address) {
        Field deviceField = getClassField(Device.class, address);
        if (deviceField.isAnnotationPresent(ModuleCommand.class)) {
            ModuleCommand cmd = deviceField.getAnnotation(ModuleCommand.class);
            if (cmd.readonly()) {
                return;
            }
            int[] opCodes = cmd.value();
            if (opCodes.length > 0) {
                sendCommand(commandFactory.createDeviceCommand(opCodes[0] + 1, getFieldValue(device, address)));
            }
        }
    }

    public static void saveTags() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet("Tags", getTagManager().getNames());

        editor.apply();
    }

    /**
     * Same pattern as loadNetworks, using the "Tags" key and the tag manager.
     */
    public static void loadTags() {
        if (preferences.contains("Tags")) {
            Set<String> tags = preferences.getStringSet("Tags", null);
            if (tags == null) {
                return;
            }
            getTagManager().setNames(tags);
        }
        getTagManager().addObserver((o, arg) -> saveTags());
    }

    public static TagManager getTagManager() {
        return tagManager;
    }

    /**
     * Case-sensitive match on the lower-case names in ADDRESS_MANAGERS. Any other string returns
     * null, which callers take as the cue to fall through to the free name sets.
     */
    public static AddressManager getAddressManager(String propertyName) {
        switch (propertyName) {
            case "group":
                return getGroupManager();
            case "password":
                return getPasswordManager();
            case "network":
                return getNetworkManager();
            case "tag":
                return getTagManager();
        }
        return null;
    }

    private LampManager() {
    }

    /**
     * Passes every lamp while no valid network is selected; otherwise it passes only lamps whose
     * nid equals networkAddress. The network is read at each test.
     */
    private static final ActivePredicate<Lamp> networkPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            return !isValidNetworkAddress() || (networkAddress == lamp.getAddress().getNid());
        }
    };
    /**
     * Compares against the current lamp's group rather than a stored filter value. A current lamp
     * in group 65535 passes every lamp; otherwise only lamps in the same group pass.
     */
    private static final ActivePredicate<Lamp> groupPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            return currentLamp.getAddress().getGrp() == 65535 ||
                    currentLamp.getAddress().getGrp() == lamp.getAddress().getGrp();
        }
    };
    /**
     * Passes everything unless newLampsOnly is set, in which case only lamps found in mapNewLamp
     * pass.
     */
    private static final ActivePredicate<Lamp> newLampPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            return !newLampsOnly || isLampNew(lamp);
        }
    };

    /**
     * Returns the shared static instances, not copies, so every LampFilterSet built from them
     * observes the same objects. Unknown names return null, and getLampFilterSet skips them.
     */
    public static ActivePredicate<Lamp> getPredicate(String propertyName) {
        switch (propertyName) {
            case "network":
                return LampManager.networkPredicate;
            case "new":
                return LampManager.newLampPredicate;
            case "group":
                return LampManager.groupPredicate;
            case "nodeType":
                return LampManager.nodeTypePredicate;
            case "trigger":
                return triggerPredicate;
        }
        return null;
    }

    public static LampFilterSet getLampFilterSet(String[] filters) {
        LampFilterSet set = new LampFilterSet();
        for (String filter : filters) {
            ActivePredicate<Lamp> pred = getPredicate(filter);
            if (pred != null) {
                set.addPredicateAndEnable(filter, pred);
            }
        }
        return set;
    }

    /**
     * The default filter combines network, group, new and nodeType. The trigger predicate is
     * available only when requested by name.
     */
    public static LampFilterSet getLampFilterSet() {
        return getLampFilterSet(new String[]{"network", "group", "new", "nodeType"});
    }

    protected static List<INetworkAddressListener> networkAddressListeners = new ArrayList<>();


    /**
     * Selected network, 0 at start. LampAddress.isValidNetwork decides whether it restricts the
     * network filter and getDeviceName.
     */
    private static int networkAddress = 0;
    private static int nodeType = 1;

    public static int getNetworkAddress() {
        return networkAddress;
    }

    public static boolean isValidNetworkAddress() {
        return LampAddress.isValidNetwork(networkAddress);
    }

    /**
     * Does nothing when the value is unchanged. Listeners hear the new value before the lamp at
     * (address, sendAddress) is re-selected, and the network predicate is notified last, after the
     * current lamp is settled.
     */
    public static void setNetworkAddress(int address) {
        if (networkAddress != address) {
            networkAddress = address;
            notifyNetworkAddress(address);
            setCurrentLamp(findLamp(address, sendAddress));
            networkPredicate.setChangedAndNotify();
        }
    }

    public static int getNodeType() {
        return nodeType;
    }

    /**
     * Changes which nodes nodeTypePredicate accepts and notifies its observers, but only on an
     * actual change.
     */
    public static void setNodeType(int nodeType) {
        if (LampManager.nodeType != nodeType) {
            LampManager.nodeType = nodeType;
            nodeTypePredicate.setChangedAndNotify();
        }
    }

    // -1 accepts every node, 0 accepts nodes without a valid type
    private static final ActivePredicate<Lamp> nodeTypePredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            int type = lamp.getNodeType();
            return nodeType == -1 || nodeType == type ||
                    (nodeType == 0 && !Info.INFO_TYPE.isValidType(type));
        }
    };

    public interface INetworkAddressListener {
        void networkAddressChanged(int address);
    }

    public static void addNetworkAddressListener(INetworkAddressListener listener) {
        networkAddressListeners.add(listener);
    }

    public static void removeNetworkAddressListener(INetworkAddressListener listener) {
        networkAddressListeners.remove(listener);
    }

    private static void notifyNetworkAddress(int address) {
        for (INetworkAddressListener listener : networkAddressListeners) {
            listener.networkAddressChanged(address);
        }
    }

    /**
     * Source address stamped on every outgoing LampCommand. processLampCommand drops incoming
     * frames with this source, so frames sent by this host are not applied a second time.
     */
    private static int hostAddress = LampAddress.HOST_ADDRESS;

    public static int getHostAddress() {
        return LampManager.hostAddress;
    }

    public static void setHostAddress(int hostAddress) {
        LampManager.hostAddress = hostAddress;
    }


    /**
     * Index from a 32-bit key to a lamp: the network id fills the high 16 bits and the unicast src
     * the low 16, so nid 14 with src 0x0123 gives key 0x000E0123. It also holds entries created by
     * getLamp(int, int) that never enter mapLamp.
     */
    private static final Map<Integer, Lamp> mapAddressToLamp = new TreeMap<>();

    /**
     * Keys claimed by a second lamp with a different identity; isDuplicateNode reports lamps whose
     * key appears here.
     */
    private static final Set<Integer> duplicateLamp = new HashSet<>();

    /**
     * Moves a lamp's index entry when its nid or src changed. The old key is removed only if it
     * still points at this lamp, so another lamp sharing that key keeps its entry, and the old
     * duplicate mark is dropped. If the new key is already taken it is marked duplicate before
     * this lamp takes the entry over. Group-only changes leave the index untouched because the
     * group is not part of the key.
     */
    static void changeLampAddress(Lamp lamp, LampAddress oldAddress) {
        int oldHashcode = ((oldAddress.getNid() & 0xffff) << 16) | (oldAddress.getSrc() & 0xffff);
        int newHashcode = ((lamp.getAddress().getNid() & 0xffff) << 16) | (lamp.getAddress().getSrc() & 0xffff);
        if (oldHashcode != newHashcode) {
            if (mapAddressToLamp.get(oldHashcode) == lamp) {
                mapAddressToLamp.remove(oldHashcode);
            }
            if (duplicateLamp.contains(oldHashcode)) {
                duplicateLamp.remove(oldHashcode);
            }
            if (mapAddressToLamp.containsKey(newHashcode)) {
                duplicateLamp.add(newHashcode);
            }
            mapAddressToLamp.put(newHashcode, lamp);
        }
    }

    public static boolean isDuplicateNode(Lamp lamp) {
        int key = ((lamp.getAddress().getNid() & 0xffff) << 16) | (lamp.getAddress().getSrc() & 0xffff);
        return duplicateLamp.contains(key);
    }

    /**
     * True for any entry under the key, including entries that getLamp(int, int) created without a
     * known device.
     */
    public static boolean containsAddress(int network, int src) {
        int key = ((network & 0xffff) << 16) | (src & 0xffff);
        return mapAddressToLamp.containsKey(key);
    }

    /**
     * Returns the other lamp indexed under this lamp's key, or null when the key is free or maps
     * to this lamp itself.
     */
    static Lamp hasSameAddress(Lamp lamp) {
        int key = ((lamp.getAddress().getNid() & 0xffff) << 16) | (lamp.getAddress().getSrc() & 0xffff);
        if (mapAddressToLamp.containsKey(key)) {
            Lamp other = mapAddressToLamp.get(key);
            if (other != lamp) {
                return other;
            }
        }
        return null;
    }

    /**
     * Builds the key from the unicast address in the lamp's network settings rather than its
     * current address. This reports a clash with another lamp before the lamp's own address is
     * switched to that value.
     */
    public static boolean checkDuplicateUnicastAddress(Lamp lamp) {
        int key = ((lamp.getAddress().getNid() & 0xffff) << 16) | (lamp.getNetwork().getUnicastAddress() & 0xffff);
        if (mapAddressToLamp.containsKey(key)) {
            Lamp existLamp = mapAddressToLamp.get(key);
            if (existLamp != lamp) {
                return true;
            }
        }
        return false;
    }


    static boolean isUnknownLamp(Lamp lamp) {
        return Arrays.equals(lamp.getAddress().getUuid(), new byte[]{0, 0, 0, 0, 0, 0});
    }

    /**
     * The lamp takes the entry when the key is free, already holds this lamp, or holds a lamp for
     * which isUnknownLamp is true. A different known lamp keeps the entry, and the key is only
     * marked as duplicate.
     */
    static void saveLampToMap(Lamp lamp) {
        int key = ((lamp.getAddress().getNid() & 0xffff) << 16) | (lamp.getAddress().getSrc() & 0xffff);
        if (mapAddressToLamp.containsKey(key)) {
            Lamp other = mapAddressToLamp.get(key);
            if (other == lamp || isUnknownLamp(other)) {
                mapAddressToLamp.put(key, lamp);
            } else {
                duplicateLamp.add(key);
            }
        } else {
            mapAddressToLamp.put(key, lamp);
        }
    }

    /**
     * Returns the indexed lamp or creates one. Network -1 returns the shared emptyLamp without
     * touching the map. Any other created entry goes only into mapAddressToLamp, so getLamps never
     * lists it.
     */
    static Lamp getLamp(int network, int src) {
        if (network == -1) {
            return emptyLamp;
        }
        int key = ((network & 0xffff) << 16) | (src & 0xffff);
        if (mapAddressToLamp.containsKey(key)) {
            return mapAddressToLamp.get(key);
        } else {
            Lamp lamp;
            // A broadcast src becomes a group-level lamp with grp equal to src and a synthesised
            // uuid. For network 14 and src 0xC001 the uuid bytes are ff ff 00 0e c0 01, written
            // into the array getUuid returns.
            if (LampAddress.isBroadcastAddress(src)) {
                LampAddress address = new LampAddress();
                address.setNid(network);
                address.setGrp(src);
                address.setSrc(src);
                byte[] uuid = address.getUuid();
                uuid[0] = (byte) 0xff;
                uuid[1] = (byte) 0xff;
                uuid[2] = (byte) ((network >> 8) & 0xff);
                uuid[3] = (byte) (network & 0xff);
                uuid[4] = (byte) ((src >> 8) & 0xff);
                uuid[5] = (byte) (src & 0xff);
                lamp = new Lamp(address);
                mapAddressToLamp.put(key, lamp);
                return lamp;
            }
            LampAddress address = new LampAddress();
            address.setNid(network);
            address.setGrp(65535);
            address.setSrc(src);
            lamp = new Lamp(address);
            mapAddressToLamp.put(key, lamp);
            return lamp;
        }
    }

    /**
     * Lamps that sent a beacon (opcode 0 or 10) since the last clearNewLamps, keyed by their uuid
     * string.
     */
    private static final Map<String, Lamp> mapNewLamp = new TreeMap<>();

    public static boolean isLampNew(Lamp lamp) {
        return mapNewLamp.containsKey(lamp.getAddress().uuidToString());
    }

    private static boolean newLampsOnly = false;

    public static boolean isNewLampsOnly() {
        return newLampsOnly;
    }

    public static void setNewLampsOnly(boolean newLampsOnly) {
        if (newLampsOnly != LampManager.newLampsOnly) {
            LampManager.newLampsOnly = newLampsOnly;
            newLampPredicate.setChangedAndNotify();
        }
    }

    /**
     * The map is emptied before the "new" notifications go out, so listeners already see isLampNew
     * as false; each lamp's beacon counter is also reset. The filter is re-run only while it
     * actually restricts the view to new lamps.
     */
    public static void clearNewLamps() {
        List<Lamp> lastNewLamps = new ArrayList<>(mapNewLamp.values());
        mapNewLamp.clear();
        for (Lamp lamp : lastNewLamps) {
            lamp.getBeacon().reset();
            notifyLampFieldChanged(lamp, "new", ILampFieldChangedListener.From.USER);
        }
        if (newLampsOnly) {
            newLampPredicate.setChangedAndNotify();
        }
    }

    /**
     * Primary registry keyed by uuid string. Only getLamp(LampAddress) adds to it, and getLamps
     * and the process methods iterate it in key order.
     */
    private static final Map<String, Lamp> mapLamp = new TreeMap<>();

    public static boolean isLampAvailable(LampAddress address) {
        return mapLamp.containsKey(address.uuidToString());
    }

    /**
     * First makes sure group-level entries exist for the address's group and for 65535 in the same
     * network, and registers the group and network ids with their managers. A lamp seen for the
     * first time gets its network settings seeded from the address, or type 0 when it has no
     * group. It is then indexed by address and uuid and announced to INewLampListeners. A known
     * uuid returns the existing lamp unchanged, even if the address differs.
     */
    public static Lamp getLamp(LampAddress address) {
        getLamp(address.getNid(), address.getGrp());
        if (address.getGrp() != 65535) {
            getLamp(address.getNid(), 65535);
            getGroupManager().add(address.getGrp());
        }
        if (LampAddress.isValidNetwork(address.getNid())) {
            getNetworkManager().add(address.getNid());
        }
        String uuid = address.uuidToString();
        Lamp lamp;
        if (mapLamp.containsKey(uuid)) {
            lamp = mapLamp.get(uuid);
        } else {
            lamp = new Lamp(address);
            lamp.getNetwork().setUnicastAddress(address.getSrc());
            if (address.getGrp() != 65535) {
                lamp.getNetwork().setGroupAddress(address.getGrp());
            } else {
                lamp.getInfo().setType(0);
            }
            if (LampAddress.isValidNetwork(address.getNid())) {
                lamp.getNetwork().setNetworkId(address.getNid());
            }
            saveLampToMap(lamp);
            mapLamp.put(uuid, lamp);
            notifyNewLamp(lamp);
        }
        return lamp;
    }


    /**
     * Returns the live values view of mapLamp, non-lamp devices included. The view changes
     * whenever lamps are added or the map is cleared.
     */
    public static Collection<Lamp> getLamps() {
        return mapLamp.values();
    }

    /**
     * Wraps a predicate so that it also requires the selected network unless none is valid; the
     * network is read at each test, not when the wrapper is built.
     */
    public static Predicate<Lamp> getLampNetworkPredicate(Predicate<Lamp> predicate) {
        return lamp -> (!isValidNetworkAddress() ||
                lamp.getAddress().getNid() == getNetworkAddress()) && predicate.test(lamp);
    }

    /**
     * Returns a snapshot list that contains only entries whose isLamp is true.
     */
    public static Collection<Lamp> getLamps(Predicate<Lamp> predicate) {
        List<Lamp> result = new ArrayList<>();
        for (Lamp lamp : mapLamp.values()) {
            if (lamp.isLamp() && predicate.test(lamp)) {
                result.add(lamp);
            }
        }
        return result;
    }

    public static void processLamps(ILampProcessor lampProcessor, Predicate<Lamp> predicate) {
        for (Lamp lamp : mapLamp.values()) {
            if (lamp.isLamp() && predicate.test(lamp)) {
                lampProcessor.accept(lamp);
            }
        }
    }

    /**
     * Unlike processLamps, visits every registry entry, lamps and other devices alike.
     */
    public static void processNode(ILampProcessor lampProcessor, Predicate<Lamp> predicate) {
        for (Lamp lamp : mapLamp.values()) {
            if (predicate.test(lamp)) {
                lampProcessor.accept(lamp);
            }
        }
    }

    /**
     * Visits only entries whose isLamp is false.
     */
    public static void processDevices(ILampProcessor lampProcessor, Predicate<Lamp> predicate) {
        for (Lamp lamp : mapLamp.values()) {
            if (!lamp.isLamp() && predicate.test(lamp)) {
                lampProcessor.accept(lamp);
            }
        }
    }

    protected static List<ILampCheckedListener> lampCheckedListeners = new ArrayList<>();

    public interface ILampCheckedListener {
        void lampChecked(Lamp lamp, boolean checked);
    }

    public static void addLampCheckedListener(ILampCheckedListener listener) {
        lampCheckedListeners.add(listener);
    }

    public static void removeLampCheckedListener(ILampCheckedListener listener) {
        lampCheckedListeners.remove(listener);
    }

    private static void notifyLampChecked(Lamp lamp, boolean checked) {
        for (ILampCheckedListener listener : lampCheckedListeners) {
            listener.lampChecked(lamp, checked);
        }
    }

    static LampFilterSet lampFilterSet = new LampFilterSet();

    /**
     * Codes passed to the single notifier: NETWORK_ADDRESS_INVALID when a command is dropped for
     * an invalid network, COMMAND_REPLY_TIMEOUT when the queue stops waiting for a reply, and
     * DEBUG_MODE_CHANGED together with the new disableDebug value.
     */
    public interface INotifyUI {
        int NETWORK_ADDRESS_INVALID = 1;
        int COMMAND_REPLY_TIMEOUT = 2;
        int DEBUG_MODE_CHANGED = 3;

        void notifyUI(int type, Object data);
    }

    private static INotifyUI notifyUI = null;

    public static void setNotifyUI(INotifyUI notifyUI) {
        LampManager.notifyUI = notifyUI;
    }

    private static void notifyUI(int type, Object data) {
        if (notifyUI != null) {
            notifyUI.notifyUI(type, data);
        }
    }

    private static void notifyUI(int type) {
        notifyUI(type, null);
    }

    protected static List<ILampAddressListener> lampAddressListeners = new ArrayList<>();

    public interface ILampAddressListener {
        void lampAddressChanged(Lamp lamp, LampAddress oldaddress);
    }

    public static void addLampAddressListener(ILampAddressListener listener) {
        lampAddressListeners.add(listener);
    }

    public static void removeLampAddressListener(ILampAddressListener listener) {
        lampAddressListeners.remove(listener);
    }

    /**
     * Re-indexes the lamp before informing listeners, so their lookups by the new address already
     * find it.
     */
    private static void notifyLampAddress(Lamp lamp, LampAddress oldaddress) {
        changeLampAddress(lamp, oldaddress);
        for (ILampAddressListener listener : lampAddressListeners) {
            listener.lampAddressChanged(lamp, oldaddress);
        }
    }


    /**
     * currentLamp is a separate object that mirrors the selected lamp. setCurrentLamp copies the
     * address into it, and setLampField copies field writes onto it whenever the uuid matches.
     * getLamp(-1, ...) returns emptyLamp.
     */
    private static final Lamp emptyLamp = new Lamp(new LampAddress());
    private static Lamp currentLamp = new Lamp(new LampAddress());

    public static Lamp getCurrentLamp() {
        return currentLamp;
    }

    /**
     * Compares uuid bytes only, so a lamp still counts as current after its address has changed.
     */
    public static boolean isCurrentLamp(Lamp lamp) {
        return Arrays.equals(lamp.getAddress().getUuid(), currentLamp.getAddress().getUuid());
    }

    /**
     * A broadcast selection returns the default filter set. A single-node selection copies the
     * uuid, so the returned predicate keeps matching that lamp after the selection moves.
     */
    public static Predicate<Lamp> getCurrentLampPredicate() {
        if (LampAddress.isBroadcastAddress(currentLamp.getAddress().getSrc())) {
            return getLampFilterSet();
        } else {
            byte[] uuid = Arrays.copyOf(currentLamp.getAddress().getUuid(), 6);
            return lamp -> Arrays.equals(lamp.getAddress().getUuid(), uuid);
        }
    }

    /**
     * Proceeds when the uuid differs, or when the uuid matches but the address compares unequal.
     * oldLamp is fetched from the registry before the change, so listeners receive a registry
     * object rather than the mirror. A broadcast source leaves sendAddress alone, and the group
     * filter is notified only when the group actually changed.
     */
    public static void setCurrentLamp(Lamp lamp) {
        LampAddress oldaddress = currentLamp.getAddress();
        Lamp oldLamp = findLamp(oldaddress.getNid(), oldaddress.getSrc());
        if (!isCurrentLamp(lamp) || lamp.getAddress().compareTo(oldaddress) != 0) {
            LampAddress address = lamp.getAddress();
            LampAddress newAddress = new LampAddress();
            newAddress.setNid(address.getNid());
            newAddress.setGrp(address.getGrp());
            newAddress.setSrc(address.getSrc());
            newAddress.setUuid(address.getUuid());
            // The address is copied in before setNetworkAddress runs, because setNetworkAddress
            // calls back into setCurrentLamp. The nested call does nothing when it resolves to a
            // lamp with the same uuid and address.
            currentLamp.setAddress(newAddress);
            int sendAddress = address.getSrc();
            if (!LampAddress.isBroadcastAddress(sendAddress)) {
                LampManager.sendAddress = sendAddress;
            }

            setNetworkAddress(address.getNid());
            notifyCurrentLamp(currentLamp, oldLamp);

            if (oldaddress.getGrp() != newAddress.getGrp()) {
                groupPredicate.setChangedAndNotify();
            }
        }

    }

    protected static List<ICurrentLampListener> currentLampListeners = new ArrayList<>();

    public interface ICurrentLampListener {
        void currentLampChanged(Lamp lamp, Lamp oldLamp);
    }

    /**
     * Replays the current selection to the new listener at once, with a null old lamp, so it does
     * not have to wait for the next change.
     */
    public static void addCurrentLampListener(ICurrentLampListener listener) {
        currentLampListeners.add(listener);
        if (currentLamp != null) {
            listener.currentLampChanged(currentLamp, null);
        }
    }

    public static void removeCurrentLampListener(ICurrentLampListener listener) {
        currentLampListeners.remove(listener);
    }

    private static void notifyCurrentLamp(Lamp lamp, Lamp oldLamp) {
        for (ICurrentLampListener listener : currentLampListeners) {
            listener.currentLampChanged(lamp, oldLamp);
        }
    }

    protected static List<INewLampListener> newLampListeners = new ArrayList<>();

    public interface INewLampListener {
        void newLamp(Lamp lamp);
    }

    public static void addNewLampListener(INewLampListener listener) {
        newLampListeners.add(listener);
    }

    public static void removeNewLampListener(INewLampListener listener) {
        newLampListeners.remove(listener);
    }

    /**
     * resetLamps calls this with null to signal that the registry was emptied.
     */
    private static void notifyNewLamp(Lamp lamp) {
        for (INewLampListener listener : newLampListeners) {
            listener.newLamp(lamp);
        }
    }


    /**
     * clearNewLamps runs first so "new" listeners are told while the lamps are still registered.
     * After that both indexes and the duplicate marks are emptied, and INewLampListeners receive
     * null.
     */
    public static void resetLamps() {
        clearNewLamps();
        mapLamp.clear();
        mapAddressToLamp.clear();
        duplicateLamp.clear();
        notifyNewLamp(null);

    }

    static boolean scanning = false;

    public static boolean isScanning() {
        return scanning;
    }

    /**
     * Sends a one-byte entity command with opcode 3 and value 5 to the current lamp's group, and
     * sets the flag once the command is queued.
     */
    public static void startScan() {
        sendGroupCommand(createOneByteEntityCommand(3, 5));
        scanning = true;

    }

    /**
     * Clears the flag before queueing simple opcode 5 to the same group target.
     */
    public static void stopScan() {
        scanning = false;
        sendGroupCommand(createSimpleCommand(5));
    }

    protected static List<ILampTriggeredListener> lampTriggeredListeners = new ArrayList<>();

    public interface ILampTriggeredListener {
        void lampTriggered(Lamp lamp);
    }


    /**
     * Passes lamps whose trigger counter is above zero; getPredicate exposes it under the name
     * "trigger".
     */
    private static final ActivePredicate<Lamp> triggerPredicate = new ActivePredicate<Lamp>() {
        @Override
        public boolean test(Lamp lamp) {
            return lamp.getTrigger().getCount() > 0;
        }
    };

    public static void addLampTriggeredListener(ILampTriggeredListener listener) {
        lampTriggeredListeners.add(listener);
    }

    public static void removeLampTriggeredListener(ILampTriggeredListener listener) {
        lampTriggeredListeners.remove(listener);
    }

    static void notifyLampTriggered(Lamp lamp) {
        for (ILampTriggeredListener listener : lampTriggeredListeners) {
            listener.lampTriggered(lamp);
        }
    }


    /**
     * Module state. processDeviceCommand writes parsed replies into it, and sendDeviceField reads
     * outgoing values from it.
     */
    static Device device = new Device();

    /**
     * Only a field with exactly one opcode can be queried; the query uses that opcode minus one,
     * the counterpart of sendDeviceField's plus one. Fields with several opcodes, or without
     * ModuleCommand, are ignored.
     */
    public static void queryDeviceField(String address) {
        Field deviceField = getClassField(Device.class, address);
        if (deviceField.isAnnotationPresent(ModuleCommand.class)) {
            ModuleCommand cmd = deviceField.getAnnotation(ModuleCommand.class);
            int[] opCodes = cmd.value();
            if (opCodes.length == 1) {
                sendCommand(commandFactory.createSimpleDeviceCommand(opCodes[0] - 1));
            }
        }
    }


    /**
     * For each ModuleCommand field of Device, every listed opcode gets a factory that builds an
     * IDeviceSetter. The setter holds a fresh instance of the field's type as its OBJECT command
     * part, and processDeviceCommand later calls setDevice to store that instance into the static
     * device. The field type needs an accessible no-argument constructor; otherwise the factory
     * throws an Error when invoked.
     */
    static void registerDeviceCommands() {
        for (Field field : Device.class.getDeclaredFields()) {
            if (field.isAnnotationPresent(ModuleCommand.class)) {
                ModuleCommand cmd = field.getAnnotation(ModuleCommand.class);
                for (int commandCode : cmd.value()) {
                    commandFactory.registerEntityDeviceCommand(commandCode, () -> {
                        try {
                            return new IDeviceSetter() {

                                @CommandPart(type = CommandPart.Type.OBJECT)
                                final Object parameter = field.getType().newInstance();

                                @Override
                                public void setDevice(Device device) {
                                    setFieldValue(device, makeField(field), parameter);
                                }

                                public Object getParameter() {
                                    return parameter;
                                }
                            };
                        } catch (Exception e) {
                            e.printStackTrace();
                            throw new Error("No default constructor of type " + field.getType().getCanonicalName(), e);
                        }
                    });
                }
            }
        }
    }


    /**
     * While true, both sendLampField variants ask for an answer even for a unicast target.
     */
    static boolean controllingField = false;
    /**
     * FIFO of outgoing commands; processCommandQueue sends at most one command per call.
     */
    static Queue<Command> commandQueue = new LinkedList<>();
    /**
     * Header opcode of the awaited reply, or -1 when nothing is outstanding. It is set to the sent
     * opcode plus one, so a command with header opcode 40 waits for 41.
     */
    private static int waitForReply = -1;
    /**
     * Time the last command left the queue; an outstanding reply counts as timed out 300 ms after
     * this.
     */
    private static Date lastSend = new Date();

    /**
     * A src of 65535 marks the address as group-level, so the group becomes the destination.
     */
    private static void sendLampCommand(LampAddress address, ILampCommand lampCommand) {
        int nid = address.getNid();
        int dst = address.getSrc();
        if (dst == 65535) {
            dst = address.getGrp();
        }
        sendLampCommand(nid, dst, lampCommand);
    }

    /**
     * Requires a valid network; otherwise the command is dropped and the UI is notified. For a
     * broadcast destination, a DPID simple command whose opcode OPCode.canDebug accepts is marked
     * noAnswer. The command is then wrapped with this host as source plus the given destination
     * and network, and queued.
     */
    public static void sendLampCommand(int nid, int dst, ILampCommand lampCommand) {
        if (LampAddress.isValidNetwork(nid)) {
            if (LampAddress.isBroadcastAddress(dst)) {
                if (lampCommand instanceof IDPIDCommand &&
                        lampCommand instanceof SimpleCommand &&
                        ILampCommand.OPCode.canDebug(lampCommand.getOpCode())) {

                    ((SimpleCommand) lampCommand).noAnswer();
                }
            }
            if (disableDebug && lampCommand instanceof SimpleCommand) {
                ((SimpleCommand) lampCommand).noDebug();
            }
            LampCommand lampCommand1 = new LampCommand(lampCommand);
            lampCommand1.setSrc(hostAddress);
            lampCommand1.setDst(dst);
            lampCommand1.setNid(nid);
            sendCommand(lampCommand1);
        } else {
            notifyUI(INotifyUI.NETWORK_ADDRESS_INVALID);
        }
    }

    /**
     * Queues the command and tries to send at once. If a reply is outstanding, the command waits
     * for processCommand or the 50 ms timer.
     */
    private static void sendCommand(Command command) {
        commandQueue.offer(command);
        processCommandQueue();
    }

    public static void sendLampCommand(ILampCommand lampCommand) {
        sendLampCommand(getNetworkAddress(), getSendAddress(), lampCommand);
    }

    public static void sendLampCommand(int dst, ILampCommand lampCommand) {
        sendLampCommand(getNetworkAddress(), dst, lampCommand);
    }

    public static void sendBroadcastLampCommand(ILampCommand lampCommand) {
        sendLampCommand(65535, lampCommand);
    }

    /**
     * Targets the current lamp's group in the selected network.
     */
    private static void sendGroupCommand(ILampCommand lampCommand) {
        sendLampCommand(currentLamp != null ? currentLamp.getAddress().getGrp() : 65535, lampCommand);
    }


    public static void sendLampCommand(Lamp lamp, ILampCommand lampCommand) {
        sendLampCommand(lamp.getAddress(), lampCommand);
    }

    /**
     * Reads the field's value from the given lamp once. Each target the processor receives then
     * gets that same value assigned and sent, which copies one lamp's setting to many.
     */
    public static ILampProcessor getSendFieldLampCommandProcessor(Lamp lamp, String field) {
        Object value = getFieldValue(lamp, field);
        return target -> setLampFieldFromUserAndSend(target, field, value);
    }

    public static ILampProcessor getSendSimpleLampCommandProcessor(ILampCommand lampCommand) {
        return lamp -> sendLampCommand(lamp, lampCommand);
    }


    public static void sendGroupCommand(LampAddress address, ILampCommand lampCommand) {
        sendLampCommand(address.getNid(), address.getGrp(), lampCommand);
    }

    /**
     * Header opcode 18 is handled as a lamp command and every other opcode as a device command.
     * When the opcode matches the awaited reply, the block is lifted and the next command goes out
     * right away instead of at the next timer tick.
     */
    static void processCommand(Command command) {
        int opCode = command.getHeader().getCommand();
        if (opCode == 18) {
            processLampCommand((LampCommand) command);
        } else {
            processDeviceCommand(command);
        }
        if (opCode == waitForReply) {
            waitForReply = -1;
            processCommandQueue();
        }
    }

    /**
     * Called from sendCommand, processCommand and the 50 ms timer. A blocked queue stays blocked
     * until 300 ms after the last send; it then reports a timeout and sends anyway.
     */
    static void processCommandQueue() {

        if (commandQueue.isEmpty()) {
            return;
        }
        Date now = new Date();
        boolean commandBlocked = waitForReply >= 0;
        if (commandBlocked && (now.getTime() - lastSend.getTime()) > 300) {
            // the reply did not arrive in time, send the next command anyway
            commandBlocked = false;
            notifyUI(INotifyUI.COMMAND_REPLY_TIMEOUT);
            Log.e("CommandWriter", "timeout");
        }
        if (!commandBlocked) {
            Command command = commandQueue.poll();
            commandFactory.sendCommand(command);
            lastSend = now;
            // No wait is armed while the factory reports the device as not ready, so the queue
            // drains on successive calls without blocking.
            if (commandFactory.isDeviceReady()) {

                waitForReply = command.getHeader().getCommand() + 1;
            }
        }
    }

    /**
     * Only a DeviceCommand whose parsed entity is an IDeviceSetter changes the module state;
     * anything else is ignored here.
     */
    private static void processDeviceCommand(Command command) {
        if (command instanceof DeviceCommand) {
            Object data = ((DeviceCommand) command).getEntity();
            if (data instanceof IDeviceSetter) {
                ((IDeviceSetter) data).setDevice(device);
            }
        }
    }

    interface IDeviceSetter {
        void setDevice(Device device);

    }

    /**
     * Adds the field to the lamp's query list and starts querying. Each reply passes through
     * setLampFieldFromDevice, which calls checkLampQuery again, so pending fields are queried one
     * after another.
     */
    static void updateField(Lamp lamp, String field) {
        lamp.getLampUpdate().addFieldToQuery(field);
        checkLampQuery(lamp);
    }

    static void updateFields(Lamp lamp, String[] fields) {
        lamp.getLampUpdate().addFieldsToQuery(fields);
        checkLampQuery(lamp);
    }

    /**
     * Adopts the address from a frame only when it names a real group (not 65535) and differs,
     * re-indexing through notifyLampAddress. For node types whose publish-address field still
     * needs an update, a tag destination in the same frame is taken directly as the value;
     * otherwise the field is queried from the lamp.
     */
    static void checkLampAddress(Lamp lamp, LampAddress newAddress, int dst) {
        if (newAddress.getGrp() != 65535 && lamp.getAddress().compareTo(newAddress) != 0) {
            LampAddress oldAddress = lamp.getAddress();
            lamp.setAddress(newAddress);
            notifyLampAddress(lamp, oldAddress);
        }
        String publishAddressField = getPublishAddressFieldByNodeType(lamp.getNodeType());
        if (publishAddressField != null) {

            if (lamp.getLampUpdate().needUpdate(publishAddressField)) {
                if (LampAddress.isTagAddress(dst)) {
                    setLampFieldFromDevice(lamp, publishAddressField, dst);
                } else {
                    updateField(lamp, publishAddressField);
                }
            }
        }
    }


    /**
     * Applies one incoming lamp frame. Frames from this host are ignored, and a payload
     * implementing ILampSetter writes itself into the resolved lamp. After the opcode-specific
     * step, every frame that got this far is passed to the command listeners for its opcode and
     * dpid.
     */
    static void processLampCommand(LampCommand lampCommand) {
        LampHeader lampHeader = lampCommand.getLampHeader();
        int dst = lampHeader.getDst();
        if (lampHeader.getSrc() == hostAddress) {
            return;
        }
        ILampSetter setter = null;
        if (lampCommand.getLampCommand() instanceof IGetEntity) {
            Object object = ((IGetEntity) lampCommand.getLampCommand()).getEntity();
            if (object instanceof ILampSetter) {
                setter = (ILampSetter) object;
            }
        }
        int opCode = lampCommand.getLampCommand().getOpCode();
        LampAddress address = lampCommand.getAddress();
        // Only beacon and heartbeat frames (opcodes 0, 10, 2 and 11) keep the group from the
        // frame; all others are looked up with group 65535. As a result, only those four frames
        // can create a lamp with a group or change its group.
        if (opCode != 0 && opCode != 10 && opCode != 2 && opCode != 11) {
            address.setGrp(65535);
        }
        Lamp lamp = getLamp(address);
        if (setter != null) {
            setter.setLamp(lamp);
        }
        LampAddress lampAddress = lamp.getAddress();
        switch (opCode) {
            // Heartbeat frames carry a node type byte. A valid reported type replaces a local type
            // of 0 or 1 only; an invalid one turns a type-0 node into type 1 when the frame
            // targets a group address. Either adoption also rechecks the address and the publish
            // field.
            case 2:
            case 11: {
                setLampFieldFromDevice(lamp, "heartbeat", null);
                int type = ((ByteEntity) ((EntityCommand) lampCommand.getLampCommand()).getEntity()).getValue();
                int localType = lamp.getNodeType();
                if (Info.INFO_TYPE.isValidType(type)) {
                    if (type != localType && (localType == 0 || localType == 1)) {
                        setLampFieldFromDevice(lamp, "info.type", type);
                        checkLampAddress(lamp, address, dst);
                    }
                } else if (localType == 0 && LampAddress.isGroupAddress(dst)) {
                    setLampFieldFromDevice(lamp, "info.type", 1);
                    checkLampAddress(lamp, address, dst);
                }
                break;
            }
            // Trigger frames count when sent to the lamp's group (or to any group when the lamp's
            // group is 65535), or to the tag the lamp publishes to. willTrigger then decides
            // whether the trigger is applied and announced or only logged.
            case 1:
                if (((LampAddress.isGroupAddress(dst) &&
                        (lampAddress.getGrp() == dst || lampAddress.getGrp() == 65535)) ||
                        (LampAddress.isTagAddress(dst) && getPublishAddress(lamp) == dst))) {
                    if (lamp.willTrigger()) {
                        setLampFieldFromDevice(lamp, "trigger", null);
                        notifyLampTriggered(lamp);
                        Log.i(TAG, lamp + " triggered");
                    } else {
                        Log.i(TAG, lamp + " trigger dropped");
                    }
                }
                break;
            // Beacon frames mark the lamp new, record the beacon and notify "new" listeners, which
            // also drive auto mode, before the address is checked.
            case 0:
            case 10:
                Log.i(TAG, lamp + "");
                mapNewLamp.put(lampAddress.uuidToString(), lamp);
                lamp.beacon();
                notifyLampFieldChanged(lamp, "new", ILampFieldChangedListener.From.DEVICE);
                checkLampAddress(lamp, address, dst);
                break;
            // Rebuilds the lamp's address, keeping the uuid, from the unicast, group and network
            // id in its network settings, unless these already match. The old address object is
            // passed on so the index can move.
            case 59: {
                Network network = lamp.getNetwork();
                if (lampAddress.getSrc() == network.getUnicastAddress() &&
                        lampAddress.getGrp() == network.getGroupAddress() &&
                        lampAddress.getNid() == network.getNetworkId()) {
                    break;
                }
                LampAddress newAddress = new LampAddress();
                newAddress.setUuid(lampAddress.getUuid());
                newAddress.setSrc(network.getUnicastAddress());
                newAddress.setGrp(network.getGroupAddress());
                newAddress.setNid(network.getNetworkId());
                lamp.setAddress(newAddress);
                notifyLampAddress(lamp, lampAddress);
                break;
            }
        }
        notifyCommand(lampCommand);

    }

    /**
     * Returns -1 for node types without a publish-address field.
     */
    private static int getPublishAddress(Lamp lamp) {
        String publishField = getPublishAddressFieldByNodeType(lamp.getNodeType());
        return publishField != null ? (int) getFieldValue(lamp, publishField) : -1;
    }

    private static void checkLampQuery(Lamp lamp) {
        String field = lamp.getLampUpdate().getNextFieldToQuery();
        if (field != null) {
            queryLampField(lamp, field);
        }
    }

    /**
     * Marks the field as received before storing it, then issues the next pending query, if any.
     */
    public static void setLampFieldFromDevice(Lamp lamp, String field, Object value) {
        lamp.getLampUpdate().updateField(field);
        setLampField(lamp, field, value, ILampFieldChangedListener.From.DEVICE);
        checkLampQuery(lamp);
    }

    public static void setLampFieldFromUser(Lamp lamp, String field, Object value) {
        setLampField(lamp, field, value, ILampFieldChangedListener.From.USER);
    }

    public static void setLampFieldFromUserAndSend(Lamp lamp, String field, Object value) {
        setLampField(lamp, field, value, ILampFieldChangedListener.From.USER);
        sendLampField(lamp, field);
    }

    public static void setLampFieldFromNetwork(Lamp lamp, String field, Object value) {
        setLampField(lamp, field, value, ILampFieldChangedListener.From.NET);
    }

    /**
     * Writes through the reflective path and notifies listeners of that exact field string. When
     * the lamp is the selected one but not the mirror object itself, the same value and
     * notification also go to currentLamp.
     */
    public static void setLampField(Lamp lamp, String field, Object value, ILampFieldChangedListener.From from) {
        setFieldValue(lamp, field, value);
        notifyLampFieldChanged(lamp, field, from);
        if (isCurrentLamp(lamp) && currentLamp != lamp) {
            setFieldValue(currentLamp, field, value);
            notifyLampFieldChanged(currentLamp, field, from);
        }
    }

    public static Field getObjectField(Object object, String field) {
        return getClassField(object.getClass(), field);
    }

    public static Field getLampField(String field) {
        return getClassField(Lamp.class, field);
    }

    /**
     * Walks a dotted path over declared types. Name segments resolve through
     * CommandFactory.findField, and numeric segments step into the array's component type. The
     * result is the last named field, so "preset.2" returns the preset array field itself. Any
     * lookup failure becomes an Error naming the failing segment.
     */
    public static Field getClassField(Class<?> cls, String field) {
        String[] paths = field.split("\\.");
        Field target = null;
        Class<?> pathCls = cls;
        for (String path : paths) {
            try {
                if (Character.isDigit(path.charAt(0))) {
                    pathCls = pathCls.getComponentType();
                } else {
                    Field uField = CommandFactory.findField(pathCls, path);
                    target = uField;
                    pathCls = uField.getType();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Error("Cannot get lamp field " + path + ", error: " + e.getMessage(), e);
            }
        }
        return target;
    }

    /**
     * Reads every segment but the last, indexing arrays on numeric segments, then assigns the last
     * segment on the object reached. Intermediate objects are therefore modified in place, never
     * replaced.
     */
    public static void setFieldValue(Object object, String field, Object value) {
        String[] paths = field.split("\\.");
        Object tobj = object;
        for (int i = 0; i < paths.length - 1; i++) {

            String path = paths[i];
            try {
                if (Character.isDigit(path.charAt(0))) {
                    int idx = Integer.parseInt(path);
                    tobj = Array.get(tobj, idx);
                } else {

                    Field uField = CommandFactory.findField(tobj.getClass(), path);
                    tobj = CommandFactory.getValue(tobj, uField);
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Error("Cannot get lamp field " + path + ", error:" + e.getMessage(), e);
            }
        }
        String path = paths[paths.length - 1];
        try {
            if (Character.isDigit(path.charAt(0))) {
                int idx = Integer.parseInt(path);
                Array.set(tobj, idx, value);
            } else {
                Field uField = CommandFactory.findField(tobj.getClass(), path);
                CommandFactory.setValue(tobj, uField, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Cannot set lamp field " + path + ", error:" + e.getMessage(), e);
        }
    }

    /**
     * Splits off the last segment as the field name, reads the parent path, and lets
     * CommandFactory.getFieldItem pick the element at index. A path that starts with a dot is
     * rejected.
     */
    public static Object getFieldItem(Object object, String field, int index) {
        int pos = field.lastIndexOf('.');
        Object parent;
        String name;
        if (pos > 0) {
            parent = getFieldValue(object, field.substring(0, pos));
            name = field.substring(pos + 1);
        } else if (pos == 0) {
            throw new Error("Invalid fieldString: " + field);
        } else {
            name = field;
            parent = object;
        }
        try {
            return CommandFactory.getFieldItem(parent, name, index);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Error("Cannot get lamp item " + field + "[" + index + "], error:" + e.getMessage(), e);
        }
    }

    /**
     * A path ending in a number, such as "preset.2", is delegated as getFieldItem(obj, "preset",
     * 2). Any other path is walked segment by segment, indexing arrays where a middle segment is
     * numeric.
     */
    public static Object getFieldValue(Object parent, String field) {
        if (field.matches(".+\\.\\d+$")) {
            int pos = field.lastIndexOf('.');
            int index = Integer.parseInt(field.substring(pos + 1));
            return getFieldItem(parent, field.substring(0, pos), index);
        } else {
            String[] paths = field.split("\\.");
            Object tobj = parent;
            for (String path : paths) {
                try {
                    if (Character.isDigit(path.charAt(0))) {
                        int idx = Integer.parseInt(path);
                        tobj = Array.get(tobj, idx);
                    } else {

                        Field uField = CommandFactory.findField(tobj.getClass(), path);
                        tobj = CommandFactory.getValue(tobj, uField);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    throw new Error("Cannot get lamp field " + path + ", error:" + e.getMessage(), e);
                }
            }
            return tobj;
        }
    }

    /**
     * Identical to getLamp(int, int), so it creates an entry when none exists; the second argument
     * is used as the src half of the key.
     */
    public static Lamp findLamp(int nid, int gid) {
        return getLamp(nid, gid);
    }


    public static void queryLampFields(String[] addresses) {
        for (String address : addresses) {
            sendLampCommand(createLampValueGetCommand(address));
        }
    }

    public static void queryLampField(String address) {
        sendLampCommand(createLampValueGetCommand(address));
    }

    public static void queryLampField(Lamp lamp, String address) {
        sendLampCommand(lamp, createLampValueGetCommand(address));
    }

    /**
     * Decodes a binding (opcode above the low byte, dpid in the low byte) and queries with the
     * bound opcode minus one; dpid 0xff marks a binding without dpid. A binding of opcode 80 with
     * dpid 5, stored as 20485, becomes a DPID get with 79 and 5.
     */
    public static ILampCommand createLampValueGetCommand(String address) {
        if (!mapFieldToCommand.containsKey(address)) {
            throw new Error("Field " + address + " is not registered");
        }
        Integer opCode = mapFieldToCommand.get(address);
        int cmdop = (opCode >> 8) - 1;
        int dpid = opCode & 0xff;
        if (dpid == 0xff) {
            return createSimpleCommand(cmdop);
        }
        return createSimpleDPIDCommand(cmdop, dpid);
    }

    public static boolean isControllingField() {
        return controllingField;
    }

    public static void setControllingField(boolean controllingField) {
        LampManager.controllingField = controllingField;
    }

    /**
     * Sends the current lamp's value to the selected send address. An answer is requested when
     * controllingField is set or the send address is broadcast.
     */
    public static void sendLampField(String field) {
        if (currentLamp != null) {
            sendLampCommand(createLampValueSetCommand(currentLamp, field, controllingField || LampAddress.isBroadcastAddress(getSendAddress())));
        }
    }

    /**
     * Wraps a raw argument in the entity class its CommandPart type names; OBJECT passes the
     * argument through unchanged. Types without a case here, such as BIT_ARRAY or BIT_SET, throw
     * an Error.
     */
    static Object createEntityByPart(CommandPart annotation, Object arg) {
        Object part;
        switch (annotation.type()) {
            case BYTE:
                part = new ByteEntity((int) arg);
                break;
            case ADDRESS:
                part = new AddressEntity((int) arg);
                break;
            case SHORT:
                part = new ShortEntity((int) arg);
                break;
            case INT:
                part = new IntEntity((int) arg);
                break;
            case ENUM:
                part = new EnumEntity((Enum<?>) arg);
                break;
            case ARRAY:
                part = new ArrayEntity((byte[]) arg);
                break;
            case BYTE_ARRAY:
                part = new ByteArrayEntity((int[]) arg);
                break;
            case ADDRESS_ARRAY:
                part = new AddressArrayEntity((int[]) arg);
                break;
            case OBJECT:
                part = arg;
                break;
            default:
                throw new Error("Cannot convert argument to command part");
        }
        return part;
    }

    /**
     * Ignores method names without a binding. Otherwise the call runs now, or in auto mode is
     * stored for the next qualifying lamp.
     */
    public static void callLampMethod(Lamp lamp, String method, Object... args) {
        if (mapMethodToCommand.containsKey(method)) {
            processLamp(lamp, getCallLampMethodCommandProcessor(lamp, method, args));
        }
    }

    /**
     * Resolves a bound path of the form "field.method" or a bare Lamp method name. The prefix is
     * read from the given lamp only to find the class, and the first public method with that name
     * and argument count is used. The returned processor invokes the method on each target's own
     * sub-object with the raw arguments, then sends that target's command. Unbound names, or no
     * matching method, return ERROR_CONSUMER, which does nothing.
     */
    public static ILampProcessor getCallLampMethodCommandProcessor(Lamp lamp, String method, Object... args) {
        Integer opCode = mapMethodToCommand.get(method);
        if (opCode == null) {
            return ERROR_CONSUMER;
        }
        Object obj = lamp;
        int pos = method.lastIndexOf('.');
        String field = null;
        String name;
        if (pos > 0) {
            field = method.substring(0, pos);
            name = method.substring(pos + 1);
            obj = getFieldValue(obj, field);
        } else {
            name = method;
        }
        for (Method m : obj.getClass().getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (m.getName().equals(name) && params.length == args.length) {
                Object[] mArgs = new Object[args.length];
                int j = 0;
                int uuidIndex = -1;
                // getParameterAnnotations gives one array per parameter, so j tracks the parameter
                // index. Only the first CommandPart is used, the uuid parameter is left empty for
                // bind to fill, and parameters without the annotation stay null.
                for (Annotation[] annotations : m.getParameterAnnotations()) {
                    for (Annotation annotation : annotations) {
                        if (annotation instanceof CommandPart) {
                            CommandPart part = (CommandPart) annotation;
                            if (part.uuid()) {
                                uuidIndex = j;
                            } else {
                                Object parameter = createEntityByPart(part, args[j]);
                                mArgs[j] = parameter;
                            }
                            break;
                        }
                    }
                    j++;
                }
                // The entity and its converted arguments are built once here and reused for every
                // target the processor is applied to.
                final MethodArgumentEntity entity = new MethodArgumentEntity(opCode, mArgs, uuidIndex);
                final String fieldPath = field;
                return target -> {
                    Object tar = target;
                    if (fieldPath != null) {
                        tar = getFieldValue(target, fieldPath);
                    }
                    try {
                        m.invoke(tar, args);
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                        throw new Error("The method is not public", e);
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                        throw new Error("Cannot call method " + name, e);
                    }
                    entity.bind(target);
                };
            }
        }
        return ERROR_CONSUMER;
    }

    /**
     * Carries a bound method's converted arguments as a single OBJECT_ARRAY part. The binding int
     * is split into opcode (the byte above the dpid) and dpid, so 20485 gives opcode 80 and dpid
     * 5.
     */
    static class MethodArgumentEntity {

        final int opCode;
        final int dpid;
        @CommandPart(type = CommandPart.Type.OBJECT_ARRAY, length = 0)
        final Object[] value;
        final int uuidIndex;

        MethodArgumentEntity(int op, Object[] arguments) {
            this(op, arguments, -1);
        }

        MethodArgumentEntity(int op, Object[] arguments, int uuidIndex) {
            if (uuidIndex >= arguments.length) {
                throw new Error("Uuid index out of range");
            }
            this.opCode = (op >> 8) & 0xff;
            this.dpid = op & 0xff;
            this.value = arguments;
            this.uuidIndex = uuidIndex;
        }

        public Object[] getValue() {
            return value;
        }

        /**
         * Fills the uuid slot with this target's uuid, overwriting the previous target's value in
         * the shared array. A dpid of 0xff sends the bound opcode unchanged, while DPID bindings
         * send the opcode minus three, so 80 with dpid 5 goes out as 77 with dpid 5. With no
         * arguments a simple command is sent instead.
         */
        public void bind(Lamp lamp) {
            if (uuidIndex >= 0) {
                value[uuidIndex] = new ArrayEntity(lamp.getAddress().getUuid());
            }
            ILampCommand command;
            if (dpid == 0xff) {
                command = value.length > 0 ? createEntityCommand(opCode, this) : createSimpleCommand(opCode);
            } else {
                command = value.length > 0 ? createEntityDPIDCommand(opCode - 3, dpid, this) : createSimpleDPIDCommand(opCode - 3, dpid);

            }
            sendLampCommand(lamp, command);
        }
    }

    public static boolean hasFieldCommand(String address) {
        return mapFieldToCommand.containsKey(address);
    }

    public interface IValueSource {
        ILampFieldChangedListener.From getSource();
    }

    /**
     * Tells listeners where a change came from: DEVICE for parsed replies, USER for local edits
     * and NET for setLampFieldFromNetwork.
     */
    public interface ILampFieldChangedListener {
        enum From {
            MEMORY,
            DEVICE,
            USER,
            NET
        }

        void lampFieldChanged(Lamp lamp, String field, From from);
    }


    public interface ILampProcessor extends Consumer<Lamp> {
        default String getName() {
            return "";
        }
    }

    public interface ILampSet {
        Set<Lamp> getLampSet();
    }

    static final ILampProcessor ERROR_CONSUMER = target -> {
    };

    /**
     * In auto mode nothing is sent now. Instead, a processor is stored that sends the value as
     * read from this lamp at this moment, with an answer requested, to the next qualifying lamp.
     * Otherwise the value goes to this lamp, asking for an answer only under controllingField or a
     * broadcast src.
     */
    public static void sendLampField(Lamp lamp, String field) {
        if (autoMode) {
            setAutoCommandProcessor(getSendSimpleLampCommandProcessor(createLampValueSetCommand(lamp, field, true)));
        } else {
            sendLampCommand(lamp, createLampValueSetCommand(lamp, field, controllingField || LampAddress.isBroadcastAddress(lamp.getAddress().getSrc())));
        }

    }

    static final ILampProcessor EMPTY_CONSUMER = target -> {
    };

    /**
     * Turns a bound field's current value into a set command. The opcode is the bound one minus 2
     * when an answer is wanted and minus 3 otherwise, so a binding of 80 sends 78 or 77. Integers
     * become one-byte entities unless the field's CommandPart says ADDRESS, SHORT or INT. Enums
     * become EnumEntity, and other objects are sent as the entity itself.
     */
    public static ILampCommand createLampValueSetCommand(Lamp lamp, String field, boolean answer) {
        if (!mapFieldToCommand.containsKey(field)) {
            throw new Error("Field " + field + " is not registered");
        }
        Object value = getFieldValue(lamp, field);

        ILampCommand result;
        Integer opCode = mapFieldToCommand.get(field);
        int cmdOp = opCode >> 8;
        if (answer) {
            cmdOp -= 2;
        } else {
            cmdOp -= 3;
        }
        int dpid = opCode & 0xff;
        if (dpid == 0xff) {
            if (value.getClass() == int.class || value.getClass() == Integer.class) {
                result = createOneByteEntityCommand(cmdOp, (int) value);
            } else {
                result = createEntityCommand(cmdOp, value);
            }
        } else {

            if (value.getClass() == int.class || value.getClass() == Integer.class) {
                Field lampField = getLampField(field);
                if (lampField.isAnnotationPresent(CommandPart.class)) {
                    CommandPart annotation = lampField.getAnnotation(CommandPart.class);
                    if (annotation.type() == CommandPart.Type.BYTE) {
                        result = createOneByteEntityDPIDCommand(cmdOp, dpid, (int) value);
                    } else if (annotation.type() == CommandPart.Type.ADDRESS) {
                        result = createEntityDPIDCommand(cmdOp, dpid, new AddressEntity((int) value));
                    } else if (annotation.type() == CommandPart.Type.SHORT) {
                        result = createEntityDPIDCommand(cmdOp, dpid, new ShortEntity((int) value));
                    } else if (annotation.type() == CommandPart.Type.INT) {
                        result = createEntityDPIDCommand(cmdOp, dpid, new IntEntity((int) value));

                    } else {
                        result = createOneByteEntityDPIDCommand(cmdOp, dpid, (int) value);

                    }
                } else {

                    result = createOneByteEntityDPIDCommand(cmdOp, dpid, (int) value);
                }
            } else if (value.getClass().isEnum()) {
                result = createEntityDPIDCommand(cmdOp, dpid, new EnumEntity((Enum) value));
            } else {
                result = createEntityDPIDCommand(cmdOp, dpid, value);

            }


        }
        return result;
    }

    /**
     * Listeners keyed by exact field path. Lists are created on first lookup, so notifying a field
     * nobody watches leaves an empty list in the map.
     */
    protected static Map<String, List<ILampFieldChangedListener>> lampFieldChangedListeners = new HashMap<>();

    static List<ILampFieldChangedListener> getLampFieldChangeListeners(String field) {
        List<ILampFieldChangedListener> list;
        if (lampFieldChangedListeners.containsKey(field)) {
            list = lampFieldChangedListeners.get(field);
        } else {
            list = new ArrayList<>();
            lampFieldChangedListeners.put(field, list);
        }
        return list;
    }

    /**
     * Registers under every prefix of the path that has a command binding. For "settings.x" with
     * only "settings" bound, the listener is stored under "settings". Only when no prefix is bound
     * does it go under the full path. "new" is bound to -1 in registerLampCommands, so it also
     * registers directly.
     */
    public static void addLampFieldChangedListener(String field, ILampFieldChangedListener listener) {
        String[] fields = field.split("\\.");
        String path = "";
        int bindCount = 0;
        for (int i = 0; i < fields.length; i++) {
            final String subField = fields[i];
            path += subField;
            if (mapFieldToCommand.containsKey(path)) {

                getLampFieldChangeListeners(path).add(listener);
                bindCount++;

            }
            path += ".";
        }
        if (bindCount == 0) {
            getLampFieldChangeListeners(field).add(listener);
        }
    }

    /**
     * Mirrors the prefix walk of addLampFieldChangedListener, so it must be given the same path
     * that was used to add.
     */
    public static void removeLampFieldChangedListener(String field, ILampFieldChangedListener listener) {
        String[] fields = field.split("\\.");
        String path = "";
        int bindCount = 0;
        for (int i = 0; i < fields.length; i++) {
            final String subField = fields[i];
            path += subField;
            if (mapFieldToCommand.containsKey(path)) {

                getLampFieldChangeListeners(path).remove(listener);
                bindCount++;

            }
            path += ".";
        }
        if (bindCount == 0) {
            getLampFieldChangeListeners(field).remove(listener);
        }
    }

    /**
     * Only listeners stored under exactly this string are called, which is why registration
     * happens on the bound prefixes a change is reported under.
     */
    public static void notifyLampFieldChanged(Lamp lamp, String field, ILampFieldChangedListener.From from) {
        for (ILampFieldChangedListener listener : getLampFieldChangeListeners(field)) {
            listener.lampFieldChanged(lamp, field, from);
        }
    }

    interface ILampSetter {
        void setLamp(Lamp lamp);

    }

    /**
     * Base of the payloads the command factory creates for bound lamp fields. A subclass's
     * CommandPart field receives the parsed data, and setLamp stores getParameter into the bound
     * field as a device update. The Field is resolved in the constructor, so an unknown path fails
     * when the payload is created.
     */
    static abstract class LampSetter<T> implements ILampSetter {
        final String fieldString;
        final Field field;

        protected LampSetter(String fieldString) {
            this.fieldString = fieldString;
            field = getLampField(fieldString);
        }

        @Override
        public void setLamp(Lamp lamp) {
            setLampFieldFromDevice(lamp, fieldString, getParameter());
        }

        abstract T getParameter();
    }

    /**
     * Holds an IIntValue entity whose width getLampSetterByField chose from the field's
     * CommandPart type; getParameter unwraps it to an Integer.
     */
    static class IntLampSetter extends LampSetter<Integer> {
        @CommandPart(type = CommandPart.Type.OBJECT)
        IIntValue value;

        protected IntLampSetter(IIntValue value, String fieldString) {
            super(fieldString);
            this.value = value;
        }

        @Override
        public Integer getParameter() {
            return value.getValue();
        }

        public IIntValue getValue() {
            return value;
        }

        public void setValue(IIntValue value) {
            this.value = value;
        }
    }

    /**
     * Raw byte payload whose array is pre-sized to the field's CommandPart length.
     */
    static class ArrayLampSetter extends LampSetter<byte[]> {
        @CommandPart(type = CommandPart.Type.ARRAY)
        byte[] parameter;

        protected ArrayLampSetter(int length, String fieldString) {
            super(fieldString);
            parameter = new byte[length];
        }

        @Override
        byte[] getParameter() {
            return parameter;
        }

        public void setParameter(byte[] parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * Bit-array payload whose int array is pre-sized to the field's CommandPart length.
     */
    static class BitArrayLampSetter extends LampSetter<int[]> {
        @CommandPart(type = CommandPart.Type.BIT_ARRAY)
        int[] parameter;

        protected BitArrayLampSetter(int length, String fieldString) {
            super(fieldString);
            parameter = new int[length];
        }

        @Override
        int[] getParameter() {
            return parameter;
        }

        public void setParameter(int[] parameter) {
            this.parameter = parameter;
        }
    }


    /**
     * Byte-per-element payload whose int array is pre-sized to the field's CommandPart length.
     */
    static class ByteArrayLampSetter extends LampSetter<int[]> {
        @CommandPart(type = CommandPart.Type.BYTE_ARRAY)
        int[] parameter;

        protected ByteArrayLampSetter(int length, String fieldString) {
            super(fieldString);
            parameter = new int[length];
        }

        @Override
        int[] getParameter() {
            return parameter;
        }

        public void setParameter(int[] parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * Address-per-element payload whose int array is pre-sized to the field's CommandPart length.
     */
    static class WordArrayLampSetter extends LampSetter<int[]> {
        @CommandPart(type = CommandPart.Type.ADDRESS_ARRAY)
        int[] parameter;

        protected WordArrayLampSetter(int length, String fieldString) {
            super(fieldString);
            parameter = new int[length];
        }

        @Override
        int[] getParameter() {
            return parameter;
        }

        public void setParameter(int[] parameter) {
            this.parameter = parameter;
        }
    }

    /**
     * Instantiates the field's type, or its component type for an array field, as the OBJECT part
     * to be filled. The type needs an accessible no-argument constructor, or construction throws
     * an Error.
     */
    static class EntityLampSetter extends LampSetter<Object> {
        @CommandPart(type = CommandPart.Type.OBJECT)
        final Object parameter;

        protected EntityLampSetter(String fieldString) {
            super(fieldString);

            try {
                if (field.getType().isArray()) {
                    parameter = field.getType().getComponentType().newInstance();
                } else {
                    parameter = field.getType().newInstance();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new Error("No default constructor of type " + field.getType().getCanonicalName(), e);
            }
        }

        @Override
        public Object getParameter() {
            return parameter;
        }
    }

    /**
     * mapFieldToCommand maps a field path to its binding int (opcode << 8 | dpid, with dpid 0xff
     * for none), and mapCommandToField maps back. A later binding with the same key replaces the
     * earlier one.
     */
    static Map<Integer, String> mapCommandToField = new HashMap<>();
    static Map<String, Integer> mapFieldToCommand = new HashMap<>();

    /**
     * Maps a bare Lamp method name, or a "field.method" path, to its binding int.
     */
    static Map<String, Integer> mapMethodToCommand = new HashMap<>();

    static void addCommandBinding(int opCode, String field) {
        mapCommandToField.put(opCode, field);
        mapFieldToCommand.put(field, opCode);
    }

    static int makeSimpleCommandInt(int opCode) {
        return makeCommandInt(opCode, 0xff);
    }

    static String makeField(String field, String subField) {
        return field + "." + subField;
    }

    static String makeArrayField(String field, int index) {
        return field + "." + index;
    }

    static String makeField(Field field) {
        return field.getName();
    }

    static String makeField(Field field, Field subField) {
        return makeField(field.getName(), subField.getName());
    }

    static String makeArrayField(Field field, int index) {
        return makeArrayField(field.getName(), index);
    }

    static String makeArrayField(Field field, Field subField, int index) {
        return makeArrayField(makeField(field, subField), index);
    }

    /**
     * Opcode 79 with dpid 27 gives 79 * 256 + 27 = 20251; dpid 0xff marks a binding without dpid.
     */
    static int makeCommandInt(int opCode, int dpid) {
        return opCode << 8 | dpid;
    }

    /**
     * Besides recording the binding, registers with the factory so that an incoming DPID command
     * with this opcode and dpid is parsed into the field's setter.
     */
    static void addDPIDCommandBinding(int opCode, int dpid, String field) {
        addCommandBinding(makeCommandInt(opCode, dpid), field);
        commandFactory.registerEntityDPIDCommand(opCode, dpid, () -> {
            return getLampSetterByField(field);
        });
    }


    /**
     * Chooses the payload from the field's CommandPart type: BIT_SET of up to 8 bits reads as a
     * byte, wider as a short. Without the annotation, an int field or int array reads as a byte
     * and anything else as an object.
     */
    static ILampSetter getLampSetterByField(String fieldString) {
        Field field = getLampField(fieldString);
        if (field.isAnnotationPresent(CommandPart.class)) {
            CommandPart part = field.getAnnotation(CommandPart.class);
            switch (part.type()) {
                case BYTE:
                    return new IntLampSetter(new ByteEntity(), fieldString);
                case ADDRESS:
                    return new IntLampSetter(new AddressEntity(), fieldString);
                case SHORT:
                    return new IntLampSetter(new ShortEntity(), fieldString);
                case INT:
                    return new IntLampSetter(new IntEntity(), fieldString);
                case ARRAY:
                    return new ArrayLampSetter(part.length(), fieldString);
                case BYTE_ARRAY:
                    return new ByteArrayLampSetter(part.length(), fieldString);
                case ADDRESS_ARRAY:
                    return new WordArrayLampSetter(part.length(), fieldString);
                case BIT_ARRAY:
                    return new BitArrayLampSetter(part.length(), fieldString);
                case BIT_SET:
                    if (part.bitLength() <= 8) {
                        return new IntLampSetter(new ByteEntity(), fieldString);
                    } else {
                        return new IntLampSetter(new ShortEntity(), fieldString);
                    }
                case OBJECT:
                    return new EntityLampSetter(fieldString);
                default:
                    return new IntLampSetter(new ByteEntity(), fieldString);
            }
        } else {
            Class<?> type = field.getType();
            if (type.isArray()) {
                type = type.getComponentType();
            }
            if (type == int.class || type == Integer.class) {
                return new IntLampSetter(new ByteEntity(), fieldString);
            } else {
                return new EntityLampSetter(fieldString);
            }
        }
    }

    /**
     * Besides recording the binding, registers a non-DPID entity command for this opcode that
     * parses into the field's setter.
     */
    static void addSimpleCommandBinding(int opCode, String field) {
        addCommandBinding(makeSimpleCommandInt(opCode), field);
        commandFactory.registerEntityCommand(opCode, () -> {
            return getLampSetterByField(field);
        });

    }

    /**
     * These Field overloads only record the binding; unlike the String overloads, they register no
     * parser with the factory.
     */
    static void addSimpleCommandBinding(int opCode, Field field) {
        addCommandBinding(makeSimpleCommandInt(opCode), makeField(field));
    }

    static void addDPIDCommandBinding(int opCode, int dpid, Field field) {
        addCommandBinding(makeCommandInt(opCode, dpid), makeField(field));
    }

    static void addDPIDCommandBinding(int opCode, int dpid, Field field, Field subField) {
        addCommandBinding(makeCommandInt(opCode, dpid), makeField(field, subField));
    }

    static void addDPIDCommandBinding(int opCode, int dpid, Field field, int index) {
        addCommandBinding(makeCommandInt(opCode, dpid), makeArrayField(field, index));
    }

    /**
     * Registers parsers for the frames processLampCommand handles specially: opcode 1 with no
     * payload, opcodes 2 and 11 with one ByteEntity, and DPID 79/27 filling "settings". Field
     * bindings and device bindings follow.
     */
    static void registerLampCommands() {
        commandFactory.registerSimpleCommand(1);
        commandFactory.registerEntityCommand(2, () -> new ByteEntity());
        commandFactory.registerEntityCommand(11,
                () -> new ByteEntity());
        commandFactory.registerEntityDPIDCommand(79, 27,
                () -> new EntityLampSetter("settings"));
        // -1 gives "new" a binding entry so field listeners bind to it directly, without any real
        // command behind it.
        mapFieldToCommand.put("new", -1);
        registerLampSetCommands();
        registerDeviceCommands();
    }

    /**
     * Scans Lamp fields carrying LampOpCode and binds each listed opcode. LampDPID binds the whole
     * field to one dpid, and LampNoDPID binds it to the plain opcode. Finally, annotated public
     * Lamp methods are bound by their bare names.
     */
    static void registerLampSetCommands() {
        for (Field field : CommandFactory.getDeclaredFields(Lamp.class)) {
            if (field.isAnnotationPresent(LampOpCode.class)) {
                int[] opCodes = field.getAnnotation(LampOpCode.class).value();
                for (int opcode : opCodes) {
                    if (field.isAnnotationPresent(LampDPID.class)) {
                        LampDPID lampDPID = field.getAnnotation(LampDPID.class);
                        int dpid = lampDPID.value();
                        addDPIDCommandBinding(opcode, dpid, makeField(field));
                    } else if (field.isAnnotationPresent(LampNoDPID.class)) {
                        addSimpleCommandBinding(opcode, makeField(field));
                    }
                    // An array field with LampDPIDRange binds each element to consecutive dpids:
                    // min 10 and max 13 bind element 0 to dpid 10 through element 3 to dpid 13.
                    if (field.getType().isArray()) {
                        if (field.isAnnotationPresent(LampDPIDRange.class)) {
                            LampDPIDRange range = field.getAnnotation(LampDPIDRange.class);
                            int min = range.min();
                            int max = range.max();
                            for (int i = min; i <= max; i++) {
                                addDPIDCommandBinding(opcode, i, makeArrayField(field, i - min));
                            }
                        }
                    } else {
                        // For an object field, annotated sub-fields become "field.sub" bindings
                        // and annotated public methods become "field.method" bindings. A
                        // LampOpCode on the member overrides the outer opcode.
                        if (!field.getType().isPrimitive()) {
                            for (Field subField : field.getType().getDeclaredFields()) {
                                int op;
                                if (subField.isAnnotationPresent(LampOpCode.class)) {
                                    op = subField.getAnnotation(LampOpCode.class).value()[0];
                                } else {
                                    op = opcode;
                                }
                                if (subField.isAnnotationPresent(LampDPID.class)) {
                                    addDPIDCommandBinding(op, subField.getAnnotation(LampDPID.class).value(), makeField(field, subField));
                                } else if (subField.isAnnotationPresent(LampDPIDRange.class)) {
                                    LampDPIDRange range = subField.getAnnotation(LampDPIDRange.class);
                                    int min = range.min();
                                    int max = range.max();
                                    for (int i = min; i <= max; i++) {
                                        addDPIDCommandBinding(op, i, makeArrayField(field, subField, i - min));
                                    }
                                }
                            }
                            for (Method method : field.getType().getMethods()) {
                                int op;
                                if (method.isAnnotationPresent(LampOpCode.class)) {
                                    op = method.getAnnotation(LampOpCode.class).value()[0];
                                } else {
                                    op = opcode;
                                }
                                if (method.isAnnotationPresent(LampDPID.class)) {
                                    int dpid = method.getAnnotation(LampDPID.class).value();
                                    addMethodBinding(makeField(field.getName(), method.getName()),
                                            makeCommandInt(op, dpid));
                                } else if (method.isAnnotationPresent(LampNoDPID.class)) {
                                    addMethodBinding(makeField(field.getName(), method.getName()),
                                            makeSimpleCommandInt(op));
                                }
                            }
                        }

                    }

                }
            }
        }
        for (Method method : Lamp.class.getMethods()) {
            if (method.isAnnotationPresent(LampOpCode.class)) {
                int opCode = method.getAnnotation(LampOpCode.class).value()[0];
                if (method.isAnnotationPresent(LampDPID.class)) {
                    int dpid = method.getAnnotation(LampDPID.class).value();
                    addMethodBinding(method.getName(), makeCommandInt(opCode, dpid));
                } else if (method.isAnnotationPresent(LampNoDPID.class)) {
                    addMethodBinding(method.getName(), makeSimpleCommandInt(opCode));
                }
            }
        }

    }

    private static final CommandFactory commandFactory = CommandFactory.getInstance();

    private static void addMethodBinding(String method, int opCode) {
        mapMethodToCommand.put(method, opCode);
    }

    public static boolean hasMethodCommand(String method) {
        return mapMethodToCommand.containsKey(method);
    }

    public static ILampCommand createSimpleCommand(int opCode) {
        return commandFactory.createSimpleCommand(opCode);
    }

    public static ILampCommand createSimpleDPIDCommand(int opCode, int dpid) {
        return commandFactory.createSimpleDPIDCommand(opCode, dpid);
    }

    public static <T> ILampCommand createEntityDPIDCommand(int opCode, int dpid, T data) {
        return commandFactory.createEntityDPIDCommandByEntity(opCode, dpid, data);
    }

    public static <T> ILampCommand createEntityCommand(int opCode, T data) {
        return commandFactory.createEntityCommandByEntity(opCode, data);
    }


    /**
     * Wraps the int in an anonymous object whose only field carries a CommandPart with default
     * settings, so the entity consists of that value alone.
     */
    public static ILampCommand createOneByteEntityDPIDCommand(int opCode, int dpid, int value) {
        return createEntityDPIDCommand(opCode, dpid, new Object() {
            @CommandPart
            final int action = value;

            public int getAction() {
                return action;
            }
        });
    }


    public static ILampCommand createOneByteEntityCommand(int opCode, int value) {
        return createEntityCommand(opCode, new Object() {
            @CommandPart
            final int action = value;

            public int getAction() {
                return action;
            }
        });
    }

    /**
     * Listeners by opcode, then by dpid, with -1 standing for commands without a dpid. Inner maps
     * and lists are created on lookup.
     */
    static Map<Integer, Map<Integer, List<Consumer<LampCommand>>>> commandListeners = new HashMap<>();

    /**
     * Iterates over a copy, so one-time listeners can unregister themselves during the call.
     */
    static void notifyCommand(int op, int dpid, LampCommand command) {
        for (Consumer<LampCommand> listener : new ArrayList<>(getCommandListeners(op, dpid))) {
            listener.accept(command);
        }

    }

    static void notifyCommand(LampCommand lampCommand) {
        ILampCommand command = lampCommand.getLampCommand();
        if (command instanceof IDPIDCommand) {
            notifyCommand(command.getOpCode(), ((IDPIDCommand) command).getDpid(), lampCommand);
        } else {
            notifyCommand(command.getOpCode(), -1, lampCommand);
        }
    }

    static List<Consumer<LampCommand>> getCommandListeners(int op, int dpid) {
        Map<Integer, List<Consumer<LampCommand>>> opListeners;
        if (commandListeners.containsKey(op)) {
            opListeners = commandListeners.get(op);
        } else {
            opListeners = new HashMap<>();
            commandListeners.put(op, opListeners);
        }
        List<Consumer<LampCommand>> dpidListeners;
        if (opListeners.containsKey(dpid)) {
            dpidListeners = opListeners.get(dpid);
        } else {
            dpidListeners = new ArrayList<>();
            opListeners.put(dpid, dpidListeners);
        }
        return dpidListeners;
    }

    public static void registerCommandListener(int op, int dpid, Consumer<LampCommand> listener) {
        List<Consumer<LampCommand>> listeners = getCommandListeners(op, dpid);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregisterCommandListener(int op, int dpid, Consumer<LampCommand> listener) {
        List<Consumer<LampCommand>> listeners = getCommandListeners(op, dpid);
        listeners.remove(listener);
    }

    /**
     * Wraps the listener so it unregisters after its first call. Because each wrapper is a new
     * object, the duplicate check in registerCommandListener never merges repeated registrations
     * of the same listener.
     */
    public static void registerOneTimeCommandListener(int op, int dpid, final Consumer<LampCommand> listener) {
        registerCommandListener(op, dpid, new Consumer<LampCommand>() {
            @Override
            public void accept(LampCommand command) {
                listener.accept(command);
                unregisterCommandListener(op, dpid, this);
            }
        });
    }

    /**
     * Listens for the request opcode plus one with the same dpid, and registers before the request
     * is queued.
     */
    public static void sendSimpleDPIDCommandAndListen(Lamp lamp, int op, int dpid, Consumer<LampCommand> listener) {
        registerOneTimeCommandListener(op + 1, dpid, listener);
        sendLampCommand(lamp, createSimpleDPIDCommand(op, dpid));
    }

    public static void sendSimpleDPIDCommandAndListen(int op, int dpid, Consumer<LampCommand> listener) {
        registerOneTimeCommandListener(op + 1, dpid, listener);
        sendLampCommand(createSimpleDPIDCommand(op, dpid));
    }

    /**
     * Listens for the opcode plus three with the same dpid, or -1, then sends to the selected
     * address. For a set built with an answer from binding 80, the sent opcode is 78 and the
     * awaited one 81.
     */
    public static void sendLampCommandAndListen(ILampCommand lampCommand, Consumer<LampCommand> listener) {
        int op = lampCommand.getOpCode();
        int dpid = -1;
        if (lampCommand instanceof IDPIDCommand) {
            dpid = ((IDPIDCommand) lampCommand).getDpid();
        }
        registerOneTimeCommandListener(op + 3, dpid, listener);
        sendLampCommand(lampCommand);
    }

    /**
     * Entity DPID command 60 carrying the address as an AddressEntity; subscribe uses dpid 6 and
     * unsubscribe uses dpid 7.
     */
    static ILampCommand createSubscribeCommand(int groupOrTagAddress) {
        return createEntityDPIDCommand(60, 6, new AddressEntity(groupOrTagAddress));
    }

    /**
     * Records the tag on the currentLamp mirror, not on the registry lamp, then sends to the
     * selected send address.
     */
    public static void subscribe(int groupOrTagAddress) {
        getCurrentLamp().getTag().addTag(groupOrTagAddress);
        sendLampCommand(createSubscribeCommand(groupOrTagAddress));
    }

    static ILampCommand createUnsubscribeCommand(int groupOrTagAddress) {
        return createEntityDPIDCommand(60, 7, new AddressEntity(groupOrTagAddress));
    }

    public static void unsubscribe(int groupOrTagAddress) {
        getCurrentLamp().getTag().removeTag(groupOrTagAddress);
        sendLampCommand(createUnsubscribeCommand(groupOrTagAddress));
    }


    static Scene copyPasteScene = new Scene();

    /**
     * Puts a clone of the preset into settings and sends it; a preset index outside the array is
     * ignored.
     */
    public static void copySceneToCurrent(Lamp lamp, int preset) {
        if (preset >= 0 && preset < lamp.getPreset().length) {
            setLampFieldFromUserAndSend(lamp, "settings", lamp.getPreset()[preset].clone());
        }
    }

    /**
     * A negative preset copies the live settings, and an index past the end is ignored. A clone is
     * kept, so later edits to the lamp do not alter the clipboard.
     */
    public static void copySceneFrom(Lamp lamp, int preset) {
        if (preset >= lamp.getPreset().length) {
            return;
        }
        Scene scene = preset >= 0 ? lamp.getPreset()[preset] : lamp.getSettings();
        copyPasteScene = scene.clone();
    }

    /**
     * Preset 0 or below targets settings with scene number 0; a positive preset n targets preset n
     * with scene number n. The clipboard's values are assigned into the existing scene object, and
     * listeners are notified; nothing is sent.
     */
    public static void pasteSceneTo(Lamp lamp, int preset) {
        if (preset >= lamp.getPreset().length) {
            return;
        }
        try {
            copyPasteScene.setSceneNo(preset > 0 ? preset : 0);
            String field = preset > 0 ? "preset." + preset : "settings";
            Scene scene = preset > 0 ? lamp.getPreset()[preset] : lamp.getSettings();
            CommandFactory.assignValues(scene, copyPasteScene);
            notifyLampFieldChanged(lamp, field, ILampFieldChangedListener.From.USER);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses when any entry already holds that src in the lamp's network. Otherwise the old
     * address is copied, and src is changed in place. A UnicastAddress entity with the new src and
     * the uuid goes to the lamp's group with opcode 4, and the index moves to the new key. true
     * means the command was queued, not that it was confirmed.
     */
    public static boolean assignUnicastAddress(Lamp lamp, int unicastAddress) {
        if (containsAddress(lamp.getAddress().getNid(), unicastAddress)) {
            return false;
        } else {
            LampAddress currentAddress = lamp.getAddress();
            LampAddress oldAddress = new LampAddress();
            oldAddress.setNid(currentAddress.getNid());
            oldAddress.setGrp(currentAddress.getGrp());
            oldAddress.setSrc(currentAddress.getSrc());
            oldAddress.setUuid(currentAddress.getUuid());
            lamp.getAddress().setSrc(unicastAddress);
            UnicastAddress address = new UnicastAddress();
            address.setSrc(unicastAddress);
            address.setUuid(lamp.getAddress().getUuid());
            sendGroupCommand(lamp.getAddress(), createEntityCommand(4, address));
            notifyLampAddress(lamp, oldAddress);
            return true;
        }
    }

    static SceneSolution scenes = new SceneSolution();

    public static SceneSolution getScenes() {
        return scenes;
    }

    /**
     * Serialised into "Scenes" with the Gson from SceneSolution.getGson.
     */
    public static void saveScenes(Context context) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("Scenes", SceneSolution.getGson(context).toJson(scenes));
        editor.apply();
    }

    /**
     * A missing entry parses as "{}". Malformed JSON is printed, and the previous scenes object is
     * kept and returned.
     */
    public static SceneSolution loadScenes(Context context) {
        String sceneJson = preferences.getString("Scenes", "{}");
        try {
            scenes = SceneSolution.getGson(context).fromJson(sceneJson, SceneSolution.class);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return scenes;
    }

    public static void setScenes(SceneSolution scenes) {
        LampManager.scenes = scenes;
    }

    static ILampProcessor autoCommandProcessor = null;

    /**
     * Runs on every "new" change while auto mode is on. It acts only when the lamp's beacon count
     * is exactly 1 and the lamp passes the network, group and node-type filters. The stored
     * processor then runs for that lamp and stays stored for the next one.
     */
    static ILampFieldChangedListener autoProcessListener = (lamp, field, from) -> {
        if (lamp.getBeacon().getCount() == 1 && networkPredicate.test(lamp) &&
                groupPredicate.test(lamp) && nodeTypePredicate.test(lamp)) {
            ILampProcessor processor = autoCommandProcessor;
            if (processor != null) {
                processor.accept(lamp);
            }
        }
    };
    static boolean autoMode = false;

    public static void setAutoCommandProcessor(ILampProcessor processor) {
        autoCommandProcessor = processor;
    }

    public static boolean isAutoMode() {
        return autoMode;
    }

    /**
     * Any stored processor is discarded on every call. Removing the listener before adding it
     * keeps it registered only once, even if auto mode is enabled twice.
     */
    public static void setAutoMode(boolean autoMode) {
        LampManager.autoMode = autoMode;
        autoCommandProcessor = null;
        if (autoMode) {
            removeLampFieldChangedListener("new", autoProcessListener);
            addLampFieldChangedListener("new", autoProcessListener);

        } else {
            removeLampFieldChangedListener("new", autoProcessListener);
        }
    }

    /**
     * In auto mode the processor replaces any stored one instead of running, and is applied to
     * lamps as they beacon; otherwise it runs on the given lamp now.
     */
    public static void processLamp(Lamp lamp, ILampProcessor processor) {
        if (autoMode) {
            autoCommandProcessor = processor;
        } else {
            processor.accept(lamp);
        }
    }

    static ListenersInMainLoop<Boolean> deviceOpenedListeners = new ListenersInMainLoop<>();


    /**
     * Retains the last value and replays it to each listener as it is added. Adding the same
     * listener twice registers it only once, but replays the value each time.
     */
    public static class Listeners<T> {
        T retained;
        List<Consumer<T>> listeners = new ArrayList<>();

        public void addListener(Consumer<T> listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            if (retained != null) {
                listener.accept(retained);
            }
        }

        public void removeListener(Consumer<T> listener) {
            listeners.remove(listener);
        }

        public void notifyListeners(T value) {
            notifyListeners(value, true);
        }

        public void notifyListeners(T value, boolean retain) {
            if (retain) {
                retained = value;
            }
            for (Consumer<T> listener : listeners) {
                listener.accept(value);
            }
        }

    }

    /**
     * Notifications are posted to the main looper. addListener is inherited, so its replay runs on
     * the caller's thread. The retained value is only set inside the posted task, so a listener
     * added before that task runs gets no replay, but is notified when the task runs.
     */
    public static class ListenersInMainLoop<T> extends Listeners<T> implements Consumer<T> {
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void notifyListeners(T value, final boolean retain) {
            handler.post(() -> super.notifyListeners(value, retain));

        }

        @Override
        public void accept(T t) {
            notifyListeners(t);
        }
    }

    public static void addDeviceOpenedListener(Consumer<Boolean> listener) {
        deviceOpenedListeners.addListener(listener);
    }

    public static void removeDeviceOpenedListener(Consumer<Boolean> listener) {
        deviceOpenedListeners.removeListener(listener);
    }

    /**
     * Node types 5, 4, 3 and 7, and 8 and 9 keep their publish address in different sub-objects;
     * any other type has none and returns null.
     */
    public static String getPublishAddressFieldByNodeType(int nodeType) {
        String publishAddressField;
        switch (nodeType) {
            case 5:
                publishAddressField = "ambientLightSensor.publishAddress";
                break;
            case 4:
                publishAddressField = "reportAddress.publishAddress";
                break;
            case 3:
            case 7:
                publishAddressField = "panel.publishAddress";
                break;
            case 8:
            case 9:
                publishAddressField = "dataTransferUnit.publishAddress";
                break;
            default:
                publishAddressField = null;
        }
        return publishAddressField;
    }

    /**
     * Persists an address manager's names under its capitalised plural, so "group" is stored as
     * "Groups".
     */
    static class AddressNames implements ObservableNames {
        final String name;

        AddressNames(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name.substring(0, 1).toUpperCase() + name.substring(1) + "s";
        }

        @Override
        public NameSet getNameSet() {
            return getAddressManager(name);
        }
    }

    /**
     * A free name set stored under its property name exactly as given.
     */
    public static class SimpleNames implements ObservableNames {
        final StringSetBasedNameSet nameSet = new StringSetBasedNameSet();
        final String name;

        SimpleNames(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public NameSet getNameSet() {
            return nameSet;
        }
    }

    /**
     * Sorted set in which every mutation notifies observers, except remove of an absent name. add
     * always returns 0, and setNames adds to the existing names rather than replacing them.
     */
    static class StringSetBasedNameSet extends NameSet {
        final Set<String> names = new TreeSet<>();

        @Override
        public int add(String name) {
            names.add(name);
            setChanged();
            notifyObservers();
            return 0;
        }

        @Override
        public boolean contains(String name) {
            return names.contains(name);
        }

        @Override
        public Set<String> getNames() {
            return names;
        }

        @Override
        public void setNames(Set<String> newNames) {
            names.addAll(newNames);
            setChanged();
            notifyObservers();
        }

        @Override
        public void remove(String name) {
            if (names.contains(name)) {
                names.remove(name);
                setChanged();
                notifyObservers();
            }
        }

        @Override
        public void clear() {
            names.clear();
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Adds persistence to a NameSet: load merges the stored strings into the set, then registers
     * an observer that saves the whole set after each change.
     */
    interface ObservableNames extends StringSet {
        @Override
        default void processStrings(Set<String> strings) {
            getNameSet().setNames(strings);
        }

        @Override
        default void load() {
            StringSet.super.load();
            getNameSet().addObserver((o, arg) -> save());
        }

        @Override
        default Set<String> getStrings() {
            return getNameSet().getNames();
        }

        NameSet getNameSet();
    }

    /**
     * load leaves the set untouched when the key is absent or holds null; save stores the current
     * strings under getName.
     */
    interface StringSet {
        default void load() {
            if (preferences.contains(getName())) {
                Set<String> strings = preferences.getStringSet(getName(), null);
                if (strings == null) {
                    return;
                }
                processStrings(strings);
            }
        }

        default void save() {
            SharedPreferences.Editor editor = preferences.edit();
            Set<String> strings = getStrings();
            editor.putStringSet(getName(), strings);
            editor.apply();
        }

        String getName();

        Set<String> getStrings();

        void processStrings(Set<String> strings);
    }

    /**
     * Simulates network traffic. It builds trigger and beacon frames and passes them straight to
     * processLampCommand, bypassing the device and the queue.
     */
    public static class TestHandler extends Handler {
        public TestHandler() {
            super(Looper.getMainLooper());
        }

        /**
         * Builds an opcode 1 frame from the address's uuid, src, network and group, with the group
         * as destination.
         */
        public void triggerLamp(LampAddress address) {
            LampCommand lampCommand = new LampCommand(createSimpleCommand(1));
            lampCommand.setUuid(address.getUuid());
            lampCommand.setSrc(address.getSrc());
            lampCommand.setDst(address.getGrp());
            lampCommand.setNid(address.getNid());
            processLampCommand(lampCommand);
        }

        public void panelBeacon(LampAddress address) {
            beacon(address, 3);
        }

        /**
         * Builds an opcode 0 frame whose payload is an EntityLampSetter for "info" returning a
         * fixed InfoV2 with the given type. Processing the frame therefore writes that info into
         * the lamp.
         */
        public void beacon(LampAddress address, int info) {

            final InfoV2 info1 = new InfoV2();
            info1.setType(info);
            info1.getVersion().setMajor(5);
            info1.getVersion().setMinor(0);
            info1.getVersion().setRevision(3);
            LampCommand lampCommand = new LampCommand(createEntityCommand(0, new EntityLampSetter("info") {
                @Override
                public Object getParameter() {
                    return info1;
                }
            }));
            lampCommand.setUuid(address.getUuid());
            lampCommand.setSrc(address.getSrc());
            lampCommand.setDst(address.getGrp());
            lampCommand.setNid(address.getNid());
            processLampCommand(lampCommand);
        }

        /**
         * Creates 20 simulated lamps on network 14, five in each group from 0xC000 to 0xC003, with
         * uuid bytes 4 and 5 set to the group and lamp index. Each lamp's task runs once
         * immediately and then every 4 to 6 seconds. A run acts with a 30% chance, and of those
         * runs 90% trigger and 10% send a type-1 beacon. Another task triggers a random lamp every
         * 2 to 12 seconds, and a panel on network 0, group 0xC010, beacons every 5 seconds.
         */
        public void test() {
            final List<LampAddress> lamps = new ArrayList<>();
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 5; j++) {
                    LampAddress address = new LampAddress();
                    address.setNid(14);
                    address.setGrp(0xc000 | i);
                    // The src comes from a per-lamp string passed through CRC.cutDownCRC, with the
                    // top two bits cleared by & ~0xc000.
                    address.setSrc(CRC.cutDownCRC("灯" + (i * 5 + j)) & ~0xc000);
                    address.getUuid()[4] = (byte) i;
                    address.getUuid()[5] = (byte) j;
                    lamps.add(address);
                    new Runnable() {
                        @Override
                        public void run() {
                            if (Math.random() > 0.7) {
                                if (Math.random() > 0.1) {
                                    triggerLamp(address);
                                } else {
                                    beacon(address, 1);
                                }

                            }
                            TestHandler.this.postDelayed(this, (long) (Math.random() * 2000 + 4000));
                        }
                    }.run();
                }
            }
            new Runnable() {
                @Override
                public void run() {
                    int n = (int) (Math.random() * lamps.size());
                    if (n < lamps.size()) {
                        triggerLamp(lamps.get(n));
                    }
                    TestHandler.this.postDelayed(this, (long) (Math.random() * 10000 + 2000));
                }
            }.run();
            final LampAddress address = new LampAddress();
            address.setNid(0);
            address.setGrp(0xC010);
            address.setSrc(CRC.cutDownCRC("面板1") & ~0xc000);
            address.getUuid()[3] = 1;

            new Runnable() {
                @Override
                public void run() {
                    panelBeacon(address);
                    TestHandler.this.postDelayed(this, 5000);
                }
            }.run();
        }
    }
}
