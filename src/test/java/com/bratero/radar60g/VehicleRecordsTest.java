/*
 * Drives the vehicle-record view on the Log page's second tab through Robolectric. openTab2 starts
 * MainActivity through Screen, connects to the RadarDevice on port 8848 when one is given, and
 * opens the Log page and its second tab. getAll, show, choose, pick and filter then work the count
 * dialog and the tab's filter, and the tests read the tab's text views. Records come from the
 * radar over its socket, or in one test from GetVehicleCountEvents posted straight on the
 * EventBus. Every screen test ends in close(), because the Log fragments and Tab2's static date
 * backups outlive the activity; the last test calls Codec and Utils with no screen.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bratero.radar60g.data.Codec;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.dialog.VehicleCountDialog;
import com.bratero.radar60g.events.ClearVehicleItemEvent;
import com.bratero.radar60g.events.GetVehicleCountEvent;
import com.bratero.radar60g.events.VehicleCountProgressChangeEvent;
import com.bratero.radar60g.ui.logFragment.Tab2;
import com.bratero.radar60g.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RadarDevice;

/**
 * The vehicle records on the second Log tab, against the radar stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleRecordsTest {
    /**
     * Set by openTab2 and used by every screen helper, so those helpers only work after openTab2
     * has run.
     */
    private ActivityController<MainActivity> controller;

    @Test
    public void readsRecordsAndShowsThemByNumberDateAndKeyword() throws Exception {
        // Twelve records five minutes apart: index 0 is a restart (event 7), then entering and
        // leaving alternate, so indexes 2 and 4 are leaving.
        RadarDevice radar = new RadarDevice().start(8848);
        try {
            openTab2(radar);
            AlertDialog counts = getAll();
            // The read must end because the records arrived, not because the app gave up.
            assertNotEquals("Reading the vehicle records timed out.", ShadowToast.getTextOfLatestToast());
            // An empty start with an end of 3 selects the first three records.
            show(counts, "", "3");
            assertEquals("3", text(R.id.tv_vehicle_statistic_total_count));
            String[] lines = text(R.id.tv_vehicle_statistic).split("\r\n");
            assertEquals(3, lines.length);
            // Each line is the number, a full-width colon, then the time in Utils' 1900 form and
            // the event text.
            assertEquals("1： " + time(radar, 0) + " Radar is restarting! Please wait.", lines[0]);

            counts = getAll();
            // The bounds are records 2 and 5 and are exclusive, so only records 3 and 4 remain,
            // and record 4 is printed second.
            pick(counts, R.id.btn_date_picker_from, time(radar, 2));
            pick(counts, R.id.btn_date_picker_to, time(radar, 5));
            show(counts, "", "");
            lines = text(R.id.tv_vehicle_statistic).split("\r\n");
            assertEquals("2： " + time(radar, 4) + " Leaving the Radar detection area.", lines[1]);
            assertEquals(2, lines.length);

            // The keyword keeps only record 4 and numbers it 1, with a selected count of 1.
            filter("Leaving");
            assertEquals("1： " + time(radar, 4) + " Leaving the Radar detection area.\r\n",
                    text(R.id.tv_vehicle_statistic));
            assertEquals("1", text(R.id.tv_vehicle_statistic_selected_count));
            filter("");
            assertEquals(2, text(R.id.tv_vehicle_statistic).split("\r\n").length);

            // Once btn_clear_data is pressed, an empty selection shows all twelve again, so the
            // date bounds picked earlier no longer apply.
            click(R.id.btn_get_vehicle_count);
            counts = (AlertDialog) ShadowDialog.getLatestDialog();
            counts.findViewById(R.id.btn_clear_data).performClick();
            show(counts, "", "");
            assertEquals("12", text(R.id.tv_vehicle_statistic_total_count));
        } finally {
            close();
            radar.close();
        }
    }

    @Test
    public void fewerThanEightRecordsReadWholeThenClearingLeavesNone() throws Exception {
        // Three records, fewer than the eight that Codec's progress counts by; all three must
        // still arrive without the timeout toast.
        RadarDevice radar = new RadarDevice(3).start(8848);
        try {
            openTab2(radar);
            show(getAll(), "", "");
            assertNotEquals("Reading the vehicle records timed out.", ShadowToast.getTextOfLatestToast());
            assertEquals("3", text(R.id.tv_vehicle_statistic_total_count));

            click(R.id.btn_clear_vehicle_statistic);
            // The clear question is an androidx AlertDialog, unlike the platform AlertDialog that
            // holds the counts, so the cast differs.
            androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Commands are recorded on the radar's own thread, so the test waits for "bf 00", the
            // last command of the clear.
            Screen.waitFor(() -> radar.commands().contains("bf 00"));
            List<String> sent = radar.commands();
            assertEquals(Arrays.asList("c3 ff", "bf 00"), sent.subList(sent.size() - 2, sent.size()));
            assertTrue(radar.records().isEmpty());

            // With no records the radar answers "NoneLog". The test expects the timed-out toast
            // anyway, and a total of 0.
            AlertDialog counts = getAll();
            assertEquals("Reading the vehicle records timed out.", ShadowToast.getTextOfLatestToast());
            show(counts, "", "");
            assertEquals("0", text(R.id.tv_vehicle_statistic_total_count));
        } finally {
            close();
            radar.close();
        }
    }

    /** Numbers keep the list position, a reversed range is swapped, date bounds are exclusive. */
    @Test
    public void tab2SelectsByNumberOrDateAndNamesEachEvent() throws Exception {
        try {
            openTab2(null);
            // Posted before the five items, because the counts below assume the list holds only
            // these five.
            EventBus.getDefault().post(new ClearVehicleItemEvent());
            // Event 1 gives the entering text, 7 the restart text and 10 the leaving text; 5 gives
            // no text.
            int[] events = {0, 1, 7, 10, 5};
            // Index runs from 1 to 5. Time is 3913092000 + 60·i, which is Unix 1704074400 plus the
            // 2209017600 seconds from 1900 China time.
            for (int i = 0; i < 5; i++) {
                // 2024-01-01 10:00 China time, then a minute apart
                EventBus.getDefault().post(new GetVehicleCountEvent("Total=5,Index=" + (i + 1)
                        + ",Time=" + (3913092000L + 60 * i) + ",Event=" + events[i]));
            }
            // The reversed range 4..2 is swapped to 2..4. Lines keep their list numbers, and the
            // total count is 3.
            choose("", "", "4", "2");
            assertEquals("2： 2024-01-01-10:01:00 Enter the Radar detetction area.\r\n"
                    + "3： 2024-01-01-10:02:00 Radar is restarting! Please wait.\r\n"
                    + "4： 2024-01-01-10:03:00 Leaving the Radar detection area.\r\n", text(R.id.tv_vehicle_statistic));
            assertEquals("3", text(R.id.tv_vehicle_statistic_total_count));
            // An empty start with an end of 5 runs through item 5, whose event 5 leaves only the
            // time and a space.
            choose("", "", "", "5");
            assertTrue(text(R.id.tv_vehicle_statistic).endsWith("Leaving the Radar detection area.\r\n"
                    + "5： 2024-01-01-10:04:00 \r\n"));

            // The exclusive bounds 10:01 and 10:03 keep only 10:02, numbered 1. The dialog stores
            // the upper bound in Tab2.toDateStrBackup.
            choose("2024.01.01.10:01:00", "2024.01.01.10:03:00", "", "");
            assertEquals("1： 2024-01-01-10:02:00 Radar is restarting! Please wait.\r\n", text(R.id.tv_vehicle_statistic));
            assertEquals("2024.01.01.10:03:00", Tab2.toDateStrBackup);
            // one date alone leaves the other end open
            choose("", "2024.01.01.10:02:00", "", "");
            // With only the upper bound 10:02, the items at 10:00 and 10:01 remain.
            assertEquals("2", text(R.id.tv_vehicle_statistic_total_count));
            assertEquals("", Tab2.fromDateStrBackup);
        } finally {
            close();
        }
    }

    /** Codec's progress divides by Total rounded down to a multiple of 8; the 1900 clock is China time. */
    @Test
    public void progressAndClockRules() {
        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // The listener is registered only around the decode, and the finally removes it, so posts
        // from other code never reach its list.
        try {
            // Total 12 rounds down to 8, so Index 8 gives 8/8 = 100. Total 100 rounds to 96, so
            // Index 48 gives 50. The line without Event posts nothing, and NoneLog and ClearLog
            // arrive as items.
            new Codec().doConfigDecode(DataModel.getInstance(), ("Total=12,Index=8,Time=1,Event=0\r\n"
                    + "Total=100,Index=48,Time=1,Event=1\r\nTotal=12,Index=9,Time=1\r\nNoneLog\r\nClearLog").getBytes());
        } finally {
            EventBus.getDefault().unregister(listener);
        }
        assertEquals(Arrays.asList("Total=12,Index=8,Time=1,Event=0", 100, "Total=100,Index=48,Time=1,Event=1", 50,
                "NoneLog", "ClearLog"), listener.got);

        // 2209017600 is the 2208988800 seconds from 1900 to 1970 plus 28800 for GMT+8. The delta
        // of 1 allows for a second ticking over between the two reads.
        assertEquals(System.currentTimeMillis() / 1000 + 2209017600L, Utils.getSecondFrom1900(), 1);
        assertEquals("1900-01-01-00:00:00", Utils.getStringFrom1900(0));
        assertEquals("2024-01-01-10:00:00", Utils.getStringFrom1900(3913092000L));
    }

    /**
     * Collects items and progress into one list in arrival order, so the test can check how they
     * interleave.
     */
    public static class Listener {
        final List<Object> got = new ArrayList<>();

        @Subscribe
        public void onItem(GetVehicleCountEvent e) {
            got.add(e.getItem());
        }

        @Subscribe
        public void onProgress(VehicleCountProgressChangeEvent e) {
            got.add(e.getProgress());
        }
    }

    private void openTab2(RadarDevice radar) throws Exception {
        controller = Screen.start();
        if (radar != null) {
            click(R.id.fab_action_connect);
            // Waiting for the version query "c0 00" means the connection is up before the pages
            // change.
            Screen.waitFor(() -> radar.commands().contains("c0 00"));
        }
        // Page 2 of the main pager holds log_opera, which opens the Log page; its own pager then
        // moves to tab 1, the second tab.
        controller.get().getViewPager().setCurrentItem(2);
        Screen.idle();
        click(R.id.log_opera);
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(1);
        Screen.idle();
    }

    /** The Log page's fragments outlive the activity with their view state: back to the first tab. */
    private void close() {
        ((ViewPager) controller.get().findViewById(R.id.view_pager)).setCurrentItem(0);
        controller.pause().stop().destroy();
        // Clears the static date bounds so the next test starts with none.
        Tab2.fromDateStrBackup = Tab2.toDateStrBackup = null;
    }

    /** Opens the dialog, reads all records with the progress dialog, and gives the first. */
    private AlertDialog getAll() throws Exception {
        click(R.id.btn_get_vehicle_count);
        AlertDialog counts = (AlertDialog) ShadowDialog.getLatestDialog();
        counts.findViewById(R.id.btn_get_all_vehical_count).performClick();
        // Right after the get-all click, the latest dialog is the progress dialog. It closes when
        // the read ends, by records or by timeout.
        Dialog progress = ShadowDialog.getLatestDialog();
        Screen.waitFor(() -> !progress.isShowing());
        return counts;
    }

    private void choose(String fromDate, String toDate, String from, String to) {
        // Builds the dialog directly with dates in "yyyy.MM.dd.HH:mm:ss" form, so no radar is
        // needed.
        VehicleCountDialog.create(controller.get(), fromDate, toDate);
        show((AlertDialog) ShadowDialog.getLatestDialog(), from, to);
    }

    /**
     * An empty field leaves that end of the number range open.
     */
    private void show(AlertDialog counts, String from, String to) {
        ((EditText) counts.findViewById(R.id.vehical_count_item_from)).setText(from);
        ((EditText) counts.findViewById(R.id.vehical_count_item_to)).setText(to);
        counts.findViewById(R.id.btn_show_vehical_count).performClick();
        Screen.idle();
    }

    /** Turns the picker's wheels to the time "yyyy-MM-dd-HH:mm:ss" and submits it. */
    private void pick(AlertDialog counts, int button, String time) throws Exception {
        counts.findViewById(button).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // "2024-01-01-10:02:00" splits into 2024, 01, 01, 10, 02, 00, which Integer.parseInt turns
        // into 2024, 1, 1, 10, 2, 0 for wheels 0 to 5.
        String[] v = time.split("[-:]");
        // setValueInternal is private; its true argument reports the change to the picker's
        // listener as a user's turn would.
        Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
        turn.setAccessible(true);
        for (int k = 0; k < 6; k++) {
            turn.invoke(picker.getWindow().getDecorView().findViewWithTag("wheel" + k), Integer.parseInt(v[k]), true);
        }
        picker.getWindow().getDecorView().findViewWithTag("submit").performClick();
    }

    private void filter(String keyWord) {
        ((EditText) controller.get().findViewById(R.id.log_filter)).setText(keyWord);
        // An empty keyword shows every record of the current selection again.
        click(R.id.btn_filter_log);
    }

    private static String time(RadarDevice radar, int record) {
        // A record's first value is its seconds since 1900, so this gives the time exactly as the
        // tab prints it.
        return Utils.getStringFrom1900(radar.records().get(record)[0]);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        // Runs the main looper's pending work so the click's effects are visible to the next
        // assertion.
        Screen.idle();
    }
}
