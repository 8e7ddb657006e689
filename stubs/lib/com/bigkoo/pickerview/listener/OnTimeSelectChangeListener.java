// A small stand-in for the com.bigkoo.pickerview library (Android-PickerView), written for this project.
package com.bigkoo.pickerview.listener;

import java.util.Date;

public interface OnTimeSelectChangeListener {

    /**
     * Called each time a wheel turns, with the time the wheels now show.
     */
    void onTimeSelectChanged(Date date);
}
