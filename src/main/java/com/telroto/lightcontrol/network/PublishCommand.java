/*
 * Names the kinds of data that are published, as string constants. Constants carrying
 * PublishMapper tie the name to the lamp field path that LampProperty serializes, and optionally
 * to whether a cluster address is included and which key holds the update time. LampProperty reads
 * that annotation from the constant's Field, so the annotation, not the string value, decides what
 * is sent.
 */
package com.telroto.lightcontrol.network;

import com.telroto.lightcontrol.network.annotation.PublishMapper;

public class PublishCommand {
    /**
     * property and status carry no PublishMapper, so they have no mapped lamp field.
     */
    public static final String property = "property";
    public static final String status = "status";
    @PublishMapper(fieldName = "settings")
    public static final String setting = "setting";
    @PublishMapper(fieldName = "tag")
    public static final String labels = "labels";
    @PublishMapper(fieldName = "sensor")
    public static final String sensor = "sensor";
    @PublishMapper(fieldName = "current")
    public static final String current = "current";
    @PublishMapper(fieldName = "dimming")
    public static final String dimming = "dimming";

    /**
     * Constant names and field paths can differ; for example, alsLux maps to ambientLightSensor
     * and labels maps to tag.
     */
    @PublishMapper(fieldName = "ambientLightSensor")
    public static final String alsLux = "alsLux";
    /**
     * The update time for power data is written under acquisition_time inside the value object.
     */
    @PublishMapper(fieldName = "power", updateTimeField = "acquisition_time")
    public static final String consumption = "consumption";
    @PublishMapper(fieldName = "irController")
    public static final String irc = "irc";
    @PublishMapper(fieldName = "safeMode")
    public static final String safeMode = "safeMode";
    @PublishMapper(fieldName = "network")
    public static final String network = "network";
    @PublishMapper(fieldName = "neighbour")
    public static final String neighbours = "neighbours";
    /**
     * heartbeat and beacon also write the lamp's cluster address under the key cluster.
     */
    @PublishMapper(hasCluster = true, fieldName = "heartbeat")
    public static final String heartbeat = "heartbeat";
    /**
     * beacon publishes the info field, with its update time under report_time.
     */
    @PublishMapper(hasCluster = true, updateTimeField = "report_time", fieldName = "info")
    public static final String beacon = "beacon";
    /**
     * trigger uses trig_time as its update time key.
     */
    @PublishMapper(updateTimeField = "trig_time", fieldName = "trigger")
    public static final String trigger = "trigger";
    /**
     * noticeSensor and motor, like property and status, have no PublishMapper.
     */
    public static final String noticeSensor = "noticeSensor";
    public static final String motor = "motor";
    /**
     * The 32 preset constants all hold "scene" and differ only in fieldName, preset.0 to
     * preset.31. This is the same 0 to 31 range that LampSceneFieldCommandProcessor accepts, and
     * anything that looks these constants up by string value cannot tell them apart.
     */
    @PublishMapper(fieldName = "preset.0")
    public static final String preset0 = "scene";
    @PublishMapper(fieldName = "preset.1")
    public static final String preset1 = "scene";
    @PublishMapper(fieldName = "preset.2")
    public static final String preset2 = "scene";
    @PublishMapper(fieldName = "preset.3")
    public static final String preset3 = "scene";
    @PublishMapper(fieldName = "preset.4")
    public static final String preset4 = "scene";
    @PublishMapper(fieldName = "preset.5")
    public static final String preset5 = "scene";
    @PublishMapper(fieldName = "preset.6")
    public static final String preset6 = "scene";
    @PublishMapper(fieldName = "preset.7")
    public static final String preset7 = "scene";
    @PublishMapper(fieldName = "preset.8")
    public static final String preset8 = "scene";
    @PublishMapper(fieldName = "preset.9")
    public static final String preset9 = "scene";
    @PublishMapper(fieldName = "preset.10")
    public static final String preset10 = "scene";
    @PublishMapper(fieldName = "preset.11")
    public static final String preset11 = "scene";
    @PublishMapper(fieldName = "preset.12")
    public static final String preset12 = "scene";
    @PublishMapper(fieldName = "preset.13")
    public static final String preset13 = "scene";
    @PublishMapper(fieldName = "preset.14")
    public static final String preset14 = "scene";
    @PublishMapper(fieldName = "preset.15")
    public static final String preset15 = "scene";
    @PublishMapper(fieldName = "preset.16")
    public static final String preset16 = "scene";
    @PublishMapper(fieldName = "preset.17")
    public static final String preset17 = "scene";
    @PublishMapper(fieldName = "preset.18")
    public static final String preset18 = "scene";
    @PublishMapper(fieldName = "preset.19")
    public static final String preset19 = "scene";
    @PublishMapper(fieldName = "preset.20")
    public static final String preset20 = "scene";
    @PublishMapper(fieldName = "preset.21")
    public static final String preset21 = "scene";
    @PublishMapper(fieldName = "preset.22")
    public static final String preset22 = "scene";
    @PublishMapper(fieldName = "preset.23")
    public static final String preset23 = "scene";
    @PublishMapper(fieldName = "preset.24")
    public static final String preset24 = "scene";
    @PublishMapper(fieldName = "preset.25")
    public static final String preset25 = "scene";
    @PublishMapper(fieldName = "preset.26")
    public static final String preset26 = "scene";
    @PublishMapper(fieldName = "preset.27")
    public static final String preset27 = "scene";
    @PublishMapper(fieldName = "preset.28")
    public static final String preset28 = "scene";
    @PublishMapper(fieldName = "preset.29")
    public static final String preset29 = "scene";
    @PublishMapper(fieldName = "preset.30")
    public static final String preset30 = "scene";
    /**
     * The scene range check in LampSceneFieldCommandProcessor stops at 31, matching this last
     * slot.
     */
    @PublishMapper(fieldName = "preset.31")
    public static final String preset31 = "scene";
}
