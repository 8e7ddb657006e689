// A small stand-in for the com.bigkoo.pickerview library (Android-PickerView), written for this project.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {

    /**
     * The picked time and the view given to show(View), or null.
     */
    void onTimeSelect(Date date, View v);
}
