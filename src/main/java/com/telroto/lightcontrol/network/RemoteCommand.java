/*
 * Names every remote command as a public static final String whose value equals its own field
 * name. Most names also carry a CommandMapper annotation that records how the command maps onto
 * the device: a dpid, an opCode, a dotted fieldName path, a fixed param, a ParameterType for the
 * argument it takes, and a replyCommand on queries. The class has no methods or instance state; it
 * is a lookup table for code that reads the annotations. Many names are aliases with identical
 * annotation values, so a change to one mapping usually has to be repeated on its twins.
 */
package com.telroto.lightcontrol.network;

import com.telroto.lightcontrol.entity.UnicastAddress;
import com.telroto.lightcontrol.network.annotation.CommandMapper;

/**
 * Each constant is a static final String initialized from a literal, so it is a compile-time
 * constant and can serve as a case label in a switch on a command name.
 */
public class RemoteCommand {

    /**
     * The first three entries set no dpid, so they get CommandMapper's default for it. scan also
     * leaves type unset and relies on the default ParameterType, while fixing param at 5.
     */
    @CommandMapper(opCode = 3, param = 5)
    public final static String scan = "scan";
    @CommandMapper(opCode = 5, type = CommandMapper.ParameterType.None)
    public final static String stopScan = "stopScan";
    /**
     * This is the only entry that gives parameterClass, declaring its Object-typed argument as
     * UnicastAddress. setSafeMode is also Object-typed but names no class.
     */
    @CommandMapper(opCode = 4, type = CommandMapper.ParameterType.Object, parameterClass = UnicastAddress.class)
    public final static String setNumberAddress = "setNumberAddress";

    /**
     * Sensor settings share opCode 68: dpid 1 is the switch, 2 is sync and 3 is the trigger
     * interval. Each enable/disable pair differs only in param, 1 versus 0, and leaves type at its
     * default. ssrOn/ssrOff and netOn/netOff further down repeat the dpid 1 and dpid 2 values
     * exactly.
     */
    @CommandMapper(dpid = 1, opCode = 68, fieldName = "sensor.sensorSwitch", param = 1)
    public final static String noticeEnable = "noticeEnable";
    @CommandMapper(dpid = 1, opCode = 68, fieldName = "sensor.sensorSwitch", param = 0)
    public final static String noticeDisable = "noticeDisable";
    @CommandMapper(dpid = 2, opCode = 68, fieldName = "sensor.sensorSync", param = 1)
    public final static String noticeSyncEnable = "noticeSyncEnable";
    @CommandMapper(dpid = 2, opCode = 68, fieldName = "sensor.sensorSync", param = 0)
    public final static String noticeSyncDisable = "noticeSyncDisable";
    /**
     * noticeInterval, noticeDuring and setSensorInterval carry the same values. The Integer type
     * means the value comes from the caller rather than from param.
     */
    @CommandMapper(dpid = 3, opCode = 68, fieldName = "sensor.triggerInterval", type = CommandMapper.ParameterType.Integer)
    public final static String noticeInterval = "noticeInterval";
    @CommandMapper(dpid = 3, opCode = 68, fieldName = "sensor.triggerInterval", type = CommandMapper.ParameterType.Integer)
    public final static String noticeDuring = "noticeDuring";
    /**
     * Both report-address entries target the same dpid, opCode and field. Setting takes a
     * TagAddress argument, while clearing uses a Constant param of 0 instead.
     */
    @CommandMapper(dpid = 4, opCode = 71, fieldName = "reportAddress.publishAddress", type = CommandMapper.ParameterType.TagAddress)
    public final static String setNoticeAddress = "setNoticeAddress";
    @CommandMapper(dpid = 4, opCode = 71, fieldName = "reportAddress.publishAddress", param = 0, type = CommandMapper.ParameterType.Constant)
    public final static String clearNoticeAddress = "clearNoticeAddress";

    /**
     * The heartbeat switch spells out type = Constant for its 1/0 params, whereas the sensor and
     * tag switch pairs omit type. The two forms match only if Constant is the annotation's
     * default.
     */
    @CommandMapper(dpid = 1, opCode = 65, fieldName = "heartbeatSetting.heartbeatSwitch", param = 1, type = CommandMapper.ParameterType.Constant)
    public final static String openHeartbeat = "openHeartbeat";
    @CommandMapper(dpid = 1, opCode = 65, fieldName = "heartbeatSetting.heartbeatSwitch", param = 0, type = CommandMapper.ParameterType.Constant)
    public final static String closeHeartbeat = "closeHeartbeat";

    /**
     * dpid 0 with a whole-object fieldName, here heartbeatSetting, also appears on query entries
     * such as getLabel, getNetwork and getSensor. The three presets differ only in param: 1, 10
     * and 60.
     */
    @CommandMapper(dpid = 0, opCode = 65, fieldName = "heartbeatSetting", param = 1, type = CommandMapper.ParameterType.Constant)
    public final static String setHeartbeat1 = "setHeartbeat1";
    @CommandMapper(dpid = 0, opCode = 65, fieldName = "heartbeatSetting", param = 10, type = CommandMapper.ParameterType.Constant)
    public final static String setHeartbeat2 = "setHeartbeat2";
    @CommandMapper(dpid = 0, opCode = 65, fieldName = "heartbeatSetting", param = 60, type = CommandMapper.ParameterType.Constant)
    public final static String setHeartbeat3 = "setHeartbeat3";

    /**
     * Tag settings sit under opCode 60: dpid 4 is the switch, 6 is setLabel and bind, 7 is
     * deleteLabel and relieve, and 8 is clearLabel. The dpid 6, 7 and 8 entries name no fieldName.
     */
    @CommandMapper(dpid = 4, opCode = 60, fieldName = "tag.tagSwitch", param = 1)
    public final static String labelEnable = "labelEnable";
    @CommandMapper(dpid = 4, opCode = 60, fieldName = "tag.tagSwitch", param = 0)
    public final static String labelDisable = "labelDisable";
    @CommandMapper(dpid = 8, opCode = 60, type = CommandMapper.ParameterType.None)
    public final static String clearLabel = "clearLabel";
    @CommandMapper(dpid = 6, opCode = 60, type = CommandMapper.ParameterType.TagAddress)
    public final static String setLabel = "setLabel";
    @CommandMapper(dpid = 7, opCode = 60, type = CommandMapper.ParameterType.TagAddress)
    public final static String deleteLabel = "deleteLabel";
    /**
     * relieve duplicates deleteLabel, and bind duplicates setLabel, value for value.
     */
    @CommandMapper(dpid = 7, opCode = 60, type = CommandMapper.ParameterType.TagAddress)
    public final static String relieve = "relieve";
    @CommandMapper(dpid = 6, opCode = 60, type = CommandMapper.ParameterType.TagAddress)
    public final static String bind = "bind";

    /**
     * Neighbour entries set no opCode, so they use the annotation's default. dpid 48 is
     * getNeighbor, 49 setNeighbor, 50 deleteNeighbor, 51 clearNeighbor and 52 the switch. Every
     * neighbour command exists under both spellings with identical values.
     */
    @CommandMapper(dpid = 49, type = CommandMapper.ParameterType.GroupAddress)
    public final static String setNeighbor = "setNeighbor";
    @CommandMapper(dpid = 49, type = CommandMapper.ParameterType.GroupAddress)
    public final static String setNeighbour = "setNeighbour";
    @CommandMapper(dpid = 51, type = CommandMapper.ParameterType.None)
    public final static String clearNeighbor = "clearNeighbor";
    @CommandMapper(dpid = 51, type = CommandMapper.ParameterType.None)
    public final static String clearNeighbour = "clearNeighbour";
    @CommandMapper(dpid = 50, type = CommandMapper.ParameterType.GroupAddress)
    public final static String deleteNeighbor = "deleteNeighbor";
    @CommandMapper(dpid = 50, type = CommandMapper.ParameterType.GroupAddress)
    public final static String deleteNeighbour = "deleteNeighbour";
    /**
     * The four switch entries, two per spelling, all target the field path spelled
     * neighbour.neighbourSwitch: 1 enables and 0 disables.
     */
    @CommandMapper(dpid = 52, fieldName = "neighbour.neighbourSwitch", param = 1)
    public final static String neighborEnable = "neighborEnable";
    @CommandMapper(dpid = 52, fieldName = "neighbour.neighbourSwitch", param = 0)
    public final static String neighborDisable = "neighborDisable";
    @CommandMapper(dpid = 52, fieldName = "neighbour.neighbourSwitch", param = 1)
    public final static String neighbourEnable = "neighbourEnable";
    @CommandMapper(dpid = 52, fieldName = "neighbour.neighbourSwitch", param = 0)
    public final static String neighbourDisable = "neighbourDisable";

    /**
     * Network settings sit under opCode 56: dpid 2 is the group address, 3 networkId, 5 nodeType
     * (relayOn/relayOff), 6 and 7 the two TTLs, and 8 txTimes. setAreaAddress takes a
     * NetworkAddress while setClusterAddress takes a GroupAddress, matching the field each names.
     */
    @CommandMapper(dpid = 6, opCode = 56, fieldName = "network.networkTTL", type = CommandMapper.ParameterType.Integer)
    public final static String setNetTtl = "setNetTtl";
    @CommandMapper(dpid = 7, opCode = 56, fieldName = "network.groupTTL", type = CommandMapper.ParameterType.Integer)
    public final static String setGroupTtl = "setGroupTtl";
    @CommandMapper(dpid = 8, opCode = 56, fieldName = "network.txTimes", type = CommandMapper.ParameterType.Integer)
    public final static String setTxTimes = "setTxTimes";
    @CommandMapper(dpid = 3, opCode = 56, fieldName = "network.networkId", type = CommandMapper.ParameterType.NetworkAddress)
    public final static String setAreaAddress = "setAreaAddress";
    @CommandMapper(dpid = 2, opCode = 56, fieldName = "network.groupAddress", type = CommandMapper.ParameterType.GroupAddress)
    public final static String setClusterAddress = "setClusterAddress";

    /**
     * dpid 18 targets settings.controlMode with fixed params: ssrControl 0, lightOff 1, lightSleep
     * 2 and lightOn 3. setLightMode reaches the same dpid and field with a caller-supplied
     * Discrete value.
     */
    @CommandMapper(dpid = 18, fieldName = "settings.controlMode", param = 0)
    public final static String ssrControl = "ssrControl";
    /**
     * This name has no CommandMapper annotation, so it carries no mapping values. setNickName,
     * queryMotorAction and setSafeModeMonitor are the same.
     */
    public final static String setMotorAction = "setMotorAction";
    @CommandMapper(dpid = 18, fieldName = "settings.controlMode", type = CommandMapper.ParameterType.Discrete)
    public final static String setLightMode = "setLightMode";
    @CommandMapper(dpid = 18, fieldName = "settings.controlMode", param = 3)
    public final static String lightOn = "lightOn";
    @CommandMapper(dpid = 18, fieldName = "settings.controlMode", param = 1)
    public final static String lightOff = "lightOff";
    /**
     * Unlike its dpid 18 siblings, lightSleep names no fieldName.
     */
    @CommandMapper(dpid = 18, param = 2)
    public final static String lightSleep = "lightSleep";
    /**
     * The settings.* entries use consecutive dpids 19 to 25 with no opCode. They take Percent for
     * the two brightness levels and colour temperature, Interval for the delay times, and Discrete
     * for the modes. dpid 19 recurs in setRadarThreshold, but there with opCode 68, so dpid alone
     * does not identify an entry.
     */
    @CommandMapper(dpid = 19, fieldName = "settings.highBrightness", type = CommandMapper.ParameterType.Percent)
    public final static String setHighBright = "setHighBright";
    @CommandMapper(dpid = 20, fieldName = "settings.standbyBrightness", type = CommandMapper.ParameterType.Percent)
    public final static String setStandbyBright = "setStandbyBright";
    @CommandMapper(dpid = 21, fieldName = "settings.correlatedColorTemperature", type = CommandMapper.ParameterType.Percent)
    public final static String setCctBright = "setCctBright";
    @CommandMapper(dpid = 22, fieldName = "settings.delayMode", type = CommandMapper.ParameterType.Discrete)
    public final static String setDelayMode = "setDelayMode";
    @CommandMapper(dpid = 23, fieldName = "settings.delayTime", type = CommandMapper.ParameterType.Interval)
    public final static String setDelayTime = "setDelayTime";
    @CommandMapper(dpid = 24, fieldName = "settings.delayTime2", type = CommandMapper.ParameterType.Interval)
    public final static String setDelayTime2 = "setDelayTime2";
    @CommandMapper(dpid = 25, fieldName = "settings.ambientLightSensorControlMode", type = CommandMapper.ParameterType.Discrete)
    public final static String setAlsMode = "setAlsMode";
    /**
     * Scene commands take an Integer argument with no fieldName or opCode. readScene at the end
     * follows the same shape on dpid 80.
     */
    @CommandMapper(dpid = 26, type = CommandMapper.ParameterType.Integer)
    public final static String saveToScene = "saveToScene";
    @CommandMapper(dpid = 27, type = CommandMapper.ParameterType.Integer)
    public final static String callScene = "callScene";
    /**
     * stopBlink and blink share dpid 28 and differ only in param, 1 versus 10.
     */
    @CommandMapper(dpid = 28, param = 1)
    public final static String stopBlink = "stopBlink";
    @CommandMapper(dpid = 28, param = 10)
    public final static String blink = "blink";

    /**
     * opCode 78 with type None and a replyCommand recurs on getDimming, querySafeMode, getSetting,
     * getNeighbor and getCurrent, each on its own dpid: 32, 31, 16, 48 and 64. The dimming time
     * setters on dpids 33 to 36 set no opCode.
     */
    @CommandMapper(dpid = 32, opCode = 78, fieldName = "dimming", replyCommand = "dimming", type = CommandMapper.ParameterType.None)
    public final static String getDimming = "getDimming";
    @CommandMapper(dpid = 33, fieldName = "dimming.brtRT", type = CommandMapper.ParameterType.Integer)
    public final static String setBrightRiseTime = "setBrightRiseTime";
    @CommandMapper(dpid = 34, fieldName = "dimming.brtFT", type = CommandMapper.ParameterType.Integer)
    public final static String setBrightFallTime = "setBrightFallTime";
    @CommandMapper(dpid = 35, fieldName = "dimming.cctRT", type = CommandMapper.ParameterType.Integer)
    public final static String setCctRiseTime = "setCctRiseTime";
    @CommandMapper(dpid = 36, fieldName = "dimming.cctFT", type = CommandMapper.ParameterType.Integer)
    public final static String setCctFallTime = "setCctFallTime";

    /**
     * querySubscribe and getLabel are identical. Both name the reply labels, plural, while their
     * field is tag.
     */
    @CommandMapper(dpid = 0, opCode = 62, fieldName = "tag", replyCommand = "labels", type = CommandMapper.ParameterType.None)
    public final static String querySubscribe = "querySubscribe";
    @CommandMapper(dpid = 0, opCode = 62, fieldName = "tag", replyCommand = "labels", type = CommandMapper.ParameterType.None)
    public final static String getLabel = "getLabel";
    public final static String setNickName = "setNickName";

    /**
     * This entry has the same values as getSensor below.
     */
    @CommandMapper(dpid = 0, opCode = 70, fieldName = "sensor", replyCommand = "sensor", type = CommandMapper.ParameterType.None)
    public final static String queryNoticeSensor = "queryNoticeSensor";

    /**
     * Attribute order inside the annotation has no effect, so listing opCode last here means the
     * same as listing it first elsewhere.
     */
    @CommandMapper(dpid = 19, fieldName = "radar.thresholdLevel", type = CommandMapper.ParameterType.Integer, opCode = 68)
    public final static String setRadarThreshold = "setRadarThreshold";
    public final static String queryMotorAction = "queryMotorAction";
    /**
     * netOn/netOff repeat noticeSyncEnable/noticeSyncDisable, and ssrOn/ssrOff repeat
     * noticeEnable/noticeDisable.
     */
    @CommandMapper(dpid = 2, opCode = 68, fieldName = "sensor.sensorSync", param = 1)
    public final static String netOn = "netOn";
    @CommandMapper(dpid = 2, opCode = 68, fieldName = "sensor.sensorSync", param = 0)
    public final static String netOff = "netOff";
    @CommandMapper(dpid = 1, opCode = 68, fieldName = "sensor.sensorSwitch", param = 1)
    public final static String ssrOn = "ssrOn";
    @CommandMapper(dpid = 1, opCode = 68, fieldName = "sensor.sensorSwitch", param = 0)
    public final static String ssrOff = "ssrOff";

    /**
     * setSafeMode and querySafeMode share dpid 31 and the safeMode field; only the query sets
     * opCode 78 and a replyCommand.
     */
    @CommandMapper(dpid = 31, fieldName = "safeMode", type = CommandMapper.ParameterType.Object)
    public final static String setSafeMode = "setSafeMode";
    @CommandMapper(dpid = 31, opCode = 78, fieldName = "safeMode", replyCommand = "safeMode", type = CommandMapper.ParameterType.None)
    public final static String querySafeMode = "querySafeMode";
    /**
     * relayOn sets nodeType to 1 and relayOff sets it to 0.
     */
    @CommandMapper(dpid = 5, opCode = 56, fieldName = "network.nodeType", param = 1)
    public final static String relayOn = "relayOn";
    @CommandMapper(dpid = 5, opCode = 56, fieldName = "network.nodeType", param = 0)
    public final static String relayOff = "relayOff";
    public final static String setSafeModeMonitor = "setSafeModeMonitor";
    /**
     * Ambient-light settings sit under opCode 82: dpid 1 is target illumination, 2 the sync
     * period, 3 sync on/off and 4 the publish address. queryAls addresses the whole object with
     * opCode 84. setAlsMode is separate, on dpid 25 of settings.
     */
    @CommandMapper(dpid = 1, opCode = 82, fieldName = "ambientLightSensor.targetIllumination", type = CommandMapper.ParameterType.Integer)
    public final static String setAlsLux = "setAlsLux";
    @CommandMapper(dpid = 2, opCode = 82, fieldName = "ambientLightSensor.syncPeriod", type = CommandMapper.ParameterType.Integer)
    public final static String setAlsInterval = "setAlsInterval";
    @CommandMapper(dpid = 4, opCode = 82, fieldName = "ambientLightSensor.publishAddress", type = CommandMapper.ParameterType.TagAddress)
    public final static String setAlsNotice = "setAlsNotice";

    @CommandMapper(dpid = 0, opCode = 84, fieldName = "ambientLightSensor", replyCommand = "alsLux", type = CommandMapper.ParameterType.None)
    public final static String queryAls = "queryAls";
    @CommandMapper(dpid = 3, opCode = 82, fieldName = "ambientLightSensor.syncEnabled", param = 1)
    public final static String alsSyncEnable = "alsSyncEnable";
    @CommandMapper(dpid = 3, opCode = 82, fieldName = "ambientLightSensor.syncEnabled", param = 0)
    public final static String alsSyncDisable = "alsSyncDisable";

    /**
     * The IR controller switch uses opCode 72 and is queried with 74. As with 56/58, 60/62, 68/70
     * and 82/84, the query opCode is the setter's plus two.
     */
    @CommandMapper(dpid = 1, opCode = 72, fieldName = "irController.controllerSwitch", param = 1)
    public final static String ircOn = "ircOn";
    @CommandMapper(dpid = 1, opCode = 72, fieldName = "irController.controllerSwitch", param = 0)
    public final static String ircOff = "ircOff";
    @CommandMapper(dpid = 0, opCode = 74, fieldName = "irController", replyCommand = "irc", type = CommandMapper.ParameterType.None)
    public final static String getIrc = "getIrc";

    /**
     * These take a caller-supplied Integer on the same dpid, opCode 93 and field as reportSetting
     * and reportConsumption, which fix the value instead.
     */
    @CommandMapper(dpid = 11, opCode = 93, fieldName = "settings.report", type = CommandMapper.ParameterType.Integer)
    public final static String setSettingInterval = "setSettingInterval";
    @CommandMapper(dpid = 2, opCode = 93, fieldName = "power.report", type = CommandMapper.ParameterType.Integer)
    public final static String setConsumptionInterval = "setConsumptionInterval";
    /**
     * Same annotation values as noticeInterval and noticeDuring.
     */
    @CommandMapper(dpid = 3, opCode = 68, fieldName = "sensor.triggerInterval", type = CommandMapper.ParameterType.Integer)
    public final static String setSensorInterval = "setSensorInterval";

    /**
     * Report control sits under opCode 93. Each target has a periodic, an Ack and a Stop variant
     * that differ only in the Constant param: 60, 196618 and 0. The targets by dpid are 2 power, 4
     * network, 5 tag, 6 sensor, 9 neighbour, 10 dimming and 11 settings. The Ack param is the same
     * number in every group.
     */
    @CommandMapper(dpid = 10, fieldName = "dimming.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportDimming = "reportDimming";
    @CommandMapper(dpid = 10, fieldName = "dimming.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportDimmingAck = "reportDimmingAck";
    @CommandMapper(dpid = 10, fieldName = "dimming.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportDimmingStop = "reportDimmingStop";

    /**
     * Consumption's periodic variant uses 30 where the other groups use 60.
     */
    @CommandMapper(dpid = 2, fieldName = "power.report", param = 30, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportConsumption = "reportConsumption";
    @CommandMapper(dpid = 2, fieldName = "power.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportConsumptionAck = "reportConsumptionAck";
    @CommandMapper(dpid = 2, fieldName = "power.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportConsumptionStop = "reportConsumptionStop";

    @CommandMapper(dpid = 11, fieldName = "settings.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportSetting = "reportSetting";
    @CommandMapper(dpid = 11, fieldName = "settings.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportSettingAck = "reportSettingAck";
    @CommandMapper(dpid = 11, fieldName = "settings.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportSettingStop = "reportSettingStop";

    @CommandMapper(dpid = 4, fieldName = "network.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNetwork = "reportNetwork";
    @CommandMapper(dpid = 4, fieldName = "network.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNetworkAck = "reportNetworkAck";
    @CommandMapper(dpid = 4, fieldName = "network.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNetworkStop = "reportNetworkStop";

    @CommandMapper(dpid = 6, fieldName = "sensor.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportSensor = "reportSensor";
    @CommandMapper(dpid = 6, fieldName = "sensor.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportSensorAck = "reportSensorAck";
    @CommandMapper(dpid = 6, fieldName = "sensor.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportSensorStop = "reportSensorStop";

    @CommandMapper(dpid = 5, fieldName = "tag.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportLabel = "reportLabel";
    @CommandMapper(dpid = 5, fieldName = "tag.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportLabelAck = "reportLabelAck";
    @CommandMapper(dpid = 5, fieldName = "tag.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportLabelStop = "reportLabelStop";

    /**
     * The neighbour report trio appears under both spellings with identical values.
     */
    @CommandMapper(dpid = 9, fieldName = "neighbour.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNeighbor = "reportNeighbor";
    @CommandMapper(dpid = 9, fieldName = "neighbour.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNeighborAck = "reportNeighborAck";
    @CommandMapper(dpid = 9, fieldName = "neighbour.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNeighborStop = "reportNeighborStop";
    @CommandMapper(dpid = 9, fieldName = "neighbour.report", param = 60, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNeighbour = "reportNeighbour";
    @CommandMapper(dpid = 9, fieldName = "neighbour.report", param = 196618, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNeighbourAck = "reportNeighbourAck";
    @CommandMapper(dpid = 9, fieldName = "neighbour.report", param = 0, opCode = 93, type = CommandMapper.ParameterType.Constant)
    public final static String reportNeighbourStop = "reportNeighbourStop";

    /**
     * This is the only query with a replyCommand but no fieldName, and the only entry on opCode
     * 50.
     */
    @CommandMapper(dpid = 3, opCode = 50, replyCommand = "consumption", type = CommandMapper.ParameterType.None)
    public final static String getConsumption = "getConsumption";
    @CommandMapper(dpid = 64, opCode = 78, fieldName = "current", replyCommand = "current", type = CommandMapper.ParameterType.None)
    public final static String getCurrent = "getCurrent";

    /**
     * Whole-object queries use dpid 0 and the setter's opCode plus two: network 58, sensor 70.
     * getSensor duplicates queryNoticeSensor.
     */
    @CommandMapper(dpid = 0, opCode = 58, fieldName = "network", replyCommand = "network", type = CommandMapper.ParameterType.None)
    public final static String getNetwork = "getNetwork";
    @CommandMapper(dpid = 0, opCode = 70, fieldName = "sensor", replyCommand = "sensor", type = CommandMapper.ParameterType.None)
    public final static String getSensor = "getSensor";
    /**
     * The reply name setting is singular while the field is settings.
     */
    @CommandMapper(dpid = 16, opCode = 78, fieldName = "settings", replyCommand = "setting", type = CommandMapper.ParameterType.None)
    public final static String getSetting = "getSetting";
    /**
     * The two spellings are twins again, both replying as neighbours.
     */
    @CommandMapper(dpid = 48, opCode = 78, fieldName = "neighbour", replyCommand = "neighbours", type = CommandMapper.ParameterType.None)
    public final static String getNeighbor = "getNeighbor";
    @CommandMapper(dpid = 48, opCode = 78, fieldName = "neighbour", replyCommand ="neighbours", type = CommandMapper.ParameterType.None )
    public final static String getNeighbour = "getNeighbour";

    /**
     * readScene is Integer-typed like saveToScene and callScene, with no opCode or fieldName.
     */
    @CommandMapper(dpid = 80, type = CommandMapper.ParameterType.Integer)
    public final static String readScene = "readScene";


}
