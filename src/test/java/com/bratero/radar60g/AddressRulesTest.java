/*
 * Checks two rules of the install-address dialog, which the tests reach through AddressJobsTest's
 * open, picker and address helpers. The first test reads the three picker wheels, tagged wheel0 to
 * wheel2. It turns the first two wheels and confirms with the view tagged submit. The second test
 * stores a location under a Wi-Fi name before the dialog opens. Each test starts its own activity
 * with Screen.start and destroys it in finally, so the next test gets a fresh screen.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.NumberPicker;

import com.bratero.radar60g.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The rules beneath the install address job: the picker's lists parsed from province.json, the
 * blank area of a city without areas, and the stored entry shown up to its '['.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressRulesTest {

    @Test
    public void pickerListsTheProvincesFileAndACityWithoutAreasGivesABlankArea() throws Exception {
        ActivityController<MainActivity> controller = Screen.start();
        try {
            Dialog info = AddressJobsTest.open(controller);
            Dialog picker = AddressJobsTest.picker(info);
            assertArrayEquals(new String[]{"江苏省", "广东省", "浙江省", "四川省"}, wheel(picker, 0).getDisplayedValues());
            assertArrayEquals(new String[]{"南京市", "苏州市"}, wheel(picker, 1).getDisplayedValues());
            assertArrayEquals(new String[]{"玄武区", "秦淮区", "鼓楼区"}, wheel(picker, 2).getDisplayedValues());
            // turn calls the change listener, so the city wheel is rebuilt from the second
            // province; the next assertion checks the new list.
            turn(wheel(picker, 0), 1);
            assertArrayEquals(new String[]{"广州市", "深圳市", "东莞市"}, wheel(picker, 1).getDisplayedValues());
            // The third city of that province has no areas, so the submitted address keeps an
            // empty third field after the last comma.
            turn(wheel(picker, 1), 2);
            picker.getWindow().getDecorView().findViewWithTag("submit").performClick();
            assertEquals("广东省,东莞市,", AddressJobsTest.address(info));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void storedEntryIsShownUpToItsBracket() {
        // The stored value has a bracketed tail. Only the text before '[' is expected in the
        // dialog.
        Prefs.getInstance(RadarApp.AppContext).updateDevLocMap("Radar-9", "四川省,成都市,锦江区 Gate 3[Pole barrier]");
        ActivityController<MainActivity> controller = Screen.start();
        // Set before the dialog opens, because the stored entry is looked up by this name. The
        // finally block puts the default name back, so other tests don't pick up this entry.
        Constants.WIFI_NAME = "Radar-9";
        try {
            assertEquals("四川省,成都市,锦江区 Gate 3", AddressJobsTest.address(AddressJobsTest.open(controller)));
        } finally {
            Constants.WIFI_NAME = "Unknown WLAN";
            controller.pause().stop().destroy();
        }
    }

    private static NumberPicker wheel(Dialog picker, int index) {
        return picker.getWindow().getDecorView().findViewWithTag("wheel" + index);
    }

    /** Turns the wheel to the index, as a user's swipe does. */
    private static void turn(NumberPicker wheel, int index) {
        int old = wheel.getValue();
        wheel.setValue(index);
        // The shadow returns the listener that the app registered. The test calls it with the old
        // and new index, so the app reacts as it would to a swipe.
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, index);
    }
}
