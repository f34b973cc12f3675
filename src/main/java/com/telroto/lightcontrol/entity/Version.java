package com.telroto.lightcontrol.entity;

import com.telroto.lightcontrol.command.annotation.CommandPart;

/**
 * Firmware version, five bytes on the wire: major, minor, revision and two reserved bytes.
 */
public class Version {

    @CommandPart
    int major;

    @CommandPart(offset = 1)
    int minor;

    @CommandPart(offset = 2)
    int revision;

    /**
     * Info's next field starts five bytes after the version, so these two keep the builder in
     * step with the parser.
     */
    @CommandPart(offset = 3)
    int reserved1;

    @CommandPart(offset = 4)
    int reserved2;

    public Version() {
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getReserved1() {
        return reserved1;
    }

    public void setReserved1(int reserved1) {
        this.reserved1 = reserved1;
    }

    public int getReserved2() {
        return reserved2;
    }

    public void setReserved2(int reserved2) {
        this.reserved2 = reserved2;
    }

    /**
     * Packed as the OTA file names are: 5.0.3 gives (5 << 16) | (0 << 8) | 3.
     */
    public int getVersionInt() {
        return (major << 16) | (minor << 8) | revision;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }
}
