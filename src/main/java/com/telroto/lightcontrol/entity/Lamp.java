/*
 * Models one addressable light node as a bundle of setting groups (network, radio, dimming,
 * sensors, 32 presets, neighbours and more), each field tagged with op-code and DPID metadata for
 * code outside this class. A lamp's identity is its LampAddress alone: equals and hashCode use
 * only the address, and compareTo sorts by the address's UUID text. The node kind comes from the
 * type in the InfoV2 field. Three Trigger fields record trigger, heartbeat and beacon events, and
 * willTrigger applies a 10-second hold-off to the first. A LampUpdate tracks which fields still
 * need to be queried.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.LampAddress;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampDPIDRange;
import com.telroto.lightcontrol.command.annotation.LampNoDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.command.annotation.MethodMapper;
import com.telroto.lightcontrol.network.annotation.PublishType;

import java.util.Date;

public class Lamp implements Comparable<Lamp> {
	public LampAddress getAddress() {
		return address;
	}

	public void setAddress(LampAddress address) {
		this.address = address;
	}

	/**
	 * Reads the type from info on every call; after setInfo(null) this and the four type checks
	 * below throw NullPointerException.
	 */
	public int getNodeType() {
		return this.getInfo().getType();
	}

	/**
	 * Type codes: 5 means ALS, 3 or 7 a panel, 1 or 6 a lamp, 0 invalid; any other code makes all
	 * four checks return false.
	 */
	public boolean isALS() {
		return this.getNodeType() == 5;
	}

	public boolean isPanel() {
		return this.getNodeType() == 3 || this.getNodeType() == 7;
	}

	public boolean isLamp() {
		return this.getNodeType() == 1 || this.getNodeType() == 6;
	}

	public boolean isInvalidNodeType() {
		return this.getNodeType() == 0;
	}

	public InfoV2 getInfo() {
		return info;
	}

	public void setInfo(InfoV2 info) {
		this.info = info;
	}

	/**
	 * The only field with several op codes and no DPID.
	 */
	@LampNoDPID
	@LampOpCode(value = { 0x00, 0x0A, 0x31 })
	InfoV2 info = new InfoV2();

	LampAddress address;

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x3B)
	Network network = new Network();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x37)
	RadioFrequency radioFrequency = new RadioFrequency();

	@LampOpCode
	@LampDPID(value = 0x10)
	Scene settings = new Scene();

	@LampOpCode
	@LampDPID(value = 0x20)
	Dimming dimming = new Dimming();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x47)
	Sensor sensor = new Sensor();

	@LampDPID(value = 0x18)
	@LampOpCode(value = 0x47)
	Radar radar = new Radar();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x4B)
	IRController irController = new IRController();

	@LampOpCode
	@LampDPID(value = 0x00)
	PowerManagement powerManagement = new PowerManagement();

	@LampOpCode(value = 0x33)
	@LampDPID(value = 0x01)
	Power power = new Power();

	/**
	 * The DPID range 0x50 to 0x6F spans 0x6F - 0x50 + 1 = 32 values, one per slot of this
	 * 32-element array.
	 */
	@LampOpCode
	@LampDPIDRange(max = 0x6F, min = 0x50)
	Scene preset[] = new Scene[32];

	public Scene[] getPreset() {
		return preset;
	}

	public void setPreset(Scene[] preset) {
		this.preset = preset;
	}

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x3F)
	@PublishType(name = "label_list", valueType = PublishType.Type.ADDRESS_ARRAY)
	Tag tag = new Tag();

	@LampOpCode
	@LampDPID(value = 0x30)
	@PublishType(name = "neighbour_list", valueType = PublishType.Type.ADDRESS_ARRAY)
	Neighbour neighbour = new Neighbour();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x43)
	@IntValueBind(type = IntValueBind.BindType.INT_RANGE, min = 0x01, max = 0x7F)
	Heartbeat heartbeatSetting = new Heartbeat();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x59)
	Panel panel = new Panel();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x55)
	AmbientLightSensor ambientLightSensor = new AmbientLightSensor();

	@LampDPID(value = 0x1F)
	@LampOpCode
	SafeMode safeMode = new SafeMode();

	@LampDPID(value = 0x40)
	@LampOpCode
	Current current = new Current();

	@LampDPID(value = 0x08)
	@LampOpCode
	DimmingCurve dimmingCurve = new DimmingCurve();

	/**
	 * Carries an op code but no DPID annotation, unlike most groups here.
	 */
	@LampOpCode(value = 0x47)
	ReportAddress reportAddress = new ReportAddress();

	@LampDPID(value = 0x00)
	@LampOpCode(value = 0x59)
	Curtain curtain = new Curtain();

	@LampDPID(value = 0x08)
	@LampOpCode(value = 0x61)
	DataTransferUnit dataTransferUnit = new DataTransferUnit();

	/**
	 * Each of the 32 preset slots gets its own Scene, numbered by its index 0 to 31; without this
	 * loop every slot would be null. setPreset later swaps in the given array as is, without
	 * renumbering.
	 */
	public Lamp(LampAddress address) {
		this.address = address;
		for (int i = 0; i < this.preset.length; i++) {
			this.preset[i] = new Scene();
			this.preset[i].setSceneNo(i);
		}
	}

	/**
	 * Changes no state; the annotations alone describe the command, op code 32 (0x20) with no
	 * DPID.
	 */
	@LampNoDPID
	@LampOpCode(32)
	public void restart() {
	}

	public Network getNetwork() {
		return this.network;
	}

	public void setNetwork(Network network) {
		this.network = network;
	}

	public RadioFrequency getRadioFrequency() {
		return this.radioFrequency;
	}

	public void setRadioFrequency(RadioFrequency radioFrequency) {
		this.radioFrequency = radioFrequency;
	}

	public Scene getSettings() {
		return settings;
	}

	public void setSettings(Scene settings) {
		this.settings = settings;
	}

	public Dimming getDimming() {
		return dimming;
	}

	public void setDimming(Dimming dimming) {
		this.dimming = dimming;
	}

	public Sensor getSensor() {
		return sensor;
	}

	public void setSensor(Sensor sensor) {
		this.sensor = sensor;
	}

	public Radar getRadar() {
		return radar;
	}

	public void setRadar(Radar radar) {
		this.radar = radar;
	}

	public IRController getIrController() {
		return irController;
	}

	public void setIrController(IRController irController) {
		this.irController = irController;
	}

	public PowerManagement getPowerManagement() {
		return powerManagement;
	}

	public void setPowerManagement(PowerManagement powerManagement) {
		this.powerManagement = powerManagement;
	}

	public Power getPower() {
		return power;
	}

	public void setPower(Power power) {
		this.power = power;
	}

	public Tag getTag() {
		return tag;
	}

	public void setTag(Tag tag) {
		this.tag = tag;
	}

	public Neighbour getNeighbour() {
		return neighbour;
	}

	public void setNeighbour(Neighbour neighbour) {
		this.neighbour = neighbour;
	}

	public Heartbeat getHeartbeatSetting() {
		return heartbeatSetting;
	}

	public void setHeartbeatSetting(Heartbeat heartbeatSetting) {
		this.heartbeatSetting = heartbeatSetting;
	}

	public Panel getPanel() {
		return panel;
	}

	public void setPanel(Panel panel) {
		this.panel = panel;
	}

	public AmbientLightSensor getAmbientLightSensor() {
		return ambientLightSensor;
	}

	public void setAmbientLightSensor(AmbientLightSensor ambientLightSensor) {
		this.ambientLightSensor = ambientLightSensor;
	}

	public SafeMode getSafeMode() {
		return safeMode;
	}

	public void setSafeMode(SafeMode safeMode) {
		this.safeMode = safeMode;
	}

	public Current getCurrent() {
		return current;
	}

	public void setCurrent(Current current) {
		this.current = current;
	}

	public DimmingCurve getDimmingCurve() {
		return dimmingCurve;
	}

	public void setDimmingCurve(DimmingCurve dimmingCurve) {
		this.dimmingCurve = dimmingCurve;
	}

	public ReportAddress getReportAddress() {
		return reportAddress;
	}

	public void setReportAddress(ReportAddress reportAddress) {
		this.reportAddress = reportAddress;
	}

	public Curtain getCurtain() {
		return curtain;
	}

	public void setCurtain(Curtain curtain) {
		this.curtain = curtain;
	}

	public DataTransferUnit getDataTransferUnit() {
		return dataTransferUnit;
	}

	public void setDataTransferUnit(DataTransferUnit dataTransferUnit) {
		this.dataTransferUnit = dataTransferUnit;
	}

	/**
	 * Only the address counts, and the classes must match exactly, so two Lamps with the same
	 * address but different settings are equal; a null address makes this throw.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		if (getClass() != o.getClass())
			return false;
		Lamp lamp = (Lamp) o;
		return address.equals(lamp.address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	public void trigger() {
		trigger.trigger();
	}

	/**
	 * True when the trigger never fired or more than 10,000 ms have passed; with a last trigger at
	 * 1000 ms, a check at 11000 ms gives false because the test is strictly greater, and at 11001
	 * ms it gives true.
	 */
	public boolean willTrigger() {
		Date lastTriggered = trigger.getLastTriggered();
		return lastTriggered == null || new Date().getTime() > lastTriggered.getTime() + 10 * 1000;
	}

	/**
	 * Resets only the main trigger; heartbeat and beacon keep their state.
	 */
	public void reset() {
		trigger.reset();
	}

	/**
	 * The set name matches the public trigger() method above; heartbeat and beacon follow the same
	 * pattern.
	 */
	@MethodMapper(set = "trigger")
	Trigger trigger = new Trigger();

	public Trigger getTrigger() {
		return trigger;
	}

	public void heartbeat() {
		heartbeat.trigger();
	}

	@MethodMapper(set = "heartbeat")
	Trigger heartbeat = new Trigger();

	public Trigger getHeartbeat() {
		return heartbeat;
	}

	public void beacon() {
		beacon.trigger();
	}

	@MethodMapper(set = "beacon")
	Trigger beacon = new Trigger();

	public Trigger getBeacon() {
		return beacon;
	}

	/**
	 * Carries no command annotations; it holds query bookkeeping rather than device settings.
	 */
	LampUpdate lampUpdate = new LampUpdate();

	public LampUpdate getLampUpdate() {
		return lampUpdate;
	}

	public void setLampUpdate(LampUpdate lampUpdate) {
		this.lampUpdate = lampUpdate;
	}

	/**
	 * Prints the address, then info in parentheses, which uses Info's string form.
	 */
	@Override
	public String toString() {
		return address.toString() + "(" + info + ")";
	}

	/**
	 * Compares the UUID strings lexicographically, so sorted collections order lamps by UUID text.
	 */
	@Override
	public int compareTo(Lamp another) {
		return address.uuidToString().compareTo(another.address.uuidToString());
	}
}
