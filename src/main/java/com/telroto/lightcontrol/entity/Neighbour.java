/*
 * Holds a fixed-capacity list of up to seven group addresses, with an on/off switch, a live count
 * and a Report sub-object, all annotated with command-part and DPID metadata. Only the first
 * neighbourCount slots are meaningful: get, set and find stay below both the count and the array
 * length. add and remove keep the live entries packed at the front, and clear only zeroes the
 * count. equals and hashCode cover all four values, including array slots past the count.
 */
package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.AddressValueBind;
import com.telroto.lightcontrol.command.annotation.CommandPart;
import com.telroto.lightcontrol.command.annotation.IntValueBind;
import com.telroto.lightcontrol.command.annotation.LampDPID;
import com.telroto.lightcontrol.command.annotation.LampOpCode;

import java.util.Arrays;

public class Neighbour {
	/**
	 * Defaults to 1 and sits at offset 0, before the count at offset 1 and the seven addresses
	 * from offset 2.
	 */
	@CommandPart
	@LampDPID(value = 0x34)
	int neighbourSwitch = 0x01;

	@CommandPart(offset = 1)
	@LampDPID(value = 0x35)
	int neighbourCount = 0;

	@AddressValueBind(AddressValueBind.BindType.GROUP)
	@CommandPart(offset = 2, length = 7, type = CommandPart.Type.ADDRESS_ARRAY)
	int[] neighbours = new int[7];

	@LampOpCode(value = 0x5D)
	@LampDPID(value = 0x09)
	@IntValueBind(type = IntValueBind.BindType.INT_RANGE, max = 0xFFFFFF)
	Report report = new Report();

	protected boolean canEqual(Object other) {
		return other instanceof Neighbour;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof Neighbour))
			return false;
		Neighbour other = (Neighbour) o;
		if (!other.canEqual(this))
			return false;
		// Compares the whole array, so stale addresses left past the count by remove or clear
		// still affect equality.
		if (this.getNeighbourSwitch() != other.getNeighbourSwitch())
			return false;
		if (this.getNeighbourCount() != other.getNeighbourCount())
			return false;
		if (!Arrays.equals(this.getNeighbours(), other.getNeighbours()))
			return false;
		Report thisReport = this.getReport();
		Report otherReport = other.getReport();
		if (thisReport == null ? otherReport != null : !thisReport.equals(otherReport))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		result = result * PRIME + this.getNeighbourSwitch();
		result = result * PRIME + this.getNeighbourCount();
		result = result * PRIME + Arrays.hashCode(this.getNeighbours());
		Report thisReport = this.getReport();
		result = result * PRIME + (thisReport == null ? 43 : thisReport.hashCode());
		return result;
	}

	public void setNeighbourCount(int neighbourCount) {
		this.neighbourCount = neighbourCount;
	}

	public void setNeighbourSwitch(int neighbourSwitch) {
		this.neighbourSwitch = neighbourSwitch;
	}

	/**
	 * Stores the given array and leaves the count unchanged; a shorter array caps every bounded
	 * operation through its length.
	 */
	public void setNeighbours(int[] neighbours) {
		this.neighbours = neighbours;
	}

	public void setReport(Report report) {
		this.report = report;
	}

	@Override
	public String toString() {
		return "Neighbour(neighbourSwitch=" + this.getNeighbourSwitch() + ", neighbourCount="
				+ this.getNeighbourCount() + ", neighbours=" + Arrays.toString(this.getNeighbours()) + ", report="
				+ this.getReport() + ")";
	}

	public int getNeighbourSwitch() {
		return neighbourSwitch;
	}

	public int getNeighbourCount() {
		return neighbourCount;
	}

	public int[] getNeighbours() {
		return neighbours;
	}

	/**
	 * Returns 0 for an index at or past the count or the length; a negative index passes both
	 * tests and throws ArrayIndexOutOfBoundsException.
	 */
	public int getNeighbour(int number) {
		if (number < neighbourCount && number < neighbours.length)
			return neighbours[number];
		else
			return 0;
	}

	/**
	 * Silently ignores out-of-range indexes, which is why addNeighbour raises the count before
	 * writing.
	 */
	public void setNeighbour(int number, int address) {
		if (number < neighbourCount && number < neighbours.length)
			neighbours[number] = address;
	}

	/**
	 * Linear scan of the live slots; returns the first matching index, or -1 if the address is
	 * absent.
	 */
	public int findNeighbour(int address) {
		for (int i = 0; i < Math.min(neighbourCount, neighbours.length); i++) {
			int findAddress = getNeighbour(i);
			if (findAddress == address)
				return i;
		}
		return -1;
	}

	/**
	 * With a count of 2, the count becomes 3, slot 2 gets the address and 2 is returned; at a
	 * count of 7 it returns -1 and changes nothing. Duplicates are not checked.
	 */
	@LampDPID(value = 0x31)
	public int addNeighbour(@CommandPart(type = CommandPart.Type.ADDRESS) int address) {
		if (neighbourCount < neighbours.length) {
			neighbourCount++;
			int neighbour = neighbourCount - 1;
			setNeighbour(neighbour, address);
			return neighbour;
		} else
			return -1;
	}

	/**
	 * Shifts later entries left over the match: from [A,B,C] with count 3, removing A gives B and
	 * C in slots 0 and 1 and a count of 2, while slot 2 still holds C. Only the first occurrence
	 * is removed.
	 */
	@LampDPID(value = 0x32)
	public void removeNeighbour(@CommandPart(type = CommandPart.Type.ADDRESS) int address) {
		int index = findNeighbour(address);
		if (index >= 0) {
			for (int i = index; i < neighbourCount - 1; i++) {
				setNeighbour(i, getNeighbour(i + 1));
			}
			neighbourCount--;
		}
	}

	/**
	 * The stored addresses remain in the array; only the count is reset.
	 */
	@LampDPID(value = 0x33)
	public void clearNeighbour() {
		neighbourCount = 0;
	}

	public Report getReport() {
		return report;
	}
}
