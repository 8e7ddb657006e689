package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.utils.Prefs;
import com.draratra.admin.loglib.FileUtils;
import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import standin.LogServer;
import standin.RadarDevice;

/**
 * Connect and disconnect, refresh, save one setting, save all, factory reset, device facts, the
 * Advance page and the More page's links, against the radar stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private RadarDevice radar;
    /**
     * Stays null until start() runs, which tearDown checks.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Listens on 8848 at the address Screen.start gives as the Wi-Fi gateway, which is where
        // the app's connect reaches it.
        radar = new RadarDevice().start(8848);
        // Clearing the log file means logged() sees only lines written by this test.
        FileUtils.deleteLogFile();
    }

    @After
    public void tearDown() {
        try {
            // A test that failed before start() has no activity to shut down.
            if (controller != null) {
                // Pending save timeouts run out here: the Settings page is one shared instance,
                // and a save left pending would take the next test's radar answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
                // Disconnecting through the menu keeps the NioService singleton from staying
                // connected into the next test.
                if (NioService.getInstance().isConnected()) {
                    click(R.id.fab_action_connect);
                }
                controller.pause().stop().destroy();
            }
        } finally {
            // Sits in finally, so the port is freed even when shutting down the activity throws.
            radar.close();
            // Prefs and Constants.PROTOCOL_VER outlive the activity, so later tests would
            // otherwise start logged in or under protocol 1.
            Prefs.getInstance(RadarApp.AppContext).setUserName("defaultUser");
            Prefs.getInstance(RadarApp.AppContext).setProtocolVer(0);
            Constants.PROTOCOL_VER = 0;
        }
    }

    @Test
    public void connectHidesTipSendsClockAndRefreshesThenDisconnectsAndFailsWhenUnreachable() throws Exception {
        start(0);
        connect();
        assertEquals("Disconnect", fab().getLabelText());
        assertEquals(View.GONE, view(R.id.connect_tip).getVisibility());
        // The connect sequence must open with a c2 command, and the refresh that follows must send
        // both c0 01 and c0 00.
        assertTrue(radar.commands().get(0).startsWith("c2 "));
        assertTrue(radar.commands().containsAll(Arrays.asList("c0 01", "c0 00")));
        click(R.id.fab_action_connect);
        assertEquals("Connect", fab().getLabelText());
        assertEquals(View.VISIBLE, view(R.id.connect_tip).getVisibility());
        assertTrue(logged("Connect to device") && logged("Disconnect;"));

        radar.close();
        click(R.id.fab_action_connect);
        Screen.waitFor(() -> ShadowToast.showedToast("Could not connect to the radar."));
        assertEquals("Connect", fab().getLabelText());
    }

    @Test
    public void refreshShowsRadarValuesThenSummary() throws Exception {
        RadarDevice.Settings s = radar.settings;
        s.modeCar = false;
        s.distanceX = 0.6f;
        s.distanceY = 5f;
        s.rfTable = 'C';
        s.protectTime = 2f;
        s.upRiseTime = 2.5f;
        s.barPosition = "Right";
        s.barPositionRange = 0.3f;
        s.barType = 1;
        radar.firmwareVersion = "V1.5.0_20220301";
        start(0);
        connect();
        assertEquals(Arrays.asList("0.6", "5.0", "C", "2.0", "2.5", "V1.5.0_20220301"), Arrays.asList(
                text(R.id.detection_x), text(R.id.detection_y), text(R.id.rf_table), text(R.id.protect_time),
                text(R.id.up_rise_time), ((TextView) view(R.id.label_firm_ver)).getText().toString()));
        assertFalse(((CompoundButton) view(R.id.target_identity)).isChecked());
        // These are the spinner positions expected for bar position "Right", range 0.3 and bar
        // type 1.
        assertEquals(Arrays.asList(1, 3, 1), Arrays.asList(selected(R.id.bar_position_fangza),
                selected(R.id.bar_pos_range), selected(R.id.bar_type)));

        click(R.id.btn_refresh_config);
        // The summary dialog is told apart from other dialogs by the summray_y view it contains.
        Screen.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.summray_y) != null);
        Dialog summary = ShadowDialog.getLatestDialog();
        // The summary turns modeCar false into "No", adds m or s to numbers and renders the
        // position as "Right offset 0.3m".
        assertEquals(Arrays.asList("No", "0.6m", "5.0m", "2.0s", "2.5s", "C", "Right offset 0.3m"),
                Arrays.asList(dialogText(summary, R.id.summray_modecar), dialogText(summary, R.id.summray_x),
                        dialogText(summary, R.id.summray_y), dialogText(summary, R.id.summray_fall_time),
                        dialogText(summary, R.id.summray_rise_time), dialogText(summary, R.id.summray_rf_table),
                        dialogText(summary, R.id.summray_radar_position)));
    }

    @Test
    public void saveOneSettingUnderProtocol0AfterLoginIsLoggedUnderTheAccount() throws Exception {
        LogServer server = new LogServer("alice", "secret");
        start(0);
        Prefs.getInstance(RadarApp.AppContext).setServerAddr(server.address());
        connect();
        click(R.id.fab_action_login);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) login.findViewById(R.id.login_account)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Login counts as finished once the user name in Prefs becomes the account's.
        Screen.waitFor(() -> "alice".equals(Prefs.getInstance(RadarApp.AppContext).getUserName()));
        // The server is stopped before the save, yet the save must still reach the local dev log
        // under the account name, as checked below.
        server.stop();
        press(R.id.protect_time);
        assertEquals("4.0", text(R.id.protect_time));
        confirmSave(R.id.btn_protect_time_save, "Saved.");
        assertEquals(4f, radar.settings.protectTime, 0);
        // A single-setting save sends its own command followed by bf 00.
        assertTrue(radar.commands().containsAll(Arrays.asList("ac 28", "bf 00")));
        // Moves the main looper seven seconds ahead so the delayed work after the save runs before
        // the log is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(logged(";alice;" + Constants.WIFI_NAME + "; Save;Gate falling down protect time4s"));

        // + held while the field has focus steps on until it is let go
        float rise = Float.parseFloat(text(R.id.up_rise_time));
        view(R.id.up_rise_time).findViewById(R.id.etAmount).requestFocus();
        View plus = view(R.id.up_rise_time).findViewById(R.id.btnIncrease);
        // DOWN without UP counts as holding plus. About half a second of real time with idling in
        // between must add at least 1 before UP stops it.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            Screen.idle();
        }
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screen.idle();
        assertTrue(Float.parseFloat(text(R.id.up_rise_time)) >= rise + 1);
    }

    @Test
    public void saveOneSettingUnderProtocol1() throws Exception {
        start(1);
        connect();
        assertTrue(((CompoundButton) view(R.id.mode_2)).isChecked());
        click(R.id.mode_3);
        confirmSave(R.id.btn_mode_save, "Saved.");
        assertEquals(3, radar.settings.workMode);
        assertTrue(radar.commands().containsAll(Arrays.asList("a5 01", "bf 00")));
    }

    @Test
    public void saveAllSendsFlashWriteAndSummaryKeepsResultAndCancelLeavesButtonWorking() throws Exception {
        start(0);
        connect();
        click(R.id.btn_save_config);
        // Cancelling the confirm dialog must leave Save all enabled, which is checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_cancel).performClick();
        assertTrue(view(R.id.btn_save_config).isEnabled());
        click(R.id.btn_save_config);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_save).performClick();
        // A one-element array lets the lambda store the dialog it finds, so the text can be
        // checked again after the timeout.
        Dialog[] summary = new Dialog[1];
        Screen.waitFor(() -> "The settings are saved on the radar.".equals(
                dialogText(summary[0] = ShadowDialog.getLatestDialog(), R.id.summray_info)));
        // Save all has to end with the bf 00 command.
        assertEquals("bf 00", radar.commands().get(radar.commands().size() - 1));
        assertTrue(view(R.id.btn_save_config).isEnabled());
        assertTrue(logged("Save;"));
        // The save's timeout passes: the radar's confirmation stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals("The settings are saved on the radar.", dialogText(summary[0], R.id.summray_info));
    }

    @Test
    public void factoryResetRestoresDefaultsAndShowsRebootNotice() throws Exception {
        // A non-default value, so that the reset visibly brings distanceY back to 1.
        radar.settings.distanceY = 5f;
        start(0);
        connect();
        click(R.id.btn_reset);
        // Passes 0 because clicking btn_reset already opened the confirm dialog.
        confirmSave(0, "The radar is reset and restarts now. Connect again once it is up.");
        assertEquals(1f, radar.settings.distanceY, 0);
        assertTrue(radar.commands().contains("bf ff"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(logged("Reset;;"));
    }

    @Test
    public void deviceFactsReachTheirLabels() throws Exception {
        start(0);
        connect();
        // Changed after connect, so the label can show this value only if the button fetches it
        // again.
        radar.firmwareVersion = "V1.6.0_20220505";
        click(R.id.btn_get_firm_ver);
        click(R.id.btn_get_car_count);
        click(R.id.btn_get_sn);
        // The board serial is the last fact requested, so the test waits for it before checking
        // the other three labels.
        Screen.waitFor(() -> ((TextView) view(R.id.label_sn_board)).getText().toString().equals(radar.boardSn));
        assertEquals(Arrays.asList("V1.6.0_20220505", "12", radar.sn), Arrays.asList(
                ((TextView) view(R.id.label_firm_ver)).getText().toString(),
                ((TextView) view(R.id.label_car_count)).getText().toString(),
                ((TextView) view(R.id.label_sn)).getText().toString()));
    }

    @Test
    public void advancePageRestoresAndSavesDirectionAndSignalOutput() throws Exception {
        radar.settings.side = "LeftSide";
        radar.settings.signOut = "SignOutSafe";
        start(0);
        connect();
        // Page 2 holds the adv_opera link, and clicking it must move the pager to page 5.
        controller.get().getViewPager().setCurrentItem(2);
        Screen.idle();
        click(R.id.adv_opera);
        assertEquals(5, controller.get().getViewPager().getCurrentItem());
        Screen.waitFor(() -> view(R.id.laiche_ok).isEnabled());
        assertTrue(((CompoundButton) view(R.id.left)).isChecked() && ((CompoundButton) view(R.id.safe)).isChecked());

        click(R.id.both);
        confirmSave(R.id.laiche_ok, "Saved.");
        click(R.id.ground);
        confirmSave(R.id.sig_ok, "Saved.");
        assertEquals(Arrays.asList("DoubleSide", "SignOutDG"), Arrays.asList(radar.settings.side, radar.settings.signOut));
    }

    @Test
    public void moreLinksOpenTheirPagesAndAdvanceIsRefusedUnderProtocol1() throws Exception {
        start(0);
        // Each pair holds a link's view id and the pager page it must open.
        int[][] links = {{R.id.adv_opera, 5}, {R.id.log_opera, 3}, {R.id.update_opera, 4}};
        for (int[] link : links) {
            controller.get().getViewPager().setCurrentItem(2);
            Screen.idle();
            click(link[0]);
            assertEquals(link[1], controller.get().getViewPager().getCurrentItem());
        }
        // The first activity is destroyed before the second start(), so only one MainActivity
        // exists at a time.
        controller.pause().stop().destroy();
        start(1);
        controller.get().getViewPager().setCurrentItem(2);
        Screen.idle();
        click(R.id.adv_opera);
        // Under protocol 1 the Advance link shows a toast and the pager stays on page 2.
        assertEquals("This feature is not supported.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, controller.get().getViewPager().getCurrentItem());
    }

    private void start(int protocol) {
        Prefs.getInstance(RadarApp.AppContext).setProtocolVer(protocol);
        radar.setProtocol(protocol);
        controller = Screen.start();
    }

    /**
     * Connects from the menu and waits until the refresh that follows has ended, and a moment
     * more: a tick of the refresh's countdown that comes just before the countdown is cancelled
     * starts one more (empty) pass.
     */
    private void connect() throws Exception {
        click(R.id.fab_action_connect);
        // c0 00 being sent, the refresh button enabled again and the progress bar hidden together
        // mark the end of the refresh.
        Screen.waitFor(() -> radar.commands().contains("c0 00") && view(R.id.btn_refresh_config).isEnabled()
                && view(R.id.pb_load_config).getVisibility() == View.INVISIBLE);
        // This is the extra moment the comment above describes, letting a last countdown tick's
        // pass start and run out.
        Thread.sleep(300);
        Screen.idle();
    }

    /** Clicks the save button (0: one already clicked), confirms, and waits for the result text. */
    private void confirmSave(int button, String result) throws Exception {
        // A button of 0 skips the click, for a confirm dialog that is already open.
        if (button != 0) {
            click(button);
        }
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm_save).performClick();
        // Polls this confirm dialog's own info text rather than the latest dialog's, since a later
        // dialog may appear on top.
        Screen.waitFor(() -> result.equals(dialogText(confirm, R.id.dialog_confirm_info)));
    }

    /** One tap on a spin view's plus button. */
    private void press(int spinView) {
        View plus = view(spinView).findViewById(R.id.btnIncrease);
        // DOWN followed at once by UP is a single step, unlike the hold in the protocol 0 test.
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Screen.idle();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling after each click lets the work the click posted run before the caller asserts.
        Screen.idle();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private FloatingActionButton fab() {
        return (FloatingActionButton) view(R.id.fab_action_connect);
    }

    private String text(int spinView) {
        return ((TextView) view(spinView).findViewById(R.id.etAmount)).getText().toString();
    }

    private int selected(int spinner) {
        return ((Spinner) view(spinner)).getSelectedItemPosition();
    }

    private static String dialogText(Dialog dialog, int id) {
        // Returns null instead of throwing while the dialog or view is still missing, so waitFor
        // can keep polling.
        TextView v = dialog == null ? null : dialog.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private static boolean logged(String text) {
        // Reads the dev log again on every call, so lines written after an earlier check are also
        // seen.
        for (String line : FileUtils.readDevLogLines()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
