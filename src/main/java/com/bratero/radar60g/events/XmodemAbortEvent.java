/*
 * Carries an abort code: NioService posts -3 when no XMO reply arrives in time, or the negative
 * code that XmodemSend returns.
 */
package com.bratero.radar60g.events;

public class XmodemAbortEvent {

    private int ret;

    public XmodemAbortEvent(int ret){
        this.ret = ret;
    }

    public int getValue() {
        return ret;
    }
}
