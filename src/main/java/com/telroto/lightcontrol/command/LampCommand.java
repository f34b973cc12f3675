/*
 * Pairs a LampHeader, which holds RSSI, UUID, control, sequence and the source, destination and
 * area addresses, with an ILampCommand body. Each is tagged with a CommandPart offset: 4 for the
 * header and 19 for the body. The fluent setters write through to that one header and return this,
 * so calls chain, and getAddress reads the same header back into a new LampAddress.
 */
package com.telroto.lightcontrol.command;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Contains a header and body field.
 */
public class LampCommand extends Command {
	/**
	 * Protocol header.
	 */
	@CommandPart(type=CommandPart.Type.OBJECT, offset = 4)
	LampHeader lampHeader = new LampHeader();
	/**
	 * Lamp command body.
	 */
	@CommandPart(type=CommandPart.Type.OBJECT, offset = 19)
	ILampCommand lampCommand;

	public LampCommand(ILampCommand command){
		super(16);
		lampCommand = command;
	}

	public LampHeader getLampHeader() {
		return lampHeader;
	}

	public ILampCommand getLampCommand() {
		return lampCommand;
	}
	
	public LampCommand setRssi(int rssi) {
		lampHeader.setRssi(rssi);
		return this;
	}
	
	public LampCommand setUuid(byte[] uuid) {
		lampHeader.setUuid(uuid);
		return this;
	}
	
	public LampCommand setCtrl(int ctrl) {
		lampHeader.setCtrl(ctrl);
		return this;
	}
	
	public LampCommand setSeq(int seq) {
		lampHeader.setSeq(seq);
		return this;
	}
	
	public LampCommand setSrc(int src) {
		lampHeader.setSrc(src);
		return this;
	}
	
	public LampCommand setDst(int dst) {
		lampHeader.setDst(dst);
		return this;
	}
	
	public LampCommand setNid(int nid) {
		lampHeader.setNid(nid);
		return this;
	}

    /**
     * Return the source of the command.
     * @return the source of the command
     */
    public LampAddress getAddress() {
        LampAddress res = new LampAddress();
        res.setSrc(lampHeader.getSrc());
        // LampAddress.setGrp keeps dst only when its top two bits are set, so a unicast
        // destination such as 0x0005 comes back as grp 0xFFFF.
        res.setGrp(lampHeader.getDst());
        res.setUuid(lampHeader.getUuid());
        res.setNid(lampHeader.getNid());
        return res;
    }
}
