/*
 * Records one user or device operation in two forms: a LogModel appended to the list kept in
 * Prefs, which HttpUtils later uploads, and a readable semicolon-separated line passed to the
 * Logger library. The stored record keeps the raw command text. The readable line translates known
 * command codes in the detail into English phrases.
 */
package com.bratero.radar60g.utils;

import com.bratero.radar60g.Constants;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.data.LogModel;
import com.draratra.admin.loglib.Logger;

public class LoggerWrap {
    private static String TAG="";

    /**
     * All arguments must be non-null, since each is compared with equals or switched on; the
     * record is stored before detial is translated, so reassigning detial below changes only the
     * text line.
     */
    public static void i(String cmdVal, String opreation, String userName, String time, String detial) {
        Prefs p = Prefs.getInstance(RadarApp.AppContext);

        if (userName.equals("")) {
            userName = "unknownUser";
        }
        LogModel log = new LogModel();
        log.username = userName;
        log.operateTime = time;
        log.detial = detial;
        log. cmdName = opreation;
        log.cmdValue = cmdVal;
        log.mac = Constants.WIFI_NAME;
        log.wifiName = Constants.WIFI_NAME;
        log.logType = 0;

        // logType stays 0 for every other command value.
        if (cmdVal.equals("aa 01") || cmdVal.equals("aa 02") || cmdVal.equals("aa 03")) {
            log.logType = 1;
        }

        if (cmdVal.equals("c3 00") || cmdVal.equals("c3 ff")) {
            log.logType = 2;
        }

        p.addLogList(log);

        // The line layout is time;user;device;action;detail, and each case below adds the last two
        // fields, so "Login;;" leaves the detail empty; an operation not listed adds nothing after
        // the device field.
        String text = time + ";" + userName + ";" + log.mac + ";";
        switch (opreation) {
            case "":
                text += "Gate characteristic learning(Gate);;";
                break;
            case "Login":
                text += "Login;;";
                break;
            case "Logout":
                text += "Logout;;";
                break;
            case "Save":
                // Save details are tested in this order and only the first matching code is
                // translated; a detail that matches no code passes through unchanged.
                if (detial.contains("ba 0")) {
                    // "ba 00" contains "00" and becomes Bi-directional; "ba 01" fails that test
                    // and becomes Left-approaching.
                    if (detial.contains("00")) {
                        detial = "Bi-directional";
                    } else if(detial.contains("01")) {
                        detial = "Left-approaching";
                    } else if(detial.contains("02")){
                        detial = "Right-approaching";
                    }
                } else if(detial.contains("b1 0")) {
                    // The text from index 6 on must be a decimal integer, or Integer.valueOf
                    // throws; "b1 00 150" gives 150, then 1.5, and the final text is "Center
                    // Offset:Left1.5m".
                    int tmp = Integer.valueOf(detial.substring(6));
                    float metres = ((float)tmp) / 100;
                    if (detial.contains("b1 00 ")) {
                        detial = "Center Offset:Left";
                    } else if(detial.contains("b1 01 ")){
                        detial = "Center Offset:Right";
                    }
                    detial = detial + (metres + "m");
                } else if(detial.contains("bb ")) {
                    if (detial.contains(" 00")) {
                        detial = "For control";
                    } else if(detial.contains(" 01")){
                        detial = "For protect-only";
                    }
                } else if(detial.contains("ad")) {
                    // Index 4 is the second digit of the value, so detial needs at least five
                    // characters; "ad 00" reads 0 and any other digit counts as distinguishing.
                    if (detial.charAt(4) - '0' == 0) {
                        detial = "Do not distinguish pedestrian or vehicle";
                    } else{
                        detial = "Distinguish pedestrian or vehicle";
                    }
                } else if(detial.contains("a5")) {
                    if (detial.charAt(4) - '0' == 0) {
                        detial = "Distinguish pedestrian or vehicle";
                    } else{
                        detial = "Distinguish pedestrian or vehicle or bicycle";
                    }
                } else if(detial.contains("a7 ")) {
                    // Any other protocol version leaves the detail untranslated.
                    if (Constants.PROTOCOL_VER == 0) {
                        float d;
                        // Digits 0-3 mean not distinguishing and 4-7 mean distinguishing, with
                        // both halves mapped to the same ranges: "a7 05" gives tmp 5, (10 -
                        // 1*2)/10 = 0.8 and "Lateral range0.8m Distinguish pedestrian or vehicle".
                        int tmp = detial.charAt(4) - '0';
                        if (tmp > 3) {
                            d = (float) (10 - (tmp - 4) * 2) / 10;
                        } else {
                            d = (float) (10 - tmp * 2) / 10;
                        }
                        detial = "Lateral range" + d + "m" + (tmp > 3 ? " Distinguish pedestrian or vehicle" : " Do not distinguish pedestrian or vehicle");
                    } else if (Constants.PROTOCOL_VER == 1) {
                        // Index 4 picks the side and indices 6 and 7 hold metres and tenths, so
                        // "a7 01 15" gives "Left Lateral range1.5m"; with any other side digit the
                        // raw text stays as the prefix.
                        int metres = detial.charAt(6) - '0';
                        int tenths = detial.charAt(7) - '0';
                        if (detial.charAt(4) == '0') {
                            detial = "Right Lateral range-";
                        } else if (detial.charAt(4) == '1') {
                            detial = "Left Lateral range";
                        }
                        detial += (metres + "." + tenths + "m");
                    }
                } else if(detial.contains("a8 ")) {
                    // Indices 3 and 4 give metres and tenths: "a8 15" gives 15 / 10 = 1.5 and
                    // "Longitude range1.5m".
                    int metres = detial.charAt(3) - '0';
                    int tenths = detial.charAt(4) - '0';
                    int tmp = metres * 10 + tenths;
                    detial = "Longitude range" + ((float) tmp / 10) + "m";
                } else if(detial.contains("ac ") | detial.contains("af ")) {
                    String str;
                    if (detial.contains("ac")) {
                        str = "Gate falling down protect time";
                    } else {
                        str = "Time-lapse";
                    }
                    int t = 0;
                    // The two characters after the code are matched exactly: "ac 14" gives t = 2
                    // and "Gate falling down protect time2s"; an unlisted value leaves t at 0.
                    switch (detial.substring(3)) {
                        case "00":
                            t=0;
                            break;
                        case "0a":
                            t=1;
                            break;
                        case "14":
                            t=2;
                            break;
                        case "1e":
                            t=3;
                            break;
                        case "28":
                            t=4;
                            break;
                        case "32":
                            t=5;
                            break;
                        case "3c":
                            t=6;
                            break;
                    }
                    detial = str + t + "s";
                } else if(detial.contains("ab ")) {
                    // Digits 0 to 3 become letters A to D, so "ab 02" gives "Frequency offsetC";
                    // other digits leave the letter empty.
                    int tmp = detial.charAt(4) - '0';
                    String table = "";
                    switch (tmp) {
                        case 0:
                            table = "A";
                            break;
                        case 1:
                            table = "B";
                            break;
                        case 2:
                            table = "C";
                            break;
                        case 3:
                            table = "D";
                            break;
                    }
                    detial = "Frequency offset" + table;
                } else if(detial.contains("b8 ")) {
                    // "b8 01" gives "Barrier directional:Left offset"; digits other than 0 and 1
                    // leave the offset text empty.
                    int tmp = detial.charAt(4) - '0';
                    String str = "";
                    switch (tmp) {
                        case 0:
                            str = "Right offset";
                            break;
                        case 1:
                            str = "Left offset";
                            break;
                    }
                    detial = "Barrier directional:" + str;
                }

                // This runs after the code chain, so a raw "c3 ff" detail, which matches none of
                // the codes above, is replaced here.
                if (detial.contains("c3 ff")) {
                    detial = "Clear statistics information";
                }

                // The leading space stays in the action field, giving for example "
                // Save;Bi-directional".
                text += " Save;" + detial;
                break;
            case "Update Location":
                text += "Position and type information is update;;";
                break;
            case "Connect Radar":
                text += "Connect to device;;";
                break;
            case "Disconnect Radar":
                text += "Disconnect;;";
                break;
            case "Dot Matrix Study":
                text += "Gate characteristic learning(Dot matrix);;";
                break;
            case "Background Noise Study":
                text += "Background noise learning;;";
                break;
            case "Study Finish":
                text += "Learning is Done;;";
                break;
            case "Firmware Upgrade":
                text += "Upgrade Firmware;" + detial;
                break;
            case "Factory Reset":
                text += "Reset;;";
                break;
            case "Static Study":
                text += "Learn to Pole barrier;;";
                break;
            case "Dynamic Study":
                text += "Learn to Fence barrier;;";
                break;
        }
        // Raised on every call, including for operations that have no label.
        Constants.updateLog = true;
        Logger.i(opreation, text);
    }

}
