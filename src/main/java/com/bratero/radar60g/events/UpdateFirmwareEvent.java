/*
 * Carries the firmware file path that NioService reads when it begins an update.
 */
package com.bratero.radar60g.events;

public class UpdateFirmwareEvent {

    private String path;

    public UpdateFirmwareEvent(String path){
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
