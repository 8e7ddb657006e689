package com.bratero.radar60g;

/**
 * Values shared by the whole app. PROTOCOL_VER is set from Prefs when MainActivity starts.
 */
public class Constants {
    public static Integer PROTOCOL_VER = 0;

    /**
     * The connected radar's name, or this placeholder while none is known.
     */
    public static String WIFI_NAME = "Unknown WLAN";

    /**
     * The firmware file chosen on the Upgrade page.
     */
    public static String FIRMWARE_PATH = "";

    /**
     * Set whenever a line is added to the device log.
     */
    public static boolean updateLog;
}
