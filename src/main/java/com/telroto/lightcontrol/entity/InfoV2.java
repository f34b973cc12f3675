/*
 * Extends Info with five more int values: three availability flags, a hardware version and a
 * hardware name that is stored as an int address. Each field carries annotation metadata (a
 * CommandPart offset from 6 to 10 and value bindings) for code outside this class; the class
 * itself only stores, compares and hashes the values. Equality first checks the other side's
 * canEqual and Info's own equals, then compares the five fields here. hashCode builds on Info's
 * hash in the same way, while toString stays Info's, so these fields never show in the text.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.ValueArray;

public class InfoV2 extends Info {
	/**
	 * The three availability flags are bound as INT_BOOL and share the two-entry "open_close"
	 * label array, so each holds one of two states.
	 */
	@IntValueBind(type = IntValueBind.BindType.INT_BOOL)
	@CommandPart(offset = 6)
	@ValueArray(valueArray = { "Off", "On" }, valueArrayIdName = "open_close")
	int sensorAvailable;

	@IntValueBind(type = IntValueBind.BindType.INT_BOOL)
	@CommandPart(offset = 7)
	@ValueArray(valueArray = { "Off", "On" }, valueArrayIdName = "open_close")
	int ircAvailable;

	@IntValueBind(type = IntValueBind.BindType.INT_BOOL)
	@CommandPart(offset = 8)
	@ValueArray(valueArray = { "Off", "On" }, valueArrayIdName = "open_close")
	int alsAvailable;

	@CommandPart(offset = 9)
	int hardwareVersion;

	/**
	 * Though named as a name, this is an int bound as a TAG address at offset 10, not text.
	 */
	@AddressValueBind(AddressValueBind.BindType.TAG)
	@CommandPart(offset = 10, type = CommandPart.Type.ADDRESS)
	int hardwareName;

	public void setAlsAvailable(int alsAvailable) {
		this.alsAvailable = alsAvailable;
	}

	public void setHardwareName(int hardwareName) {
		this.hardwareName = hardwareName;
	}

	public void setHardwareVersion(int hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	public void setIrcAvailable(int ircAvailable) {
		this.ircAvailable = ircAvailable;
	}

	public void setSensorAvailable(int sensorAvailable) {
		this.sensorAvailable = sensorAvailable;
	}

	/**
	 * equals calls this on the other object, so a subclass that overrides it can refuse to match
	 * an InfoV2, which keeps equals symmetric.
	 */
	@Override
	protected boolean canEqual(Object other) {
		return other instanceof InfoV2;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof InfoV2))
			return false;
		InfoV2 other = (InfoV2) o;
		if (!other.canEqual(this))
			return false;
		// Inherited Info state must match before the fields added here are compared.
		if (!super.equals(o))
			return false;
		if (this.getSensorAvailable() != other.getSensorAvailable())
			return false;
		if (this.getIrcAvailable() != other.getIrcAvailable())
			return false;
		if (this.getAlsAvailable() != other.getAlsAvailable())
			return false;
		if (this.getHardwareVersion() != other.getHardwareVersion())
			return false;
		if (this.getHardwareName() != other.getHardwareName())
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		// Starting from Info's hash lets inherited fields count; with all five fields zero and
		// Info hash h, the result is h multiplied by 59 five times, wrapping on int overflow.
		int result = super.hashCode();
		result = result * PRIME + this.getSensorAvailable();
		result = result * PRIME + this.getIrcAvailable();
		result = result * PRIME + this.getAlsAvailable();
		result = result * PRIME + this.getHardwareVersion();
		result = result * PRIME + this.getHardwareName();
		return result;
	}

	/**
	 * Delegates to Info, so the five fields declared here never appear in the string.
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	public int getSensorAvailable() {
		return this.sensorAvailable;
	}

	public int getIrcAvailable() {
		return this.ircAvailable;
	}

	public int getAlsAvailable() {
		return this.alsAvailable;
	}

	public int getHardwareVersion() {
		return this.hardwareVersion;
	}

	public int getHardwareName() {
		return this.hardwareName;
	}
}
