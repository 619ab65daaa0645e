package com.bratevik.mdplib.model;

/**
 * A sensor found by the LE scan: its address, name and signal strength, the advertised service UUID
 * and the UUID of the characteristic that carries the measurement.
 */
public class BleDevice {
    private String address;
    private String name;
    private int rssi;
    private String uuid;
    private String charUuid;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCharUuid() {
        return charUuid;
    }

    public void setCharUuid(String charUuid) {
        this.charUuid = charUuid;
    }

    @Override
    public String toString() {
        return "BleDevice{address=" + address + ", name=" + name + ", rssi=" + rssi + ", uuid=" + uuid
                + ", charUuid=" + charUuid + "}";
    }
}
