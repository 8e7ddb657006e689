/*
 * Holds one log row as strings for display, with flags for whether the device and detail columns
 * are shown. The constructor reads positional values, storing the device and detail values only
 * when their flag is set, and contains() lets a caller filter rows by substring.
 */
package com.bratero.radar60g.ui.model;

public class LogItem {
    private boolean showDetial = false;
    private boolean showDev = false;
    private String time;
    private String user;
    private String opera;
    private String dev;
    private String detial;

    // values: time, user, dev, opera, detial
    public LogItem(Boolean showDev, Boolean showDetial, String... values) {
        // values needs at least four entries, and five when showDetial is true; index 3 is the
        // operation, not index 2.
        time = values[0];
        user = values[1];
        opera = values[3];

        // Unboxes both Boolean flags, so passing null for either throws a NullPointerException.
        if (showDev) {
            dev = values[2];
        }

        if (showDetial) {
            detial = values[4];
        }

        this.showDetial = showDetial;
        this.showDev = showDev;
    }

    public String getTime() {
        return time;
    }

    public String getUser() {
        return user;
    }

    public String getOpera() {
        return opera;
    }

    public String getDev() {
        return dev;
    }

    public String getDetial() {
        return detial;
    }


    public boolean showDetial() {
        return showDetial;
    }

    public boolean showDev() {
        return showDev;
    }

    /**
     * Case-sensitive substring match across all stored columns. Hidden columns stay null and are
     * skipped, but a null time, user or operation throws.
     */
    public boolean contains(String what) {
        boolean ret = false;

        ret |= time.contains(what);
        ret |= user.contains(what);
        ret |= opera.contains(what);
        if (dev != null)
        {
            ret |= dev.contains(what);
        }

        if (detial != null)
        {
            ret |= detial.contains(what);
        }

        return ret;
    }
}
