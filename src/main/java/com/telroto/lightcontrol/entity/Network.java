/*
 * Holds a node's network settings: network id, password, unicast and group addresses, a node type
 * flag, network and group TTLs, transmit repeats, slot size and a Report. Each value carries a
 * CommandPart offset, a DPID and, for most, a value binding, as metadata for code outside this
 * class. Address-type values sit at offsets 0, 2, 4 and 6, followed by single values at offsets 8
 * through 12. The plain setters store exactly what they are given. The two UUID setters take a
 * 6-byte UUID part for the command layout but store only the address argument.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampNoDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;
import com.telroto.lightcontrol.command.annotation.ValueArray;
import com.telroto.lightcontrol.network.annotation.PublishType;

public class Network {
	@AddressValueBind
	@CommandPart(offset = 4, type = CommandPart.Type.ADDRESS)
	@LampDPID(value = 0x03)
	int networkId;

	@AddressValueBind(AddressValueBind.BindType.PASSWORD)
	@CommandPart(offset = 6, type = CommandPart.Type.ADDRESS)
	@LampDPID(value = 0x04)
	int password;

	/**
	 * Uses the default offset, so it leads the address block.
	 */
	@AddressValueBind(AddressValueBind.BindType.UNICAST)
	@CommandPart(type = CommandPart.Type.ADDRESS)
	@LampDPID(value = 0x01)
	int unicastAddress;

	/**
	 * Starts at 0xC000 rather than zero.
	 */
	@AddressValueBind(AddressValueBind.BindType.GROUP)
	@CommandPart(offset = 2, type = CommandPart.Type.ADDRESS)
	@LampDPID(value = 0x02)
	int groupAddress = 0xC000;

	/**
	 * INT_BOOL flag labelled RelayOff/RelayOn, defaulting to 0; the NODE_TYPE constants below name
	 * values 0 and 1.
	 */
	@ValueArray(valueArrayIdName = "node_type", valueArray = { "RelayOff", "RelayOn" })
	@PublishType(name = "node_type")
	@CommandPart(offset = 8)
	@IntValueBind(type = IntValueBind.BindType.INT_BOOL)
	@LampDPID(value = 0x05)
	int nodeType = 0;

	/**
	 * The TTLs and txTimes are bound as INT_SET between 1 and 9 and default to 3.
	 */
	@PublishType(name = "nwk_ttl")
	@CommandPart(offset = 9)
	@IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9, min = 1)
	@LampDPID(value = 0x06)
	int networkTTL = 0x03;

	@PublishType(name = "group_ttl")
	@CommandPart(offset = 10)
	@IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9, min = 1)
	@LampDPID(value = 0x07)
	int groupTTL = 0x03;

	@ValueArray(valueArrayIdName = "one_to_nine_times")
	@PublishType(name = "tx_times")
	@CommandPart(offset = 11)
	@IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9, min = 1)
	@LampDPID(value = 0x08)
	int txTimes = 0x03;

	/**
	 * Bound as INT_SET 1 to 9 like the values above, and holds 32 at construction; setSlotSize
	 * checks nothing.
	 */
	@CommandPart(offset = 12)
	@IntValueBind(type = IntValueBind.BindType.INT_SET, max = 9, min = 1)
	@LampDPID(value = 0x09)
	int slotSize = 32;

	/**
	 * Report settings use op code 0x5D with DPID 0x04 and a range up to 0xFFFFFF; Neighbour's
	 * report uses the same op code with DPID 0x09.
	 */
	@LampOpCode(value = 0x5D)
	@LampDPID(value = 0x04)
	@IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFFFFFF)
	Report report = new Report();

	public int getUnicastAddress() {
		return unicastAddress;
	}

	public void setUnicastAddress(int unicastAddress) {
		this.unicastAddress = unicastAddress;
	}

	public int getGroupAddress() {
		return groupAddress;
	}

	public void setGroupAddress(int groupAddress) {
		this.groupAddress = groupAddress;
	}

	public int getNetworkId() {
		return networkId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public int getPassword() {
		return password;
	}

	public void setPassword(int password) {
		this.password = password;
	}

	public int getNodeType() {
		return nodeType;
	}

	public void setNodeType(int nodeType) {
		this.nodeType = nodeType;
	}

	public int getNetworkTTL() {
		return networkTTL;
	}

	public void setNetworkTTL(int networkTTL) {
		this.networkTTL = networkTTL;
	}

	public int getGroupTTL() {
		return groupTTL;
	}

	public void setGroupTTL(int groupTTL) {
		this.groupTTL = groupTTL;
	}

	public int getTxTimes() {
		return txTimes;
	}

	public void setTxTimes(int txTimes) {
		this.txTimes = txTimes;
	}

	public int getSlotSize() {
		return slotSize;
	}

	public void setSlotSize(int slotSize) {
		this.slotSize = slotSize;
	}

	public Report getReport() {
		return report;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	/**
	 * The uuid is declared as a 6-byte array part marked as a UUID; the body only sets networkId.
	 */
	@LampDPID(value = 0x03)
	public void setNetworkIdByUuid(
			@CommandPart(length = 0x06, uuid = true, type = CommandPart.Type.ARRAY) byte[] uuid,
			@CommandPart(type = CommandPart.Type.ADDRESS) int networkId) {
		setNetworkId(networkId);
	}

	/**
	 * Unlike setNetworkIdByUuid, this uses op code 0x04 with no DPID, and the body only sets
	 * unicastAddress.
	 */
	@LampNoDPID
	@LampOpCode(value = 0x04)
	public void setUnicastAddressByUuid(
			@CommandPart(length = 0x06, uuid = true, type = CommandPart.Type.ARRAY) byte[] uuid,
			@CommandPart(type = CommandPart.Type.ADDRESS) int unicastAddress) {
		setUnicastAddress(unicastAddress);
	}

	public static class NODE_TYPE {
		public static final int OTHER_TYPE = 0x00;
		public static final int PROXY_TYPE = 0x01;
	}
}
