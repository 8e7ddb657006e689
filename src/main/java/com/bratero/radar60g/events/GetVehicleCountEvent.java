/*
 * Holds one item string, set in the constructor and returned by getItem.
 */
package com.bratero.radar60g.events;

/**
 * 车辆累计数
 */

public class GetVehicleCountEvent {

    private String Item;

    public GetVehicleCountEvent(String item) {
        Item = item;
    }

    public String getItem() {
        return Item;
    }
}
