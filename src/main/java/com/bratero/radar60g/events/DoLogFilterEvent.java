/*
 * Holds a filter type and a keyword. The constructor turns each full-width colon into an ASCII
 * one, so a null keyword throws NullPointerException.
 */
package com.bratero.radar60g.events;

/**
 * 日志过滤事件
 */

public class DoLogFilterEvent {

    private int type;
    private String keyWord;

    public DoLogFilterEvent(int type, String Keyword) {
        this.type = type;
        this.keyWord = Keyword.replace("：",":");
    }

    public int getType() {
        return type;
    }

    public String getKeyWord() {
        return keyWord;
    }
}
