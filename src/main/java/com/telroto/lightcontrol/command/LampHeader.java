package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Command header for lamp and panel.<br/>
 * A concept for command with address, the source and destination should provide, as well as a sequence number.<br/>
 * UUID here is equals to MAC address, should be 6 bytes.
 */
public class LampHeader {

	/**
	 * The received signal strength.
	 */
	@CommandPart
	int rssi = 0;
	/**
	 * 6 bytes physical address.
	 */
	@CommandPart(type=CommandPart.Type.ARRAY, offset=1, length=6)
	byte[] uuid = new byte[6];
	/**
	 * Control field, please reference command spec for details.
	 */
	@CommandPart(offset=7)
	int ctrl = 0x80;
	/**
	 * Sequence number, please be sure to increase the number.
	 */
	@CommandPart(offset=8)
	int seq;
	/**
	 * Source 16bit address,address of the one who issues the command.
	 */
	@CommandPart(type=CommandPart.Type.ADDRESS, offset=9)
	int src = LampAddress.HOST_ADDRESS;
	/**
	 * Destination 16bit address.
	 */
	@CommandPart(type=CommandPart.Type.ADDRESS, offset=11)
	int dst = LampAddress.BROADCAST_ADDRESS;
	/**
	 * Area address.
	 */
	@CommandPart(type=CommandPart.Type.ADDRESS, offset=13)
	int nid = -1;

	/**
	 * Get related signal strength.
	 * @return related signal strength.
	 */
	public int getRssi() {
		return rssi;
	}

	/**
	 * Set related signal strength.
	 * @param rssi related signal strength.
	 * @return this
	 */
	public LampHeader setRssi(int rssi) {
		this.rssi = rssi;
		return this;
	}

	/**
	 * Get uuid content.
	 * @return uuid content.
	 */
	public byte[] getUuid() {
		// Returns the internal array, so changes made by the caller change the header.
		return uuid;
	}

	/**
	 * Set uuid to header.
	 * @param uuid uuid content.
	 * @return this
	 */
	public LampHeader setUuid(byte[] uuid) {
		// Copies exactly 6 bytes. A shorter or null source throws, and any bytes past the sixth
		// are ignored.
		System.arraycopy(uuid, 0, this.uuid, 0, 6);
		return this;
	}

	/**
	 * Get control information.
	 * @return control information.
	 */
	public int getCtrl() {
		return ctrl;
	}

	/**
	 * Set control information.
	 * @param ctrl control information.
	 * @return this
	 */
	public LampHeader setCtrl(int ctrl) {
		// The value is stored as given, with no check. It defaults to 0x80.
		this.ctrl = ctrl;
		return this;
	}

	/**
	 * Get sequence number.
	 * @return sequence number
	 */
	public int getSeq() {
		return seq;
	}

	/**
	 * Set sequence number.
	 * @param seq sequence number.
	 * @return this
	 */
	public LampHeader setSeq(int seq) {
		// The value is stored as given. Nothing here advances it, so the caller must choose a new
		// number for each command.
		this.seq = seq;
		return this;
	}

	/**
	 * Get source address of the sender.
	 * @return source address of the sender
	 */
	public int getSrc() {
		// The default 510 equals LampAddress.HOST_ADDRESS (0x01FE).
		return src;
	}

	/**
	 * Set source address of the sender.
	 * @param src source address of the sender
	 * @return this
	 */
	public LampHeader setSrc(int src) {
		this.src = src;
		return this;
	}

	/**
	 * Get destination address.
	 * @return destination address.
	 */
	public int getDst() {
		// The default 0xFFFF equals LampAddress.BROADCAST_ADDRESS.
		return dst;
	}

	/**
	 * Set destination address.
	 * @param dst destination address.
	 * @return this
	 */
	public LampHeader setDst(int dst) {
		// The value is stored with no range or group check, unlike LampAddress.setGrp.
		this.dst = dst;
		return this;
	}

	/**
	 * Get area address.
	 * @return area address.
	 */
	public int getNid() {
		// The default -1 equals LampAddress.ALL_NETWORK, which isValidNetwork rejects.
		return nid;
	}

	/**
	 * Set area address.
	 * @param nid area address.
	 * @return this
	 */
	public LampHeader setNid(int nid) {
		this.nid = nid;
		return this;
	}
}
