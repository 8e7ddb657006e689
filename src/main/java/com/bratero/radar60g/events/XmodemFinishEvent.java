/*
 * Carries the non-negative code that XmodemSend returned when a transfer completed.
 */
package com.bratero.radar60g.events;

public class XmodemFinishEvent {

    private int ret;

    public XmodemFinishEvent(int ret){
        this.ret = ret;
    }

    public int getValue() {
        return ret;
    }
}
