// A small stand-in for the com.bigkoo.pickerview library (Android-PickerView), written for this project.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Wheels for year (1900-2100), month, day, hour, minute and second, each shown where its flag in
 * type is true. Fields without a wheel keep the value of the starting date.
 */
public class TimePickerView extends BasePickerView {
    private static final int[] FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};
    private static final int[] MIN = {1900, 1, 1, 0, 0, 0};
    private static final int[] MAX = {2100, 12, 31, 23, 59, 59};

    private final OnTimeSelectListener listener;
    private final OnTimeSelectChangeListener changeListener;
    private final NumberPicker[] wheels = new NumberPicker[6];
    // The shown values, month counted from 1.
    private final int[] values = new int[6];

    /**
     * date is the starting time, or null for now; type is {year, month, day, hour, minute,
     * second}, or null for the date alone.
     */
    public TimePickerView(Context context, OnTimeSelectListener listener,
                          OnTimeSelectChangeListener changeListener, boolean[] type, Calendar date,
                          View.OnClickListener cancelListener) {
        super(context, null, 0, 0, cancelListener);
        this.listener = listener;
        this.changeListener = changeListener;
        Calendar start = date != null ? date : Calendar.getInstance();
        for (int k = 0; k < 6; k++) {
            int v = start.get(FIELDS[k]) + (k == 1 ? 1 : 0);
            values[k] = Math.max(MIN[k], Math.min(MAX[k], v));
            boolean on = type != null && k < type.length ? type[k] : type == null && k < 3;
            if (on) {
                final int field = k;
                wheels[k] = addWheel();
                wheels[k].setMinValue(MIN[k]);
                wheels[k].setMaxValue(MAX[k]);
                wheels[k].setValue(values[k]);
                wheels[k].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        values[field] = newVal;
                        fitDays();
                        if (TimePickerView.this.changeListener != null) {
                            TimePickerView.this.changeListener.onTimeSelectChanged(getDate());
                        }
                    }
                });
            }
        }
        fitDays();
    }

    /**
     * Keeps the day within the days of the chosen month.
     */
    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(values[0], values[1] - 1, 1);
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        values[2] = Math.min(values[2], days);
        if (wheels[2] != null) {
            wheels[2].setMaxValue(days);
        }
    }

    private Date getDate() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(values[0], values[1] - 1, values[2], values[3], values[4], values[5]);
        return c.getTime();
    }

    @Override
    protected void onSubmit(View shownFor) {
        if (listener != null) {
            listener.onTimeSelect(getDate(), shownFor);
        }
    }
}
