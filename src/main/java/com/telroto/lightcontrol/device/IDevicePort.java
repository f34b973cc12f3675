/*
 * Port contract built on ByteBuffer: open with a config, read and write buffers, then close; all
 * four may throw IOException.
 */
package com.telroto.lightcontrol.device;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface IDevicePort {

    boolean open(IDeviceConfig config) throws IOException;

    ByteBuffer read() throws IOException;

    void write(ByteBuffer buffer) throws IOException;

    void close() throws IOException;
}
