/*
 * Holds one int progress value, set at construction and read through getProgress.
 */
package com.bratero.radar60g.events;

public class VehicleCountProgressChangeEvent {

    private int progress;
    public VehicleCountProgressChangeEvent(int progress){
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }
}
