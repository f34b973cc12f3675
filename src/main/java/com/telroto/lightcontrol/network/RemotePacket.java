/*
 * Extends Command with identity, deviceName and received fields; only received gets a getter and
 * setter here.
 */
package com.telroto.lightcontrol.network;

import java.util.Date;

public class RemotePacket extends Command {

	String identity;
	String deviceName;
	Date received;

	public RemotePacket() {
		super();
	}

	public Date getReceived() {
		return received;
	}

	public void setReceived(Date received) {
		this.received = received;
	}
}
