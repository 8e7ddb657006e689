/*
 * Carries a text, a type and a progress number. NioService posts type 0 with text such as "50%"
 * and the integer percent. The default of 0 for progress is always overwritten by the constructor.
 */
package com.bratero.radar60g.events;

public class XmodemInfoChangeEvent {

    private String mInfo;
    private int progress = 0;
    private int mType;

    /**
     * @param type 0 Update Progress
     */
    public XmodemInfoChangeEvent(String info, int type, int progress) {
        this.mInfo = info;
        this.mType = type;
        this.progress = progress;
    }

    public String getInfo() {
        return mInfo;
    }

    public int getProgress() {
        return progress;
    }

    public int getType() {
        return mType;
    }
}
