/*
 * Holds the refresh command pair and turns command text into bytes using the platform default
 * charset.
 */
package com.bratero.radar60g.data;

public class CmdData {
    public static String[] CMD_REFRESH_ARRAY = {"c0 01", "c0 00"};

    public CmdData(String cmd) {

    }

    public static byte[] getRequestData(String content) {

        return content.getBytes();
    }

}
