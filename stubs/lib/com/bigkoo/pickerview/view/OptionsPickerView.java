// A small stand-in for the com.bigkoo.pickerview library (Android-PickerView), written for this project.
package com.bigkoo.pickerview.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;

import java.lang.reflect.Method;
import java.util.List;

/**
 * One to three linked wheels: the second shows options2.get(first), the third
 * options3.get(first).get(second). An item shows its getPickerViewText() if it has one, else its
 * toString().
 */
public class OptionsPickerView extends BasePickerView {
    private final OnOptionsSelectListener listener;
    private List<?> options2;
    private List<? extends List<? extends List<?>>> options3;
    private NumberPicker wheel1, wheel2, wheel3;

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String title,
                             int textColor, float textSizeSp) {
        super(context, title, textColor, textSizeSp, null);
        this.listener = listener;
    }

    public void setPicker(List<?> options1, List<? extends List<?>> options2,
                          List<? extends List<? extends List<?>>> options3) {
        this.options2 = options2;
        this.options3 = options3;
        clearWheels();
        wheel1 = addWheel();
        wheel2 = options2 != null ? addWheel() : null;
        wheel3 = options2 != null && options3 != null ? addWheel() : null;
        setItems(wheel1, options1);
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                refreshSecond();
            }
        });
        if (wheel2 != null) {
            wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    refreshThird();
                }
            });
        }
        refreshSecond();
    }

    private void refreshSecond() {
        if (wheel2 != null) {
            setItems(wheel2, (List<?>) item(options2, wheel1.getValue()));
        }
        refreshThird();
    }

    private void refreshThird() {
        if (wheel3 != null) {
            List<?> areas = (List<?>) item(options3, wheel1.getValue());
            setItems(wheel3, (List<?>) item(areas, wheel2.getValue()));
        }
    }

    @Override
    protected void onSubmit(View shownFor) {
        if (listener != null && wheel1 != null) {
            listener.onOptionsSelect(wheel1.getValue(), wheel2 != null ? wheel2.getValue() : 0,
                    wheel3 != null ? wheel3.getValue() : 0, shownFor);
        }
    }

    private static Object item(List<?> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    /**
     * An empty or missing list shows one blank entry, since a NumberPicker needs one.
     */
    private static void setItems(NumberPicker wheel, List<?> items) {
        int n = items == null ? 0 : items.size();
        String[] texts = new String[Math.max(1, n)];
        texts[0] = "";
        for (int i = 0; i < n; i++) {
            texts[i] = text(items.get(i));
        }
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(0);
    }

    private static String text(Object item) {
        if (item == null) {
            return "";
        }
        // Any item whose class has a public no-argument getPickerViewText() shows that method's
        // result, found here by reflection; the library uses that text only for items implementing
        // its IPickerViewData interface and shows toString() for all others.
        try {
            Method m = item.getClass().getMethod("getPickerViewText");
            return String.valueOf(m.invoke(item));
        } catch (Exception e) {
            return item.toString();
        }
    }
}
