/*
 * Holds a single boolean outcome, given at construction and returned by getResult.
 */
package com.bratero.radar60g.events;

public class LoginEvent {

    private boolean mSuccess;

    public LoginEvent(boolean success) {
        mSuccess = success;
    }

    public boolean getResult() {
        return mSuccess;
    }
}
