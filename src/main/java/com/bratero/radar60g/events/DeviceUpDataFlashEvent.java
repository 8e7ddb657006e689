/*
 * Carries a success flag behind a getter and a public times field, which callers read and write
 * directly.
 */
package com.bratero.radar60g.events;

public class DeviceUpDataFlashEvent {
    private boolean isSuccess;
    public long times;

    public DeviceUpDataFlashEvent(boolean isSuccess,long times) {
        this.isSuccess = isSuccess;
        this.times = times;
    }

    public boolean isSuccess() {
        return isSuccess;
    }


}
