/*
 * Immutable holder of a single user name, set once in the constructor and read back by
 * getUserName.
 */
package com.bratero.radar60g.events;

//删除日志事件
public class DeleteLogEvent {

    private String mUserName;

    public DeleteLogEvent(String mLoginName) {
        mUserName = mLoginName;

    }

    public String getUserName() {
        return mUserName;
    }
}
