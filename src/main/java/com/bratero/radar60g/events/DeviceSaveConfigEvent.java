/*
 * Immutable record of a user name, a command string and a long time value. Each is returned
 * unchanged by its getter, and none is validated.
 */
package com.bratero.radar60g.events;

public class DeviceSaveConfigEvent {

    private String mUserName;
    private String cmd;
    private long time;

    public DeviceSaveConfigEvent(String userName,String command,long time) {
        this.mUserName = userName;
        this.cmd = command;
        this.time = time;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getCommand() {
        return cmd;
    }

    public long getTime() {
        return time;
    }
}
