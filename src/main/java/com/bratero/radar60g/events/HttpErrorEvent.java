/*
 * Carries an exception together with a flag. The flag is passed in as loginFinished and read back
 * through isLogin.
 */
package com.bratero.radar60g.events;

public class HttpErrorEvent {

    private Exception exception;
    private boolean login;

    public HttpErrorEvent(Exception exception,boolean loginFinished) {
        this.exception = exception;
        this.login = loginFinished;
    }

    public Exception getException() {
        return exception;
    }

    public boolean isLogin(){
        return login;
    }


}
