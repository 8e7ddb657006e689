/*
 * Exposes a success flag and an int type as public, non-final fields filled by the constructor.
 */
package com.bratero.radar60g.events;

public class StudyFinishEvent {

    public boolean isSuccess;
    public int type;
    public StudyFinishEvent(boolean success , int type) {
        this.isSuccess = success;
        this.type = type;
    }
}
