/*
 * Specialises ReportPacket for LampProperty values and adds no members of its own.
 */
package com.telroto.lightcontrol.network;

public class LampReportPacket extends ReportPacket<LampProperty> {
}
