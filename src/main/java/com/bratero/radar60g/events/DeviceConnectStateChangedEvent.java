/*
 * Pairs a connection flag with a device name: NioService posts true with the current WLAN name, or
 * false with "Unknown Device".
 */
package com.bratero.radar60g.events;

public class DeviceConnectStateChangedEvent {

    private boolean isConnected;

    private String uuid;

    public DeviceConnectStateChangedEvent(boolean isConnected, String uuid) {
        this.isConnected = isConnected;
        this.uuid = uuid;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public String getUUID() {
        return uuid;
    }
}
