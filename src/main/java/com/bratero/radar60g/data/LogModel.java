/*
 * Plain record of one operation log entry. toStrig joins username, time, command name, mac and
 * detail with spaces, leaving out the other fields.
 */
package com.bratero.radar60g.data;

public class LogModel {

    public int id;

    public String username;

    public String operateTime;

    public String cmdName;

    public String cmdValue;

    public String detial;
    public String wifiName = "";
    public String mac = "";
    public int logType;

    public String toStrig(){
        return username + " " + operateTime + " " + cmdName +
                        " " + mac + " " + detial + " ";
    }
}
