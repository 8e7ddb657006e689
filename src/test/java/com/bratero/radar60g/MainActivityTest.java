/*
 * Starts MainActivity and checks that it opens on page 0 of a six-page ViewPager with the action
 * menu shown. It then visits each page and asserts that one view from that page is shown after the
 * looper idles. With no radar connected, page 1 must show the connect tip. The activity is
 * destroyed in finally.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnScanAndShowsEveryPage() {
        ActivityController<MainActivity> controller = Screen.start();
        MainActivity activity = controller.get();
        try {
            assertEquals(0, activity.getViewPager().getCurrentItem());
            assertEquals(6, activity.getViewPager().getAdapter().getCount());
            assertTrue(activity.findViewById(R.id.fab_menu).isShown());
            int[] pageViews = {R.id.btn_scan_start, R.id.btn_refresh_config, R.id.adv_opera,
                    R.id.btn_filter_log, R.id.btn_do_firmware_update, R.id.laiche_ok};
            for (int page = 0; page < pageViews.length; page++) {
                activity.getViewPager().setCurrentItem(page);
                // Idles so the page change and its layout are applied before isShown is read.
                // Otherwise the old page's views would still be current.
                Screen.idle();
                assertTrue("page " + page, activity.findViewById(pageViews[page]).isShown());
                if (page == 1) {
                    assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_tip).getVisibility());
                }
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }
}
