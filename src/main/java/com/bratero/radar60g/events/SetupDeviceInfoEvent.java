/*
 * Holds a device address and a type, given in that order, and getInfo joins them: address "A" with
 * type "B" gives "A[B]".
 */
package com.bratero.radar60g.events;

public class SetupDeviceInfoEvent {

    private String mDevType;
    private String mDevAddr;

    public SetupDeviceInfoEvent(String devAddr, String devType) {
        this.mDevAddr = devAddr;
        this.mDevType = devType;
    }

    public String getInfo() {
        return mDevAddr + "[" + mDevType + "]";
    }
}
