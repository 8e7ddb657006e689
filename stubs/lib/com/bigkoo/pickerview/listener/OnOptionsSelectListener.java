// A small stand-in for the com.bigkoo.pickerview library (Android-PickerView), written for this project.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {

    /**
     * The picked index of each wheel (0 for a wheel that is not shown) and the view given to show.
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
