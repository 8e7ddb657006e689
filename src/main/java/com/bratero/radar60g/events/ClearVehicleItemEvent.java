/*
 * Data-less marker object; its type alone is the signal it carries.
 */
package com.bratero.radar60g.events;

public class ClearVehicleItemEvent {

    public ClearVehicleItemEvent() {
    }
}
