/*
 * Runs the scan, study and noise features end to end. start launches a RadarDevice on port 8848
 * with the chosen protocol, saves that protocol in Prefs and starts MainActivity. connect taps the
 * connect button and waits until the device has received c0 00 and the Settings refresh button is
 * enabled. The device records every command it receives and exposes its study, learned, streaming
 * and settings state, which the tests read to check what the app sent. Screen.waitFor polls for
 * work that arrives over the socket, while later advances the main looper's clock to run the app's
 * own timed delays.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratero.radar60g.data.BackPointBean;
import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.ui.model.NoiseItem;
import com.bratero.radar60g.utils.Prefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RadarDevice;

/**
 * The studies, the noise read and the scan, run from MainActivity against the radar stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanStudyNoiseJobsTest {
    /**
     * Created anew in start for each test and closed in tearDown.
     */
    private RadarDevice device;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        try {
            if (controller.get().getNioService().isConnected()) {
                // The app is disconnected through its own button before the activity and then the
                // device are torn down.
                click(R.id.fab_action_connect);
            }
            controller.pause().stop().destroy();
        } finally {
            device.close();
            Prefs.getInstance(RadarApp.AppContext).setProtocolVer(0);
            Constants.PROTOCOL_VER = 0;
        }
    }

    @Test
    public void scanShowsTargetsPauseFreezesStopClears() throws Exception {
        start(0);
        controller.windowFocusChanged(true);
        int toasts = ShadowToast.shownToastCount();
        // Before a connection, each scan button only shows a toast. The count check proves exactly
        // three toasts, one per button.
        for (int id : new int[]{R.id.btn_scan_start, R.id.btn_scan_pause, R.id.btn_scan_stop}) {
            click(id);
            assertEquals("Please connect to the radar first.", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(toasts + 3, ShadowToast.shownToastCount());

        connect();
        click(R.id.btn_scan_start);
        // The device streams three targets. scale_view draws their numbers 1 to 3, and
        // scale_text_view draws one line per target with x, y and amp 40.
        Screen.waitFor(() -> drawn(R.id.scale_text_view).size() == 3);
        assertEquals(Arrays.asList("1", "2", "3"), drawn(R.id.scale_view));
        assertTrue(drawn(R.id.scale_text_view).get(0).matches("Target \\[1] x = -?\\d\\.\\d\\d y = \\d\\.\\d\\d amp = 40"));
        List<String> first = drawn(R.id.scale_text_view);
        // Waiting for different text proves the targets keep refreshing while the scan runs.
        Screen.waitFor(() -> !drawn(R.id.scale_text_view).equals(first));

        click(R.id.btn_scan_pause);
        List<String> frozen = drawn(R.id.scale_text_view);
        Thread.sleep(1200);
        Screen.idle();
        assertTrue(device.streaming);
        // After 1.2 s paused, the device is still streaming but the drawn text is unchanged, so
        // pause freezes only the drawing.
        assertEquals(frozen, drawn(R.id.scale_text_view));
        assertEquals(3, drawn(R.id.scale_view).size());

        click(R.id.btn_scan_stop);
        // Stop ends the stream and clears both views, and the last command sent is a9 00.
        Screen.waitFor(() -> !device.streaming && drawn(R.id.scale_view).isEmpty());
        assertTrue(drawn(R.id.scale_text_view).isEmpty());
        assertEquals("a9 00", device.commands().get(device.commands().size() - 1));

        // paused as the radar goes quiet: the expiry of the live targets leaves the frozen ones
        later(1200);
        click(R.id.btn_scan_start);
        Screen.waitFor(() -> drawn(R.id.scale_text_view).size() == 3);
        // The device goes quiet 600 ms before pause. After another 3 s the three frozen targets
        // are still drawn.
        device.streaming = false;
        Thread.sleep(600);
        click(R.id.btn_scan_pause);
        List<String> quiet = drawn(R.id.scale_text_view);
        Thread.sleep(3000);
        Screen.idle();
        assertEquals(quiet, drawn(R.id.scale_text_view));
        assertEquals(3, drawn(R.id.scale_view).size());

        // the stop sends go on after the screen closes at once
        click(R.id.btn_scan_start);
        Screen.waitFor(() -> device.streaming);
        click(R.id.btn_scan_stop);
        controller.pause().stop().destroy();
        // Runs the delayed stop sends on the main looper after the activity is destroyed; the wait
        // then sees the stream end.
        later(1300);
        Screen.waitFor(() -> !device.streaming);
        // A fresh activity, so tearDown has a live controller to check and destroy.
        controller = Screen.start();
    }

    @Test
    public void staticDynamicAndEnvironmentStudiesSpeakStopAndSave() throws Exception {
        start(0);
        connect();
        // Each row holds the button, the hint shown on open, the text spoken on open, the text
        // shown and spoken while studying, the hint after stop, and the study code the device
        // reports. Static and dynamic studies both speak the static hint on open and share the
        // dynamic studying hint.
        int[][] studies = {
                {R.id.btn_static_study, R.string.label_static_study_hint, R.string.label_static_study_hint,
                        R.string.label_dynamic_studying_hint, R.string.label_static_study_finish, 2},
                {R.id.btn_dynamic_study, R.string.label_dynamic_study_hint, R.string.label_static_study_hint,
                        R.string.label_dynamic_studying_hint, R.string.label_dynamic_study_finish, 3},
                {R.id.btn_env_study, R.string.label_env_study_hint, R.string.label_env_study_hint,
                        R.string.label_env_studying_hint, R.string.label_env_study_finish, 1}};
        for (int[] s : studies) {
            click(s[0]);
            saveAndFinish(study(s[1], s[2], s[3], s[4], s[5]));
            assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList()
                    .contains(string(R.string.label_study_saved)));
        }
        // learned counts saved studies, so three saves give 3.
        assertEquals(3, device.learned);
    }

    @Test
    public void fenceTypeChainsEnvironmentThenDynamicStudyAndSilentRadarFails() throws Exception {
        start(0);
        connect();
        ((Spinner) controller.get().findViewById(R.id.bar_type)).setSelection(1);
        // Waits for the selection to reach DataModel before saving; otherwise the save could still
        // carry the old type.
        Screen.waitFor(() -> DataModel.getInstance().BarType == 1);
        // Saving type 1 opens an environment study first. After it saves, the device holds bar
        // type 1 and a dynamic study dialog follows.
        click(R.id.btn_bar_type_save);
        assertEquals("Environment study", text(ShadowDialog.getLatestDialog(), R.id.dialog_study_title));
        saveAndFinish(study(R.string.label_env_study_hint, R.string.label_env_study_hint,
                R.string.label_env_studying_hint, R.string.label_env_study_finish, 1));
        assertEquals(1, device.settings.barType);

        AlertDialog dynamic = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dynamic.isShowing());
        assertEquals("Dynamic study", text(dynamic, R.id.dialog_study_title));
        device.setSilent(true);
        study(R.string.label_dynamic_study_hint, R.string.label_static_study_hint,
                R.string.label_dynamic_studying_hint, R.string.label_dynamic_study_finish, 3);
        // The device is silent, so after stop the finish hint stays until about 7 s. At 6.9 s it
        // is still waiting, and at 7.1 s it shows the save failure with the button reading OK.
        later(6900);
        assertEquals(string(R.string.label_dynamic_study_finish), text(dynamic, R.id.study_hint));
        later(200);
        assertEquals(string(R.string.label_study_saved_failure), text(dynamic, R.id.study_hint));
        assertEquals("OK", text(dynamic, R.id.btn_confirm_study));
        dynamic.findViewById(R.id.btn_confirm_study).performClick();
        // OK on a failed save opens a new dynamic study dialog, a different instance, which is
        // then cancelled.
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dynamic, again);
        assertFalse(dynamic.isShowing());
        assertEquals("Dynamic study", text(again, R.id.dialog_study_title));
        again.findViewById(R.id.btn_cancel_study).performClick();
    }

    @Test
    public void protocol1StudiesCountDownThenSave() throws Exception {
        start(1);
        connect();
        // Each row holds the dialog title, the hint shown when the countdown ends, and the study
        // code. Under protocol 1, environment reports code 2 and dynamic reports code 1.
        String[][] studies = {{"As a background noise level", "门限学习结束,等待保存结果", "2"},
                {"As a background dot matrix", "点学习结束,等待保存结果", "1"}};
        int[] buttons = {R.id.btn_env_study, R.id.btn_dynamic_study};
        for (int k = 0; k < 2; k++) {
            click(buttons[k]);
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(studies[k][0], text(d, R.id.dialog_study_title));
            d.findViewById(R.id.btn_confirm_study).performClick();
            int code = Integer.parseInt(studies[k][2]);
            Screen.waitFor(() -> device.study == code && "0".equals(text(d, R.id.label_timer)));
            // The confirm button stays disabled while the countdown runs. After it reaches 0, the
            // timer is hidden and the end hint shows.
            assertFalse(d.findViewById(R.id.btn_confirm_study).isEnabled());
            String end = studies[k][1];
            Screen.waitFor(() -> end.equals(text(d, R.id.study_hint)));
            assertEquals(View.GONE, d.findViewById(R.id.label_timer).getVisibility());
            saveAndFinish(d);
        }
        assertEquals(2, device.learned);
    }

    @Test
    public void backgroundNoiseFillsTheThreeTablesAndSilenceGivesRetry() throws Exception {
        start(0);
        connect();
        click(R.id.btn_get_bg_param);
        Screen.waitFor(() -> string(R.string.label_noise_received_notice).equals(message()));
        List<String> inter = cells(R.id.inter_noise_list);
        List<String> exter = cells(R.id.exter_noise_list);
        List<String> upDown = cells(R.id.updown_noise_list);
        for (List<String> series : Arrays.asList(inter, exter, upDown)) {
            // Each table has 128 numeric cells. The three series differ from one another, and the
            // button is enabled again.
            assertEquals(128, series.size());
            for (String v : series) {
                assertTrue(v, v.matches("\\d+"));
            }
        }
        assertFalse(inter.equals(exter) || exter.equals(upDown) || inter.equals(upDown));
        assertTrue(controller.get().findViewById(R.id.btn_get_bg_param).isEnabled());
        later(5500);
        // After 5.5 s the received notice is still the message shown.
        assertEquals(string(R.string.label_noise_received_notice), message());

        device.setSilent(true);
        click(R.id.btn_get_bg_param);
        later(5400);
        assertEquals(string(R.string.label_noise_received_notice), message());
        later(200);
        // With the device silent, the message still reads the received notice at 5.4 s and changes
        // to the retry notice by 5.6 s. The last command sent is c0 02.
        assertEquals(string(R.string.label_noise_retry_notice), message());
        assertEquals("c0 02", device.commands().get(device.commands().size() - 1));
    }

    @Test
    public void protocol1NoiseFillsBackPointAndDoorTables() throws Exception {
        start(1);
        connect();
        click(R.id.btn_get_bg_param);
        Screen.waitFor(() -> String.valueOf(message()).startsWith("Received "));
        ListAdapter points = ((ListView) controller.get().findViewById(R.id.point_noise_list)).getAdapter();
        int filled = 0;
        // Filled points are the leading rows with a positive range. The list has 63 rows, and 4 +
        // learned of them are expected to be filled.
        while (filled < points.getCount() && ((BackPointBean) points.getItem(filled)).getRange() > 0) {
            filled++;
        }
        assertEquals(63, points.getCount());
        assertEquals(4 + device.learned, filled);
        assertEquals("Received " + filled + " noise params", message());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(R.id.btn_get_door_param);
        Screen.waitFor(() -> "Received 115 noise params".equals(message()));
        List<String> door = cells(R.id.door_noise_list);
        assertEquals(128, door.size());
        for (int i = 0; i < 128; i++) {
            // 115 door values fill cells 0 to 114 with non-zero text. Cells 115 to 127 of the 16
            // rows of 8 read 0.0.
            assertEquals(door.get(i), i >= 115, door.get(i).equals("0.0"));
        }
    }

    private void start(int protocol) throws Exception {
        device = new RadarDevice().start(8848);
        device.setProtocol(protocol);
        // Stored before the activity starts, because the activity reads the protocol from Prefs
        // only at start.
        Prefs.getInstance(RadarApp.AppContext).setProtocolVer(protocol);
        controller = Screen.start();
    }

    /** Connects and waits for the Settings page's own refresh to end, then shows that page. */
    private void connect() throws Exception {
        click(R.id.fab_action_connect);
        Screen.waitFor(() -> device.commands().contains("c0 00")
                && controller.get().findViewById(R.id.btn_refresh_config).isEnabled());
        controller.get().getViewPager().setCurrentItem(1);
        Screen.idle();
    }

    /** Checks the open study dialog's hints, starts and stops it. */
    private AlertDialog study(int hint, int spoken, int studying, int finished, int code) throws Exception {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(string(hint), text(d, R.id.study_hint));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is fired by hand with SUCCESS, so the dialog speaks its opening text and the test
        // can read it back.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(string(spoken), tts.getLastSpokenText());
        d.findViewById(R.id.btn_confirm_study).performClick();
        // Confirm starts the study, and the wait is for the device to report its code. A second
        // press, on STOP, ends the study and shows the finished hint straight away.
        Screen.waitFor(() -> device.study == code);
        assertEquals(string(studying), text(d, R.id.study_hint));
        assertEquals(string(studying), tts.getLastSpokenText());
        assertEquals("STOP", text(d, R.id.btn_confirm_study));
        d.findViewById(R.id.btn_confirm_study).performClick();
        assertEquals(string(finished), text(d, R.id.study_hint));
        return d;
    }

    private void saveAndFinish(AlertDialog d) throws Exception {
        // The wait ends when the save is confirmed: the hint reads saved, the button reads Finish,
        // the device's study is back to 0 and bf 00 has been received.
        Screen.waitFor(() -> string(R.string.label_study_saved).equals(text(d, R.id.study_hint)));
        assertEquals("Finish", text(d, R.id.btn_confirm_study));
        assertEquals(0, device.study);
        assertTrue(device.commands().contains("bf 00"));
        d.findViewById(R.id.btn_confirm_study).performClick();
        Screen.idle();
        assertFalse(d.isShowing());
        // the app's 7-s save timeout passes before the next study
        later(7000);
    }

    /** Lets the app's own delays of that many milliseconds run out. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        Screen.idle();
    }

    private String string(int id) {
        return controller.get().getString(id);
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog is showing, so waits on message() keep polling until one
        // appears.
        return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
    }

    /** The texts that the view draws now. */
    private List<String> drawn(int id) {
        // Draws the view into an offscreen 400 by 400 bitmap. It reads back every drawText call
        // from the shadow canvas in drawing order.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        controller.get().findViewById(id).draw(canvas);
        ShadowCanvas c = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < c.getTextHistoryCount(); i++) {
            texts.add(c.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /**
     * Each row holds eight values, flattened row by row, so cell i is row i / 8, column i % 8.
     */
    private List<String> cells(int listId) {
        ListAdapter a = ((ListView) controller.get().findViewById(listId)).getAdapter();
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            NoiseItem n = (NoiseItem) a.getItem(i);
            cells.addAll(Arrays.asList(n.getV1(), n.getV2(), n.getV3(), n.getV4(), n.getV5(), n.getV6(), n.getV7(), n.getV8()));
        }
        return cells;
    }
}
