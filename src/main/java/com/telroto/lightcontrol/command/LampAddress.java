package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.network.annotation.PublishType;

import java.util.Arrays;

/**
 * equals and hashCode use only the uuid, while compareTo orders by nid, then grp, then src, and
 * ignores the uuid.
 */
public class LampAddress implements Comparable {

	public static final int ALL_NETWORK = -1;
	/**
	 * Tag address bit.
	 */
	public static final int VIRTUAL_GROUP = 0x8000;
	/**
	 * default group address, means all.
	 */
	public static final int DEFAULT_GROUP = 0xC000;
	/**
	 * Broadcast address.
	 */
	public static final int BROADCAST_ADDRESS = 0xFFFF;
	/**
	 * Top bit set for broadcast addresses.
	 */
	public static final int BROADCAST_MASK = 0x8000;
	/**
	 * Top two bits set for group addresses.
	 */
	public static final int GROUP_MASK = 0xC000;
	/**
	 * Empty address.
	 */
	public static final int EMPTY_ADDRESS = 0;
	/**
	 * Host address.
	 */
	public static final int HOST_ADDRESS = 0x01FE;

	/**
	 * Device uuid.
	 */
	@CommandPart(type=CommandPart.Type.ARRAY, offset=1, length=6)
	@PublishType(name="uuid")
	byte[] uuid = new byte[6];
	/**
	 * Device address.
	 */
	@CommandPart(type=CommandPart.Type.ADDRESS, offset=9)
	@AddressValueBind(AddressValueBind.BindType.UNICAST)
	@PublishType(name="number")
	int src = 0xFFFF;
	/**
	 * Node cluster address.
	 */
	@CommandPart(type=CommandPart.Type.ADDRESS, offset=11)
	@AddressValueBind(AddressValueBind.BindType.GROUP)
	@PublishType(name="cluster")
	int grp = 0xFFFF;
	/**
	 * Node area address.
	 */
	@CommandPart(type=CommandPart.Type.ADDRESS, offset=13)
	@AddressValueBind
	@PublishType(name="area")
	int nid = -1;

	/**
	 * Get device uuid.
	 * @return device uuid.
	 */
	public byte[] getUuid() {
		// Returns the internal array, so changes made by the caller change this address.
		return uuid;
	}

	/**
	 * Set device uuid.
	 * @param uuid device uuid.
	 */
	public void setUuid(byte[] uuid) {
		// Copies exactly 6 bytes into the existing array. A shorter or null source throws, and any
		// bytes past the sixth are ignored.
		System.arraycopy(uuid, 0, this.uuid, 0, 6);
	}

	/**
	 * Get device address.
	 * @return device address.
	 */
	public int getSrc() {
		return src;
	}

	/**
	 * Set device address.
	 * @param src device address.
	 */
	public void setSrc(int src) {
		this.src = src;
	}

	/**
	 * Get group address.
	 * @return group address.
	 */
	public int getGrp() {
		return grp;
	}

	/**
	 * Set group address, the address must be group address.
	 * @param grp device group address.
	 */
	public void setGrp(int grp) {
		// A value without both top bits set is stored as 0xFFFF. For example, 0x0012 becomes
		// 0xFFFF and 0xC012 is kept. 0xFFFF itself passes the group test.
		if(isGroupAddress(grp)) {
			this.grp = grp;
		} else {
			this.grp = BROADCAST_ADDRESS;
		}
	}

	/**
	 * Get network identify.
	 * @return network area.
	 */
	public int getNid() {
		return nid;
	}

	/**
	 * Set network area.
	 * @param nid network area.
	 */
	public void setNid(int nid) {
		this.nid = nid;
	}

	@Override
	public String toString() {
		// nid and grp print in hex and src in decimal. The default nid -1 prints as "-1".
		return Integer.toString(nid, 16) + "-" + Integer.toString(grp, 16) + "-" + src + "-" + uuidToString();
	}

	public String uuidToString() {
		// A negative byte prints as two unsigned hex digits, for example -1 prints as "ff".
		return String.format("%02x:%02x:%02x:%02x:%02x:%02x", uuid[0], uuid[1], uuid[2], uuid[3], uuid[4], uuid[5]);
	}
	/**
	 * set the node address who reports or sends the command.
	 * @param lampHeader the report node's Protocol Header
	 */
	public void setAddress(LampHeader lampHeader) {
		setNid(lampHeader.getNid());
		setUuid(lampHeader.getUuid());
		// The header destination becomes the group, so a non-group destination is stored as 0xFFFF
		// by setGrp.
		setGrp(lampHeader.getDst());
		setSrc(lampHeader.getSrc());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LampAddress that = (LampAddress) o;

		if (!Arrays.equals(uuid, that.uuid)) return false;

		return true;
	}

	@Override
	public int hashCode() {
	    // Only uuid bytes 2..5 feed the hash, placed from high to low. Equal uuids always give
	    // equal hashes.
	    return CommandFactory.toInt(uuid[5]) +
                (CommandFactory.toInt(uuid[4]) << 8) +
                (CommandFactory.toInt(uuid[3]) << 16) +
                (CommandFactory.toInt(uuid[2]) << 24);
	}
	
	/**
	 * Whether is not valid address<br/>
	 * return true if not a valid address.
	 * @return not valid address or not.
	 */
	public boolean notValidLampAddress() {
		// grp is 0xFFFF when setGrp rejected a value. An all-zero uuid is the initial array, which
		// means no uuid was ever set.
		return (grp==BROADCAST_ADDRESS || Arrays.equals(uuid, new byte[6]));
	}

	@Override
	public int compareTo(Object o) {
		if(o instanceof LampAddress) {
			LampAddress that = (LampAddress) o;
			// These are plain int differences. The default nid -1 sorts before every 16-bit
			// network.
			int na = nid - that.nid;
			if(na != 0) {
				return na;
			}
			na = grp - that.grp;
			if(na != 0) {
				return na;
			}
			return src - that.src;
		} else {
			// Any non-LampAddress object compares as greater, with no exception thrown.
			return -1;
		}
	}
	
	/**
	 * Make a node address to a group address by setting the top 2bit to 11.
	 * @param address group address
	 * @return converted group address.
	 */
	public static int makeGroupAddress(int address) {
		// Sets the top two bits, for example 0x0012 becomes 0xC012.
		return address | DEFAULT_GROUP;
	}
	
	/**
	 * For tag address add 0.5.<br/>
	 * @param address tag address.
	 * @return tag address with 0.5
	 */
	public static int makeTagAddress(int address) {
		// Clears the top two bits and then sets bit 15, for example 0xC012 becomes 0x8012.
		return (address & ~DEFAULT_GROUP) | VIRTUAL_GROUP;
	}
	
	/**
	 * For node address clear the top bit(clear tag).<br/>
	 * @param address node address.
	 * @return node address.
	 */
	public static int makeNodeAddress(int address) {
		// Clears only bit 15, so 0x8012 becomes 0x0012 but 0xC012 becomes 0x4012.
		return address & ~VIRTUAL_GROUP;
	}
	
	/**
	 * Whether it is a tag address or not.<br/>
	 * Return true for tag address.
	 * @param address an address
	 * @return tag address or not.
	 */
	public static boolean isTagAddress(int address) {
		// The top two bits must be exactly 10. A group address (11) is not a tag.
		return ((DEFAULT_GROUP & address) == VIRTUAL_GROUP);
	}
	
	/**
	 * Whether it is a broadcast address or not.<br/>
	 * Return true for broadcast address.
	 * @param address an address
	 * @return broadcast address or not.
	 */
	public static boolean isBroadcastAddress(int address) {
		// Any address with bit 15 set passes, including tag and group addresses.
		return (BROADCAST_MASK & address) == BROADCAST_MASK;
	}
	
	/**
	 * Whether it is a group address or not.
	 * @param address an address.
	 * @return group address or not.
	 */
	public static boolean isGroupAddress(int address) {
		// For example, 0xC012 and 0xFFFF pass, while 0x8012 does not.
		return (address & GROUP_MASK) == GROUP_MASK;
	}
	
	/**
	 * Raw address represent the group address value with the top 2 bit removed.
	 * The broadcast address is returned unchanged.
	 * @param address the group address.
	 * @return raw group address.
	 */
	public static int getRawGroup(int address) {
		if (address == BROADCAST_ADDRESS) {
			return address;
		}
		// For example, 0xC012 becomes 0x0012.
		return address & ~DEFAULT_GROUP;
	}

	/**
	 * Whether the network id fits in 16 bits.
	 * @return valid network or not.
	 */
	public static boolean isValidNetwork(int nid) {
		// Accepts 0..0xFFFF. ALL_NETWORK (-1) and any negative value fail.
		if((0xFFFF & nid) == nid) {
			return true;
		}
		return false;
	}
}
