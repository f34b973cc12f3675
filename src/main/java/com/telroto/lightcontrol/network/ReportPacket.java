/*
 * Generic report envelope holding id, method, version (defaulting to "1.0") and typed params;
 * Lombok @Data generates the accessors.
 */
package com.telroto.lightcontrol.network;

import lombok.Data;

@Data
public class ReportPacket<T> {
    public static final String VERSION_1_0 = "1.0";
    public static final String LATEST_VERSION = VERSION_1_0;

    String id;
    String method;
    String version = VERSION_1_0;
    T params;
}
