/*
 * Drives the log, login, protocol and show-data features through MainActivity's action buttons.
 * The remote side is a local LogServer, built with one account, and in one test a RadarDevice on
 * port 8848. setUp points Prefs at the server and empties the log file. tearDown destroys the
 * activity, stops the server, and resets the user name, protocol and show-config values, because
 * Prefs and Constants outlive the activity. The helpers click a view and then idle the looper, so
 * each assertion sees the UI after the app's queued work has run.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.bratero.radar60g.events.DeviceUpDataFlashEvent;
import com.bratero.radar60g.ui.model.LogItem;
import com.bratero.radar60g.utils.HttpUtils;
import com.bratero.radar60g.utils.LoggerWrap;
import com.bratero.radar60g.utils.Prefs;
import com.draratra.admin.loglib.FileUtils;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.LogServer;
import standin.RadarDevice;

/**
 * The operation log, the server log, login and upload, the app settings.
 */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest {
    /**
     * A new server per test. Its records, devices and logs lists hold what the app sent to it.
     */
    private LogServer server;
    private ActivityController<MainActivity> controller;
    private Prefs prefs;

    @Before
    public void setUp() throws Exception {
        server = new LogServer("alice", "secret");
        controller = Screen.start();
        prefs = Prefs.getInstance(RadarApp.AppContext);
        // Set on every run because the app's HTTP calls, including HttpUtils.post below, go to
        // this Prefs address.
        prefs.setServerAddr(server.address());
        // Empties the file log so that counts and ordering start from zero.
        FileUtils.deleteLogFile();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.stop();
        prefs.setUserName("defaultUser");
        prefs.setProtocolVer(0);
        prefs.setShowConfigData(false);
        Constants.PROTOCOL_VER = 0;
    }

    @Test
    public void localLogListsCurrentUserNewestFirstFiltersAndDeletes() throws Exception {
        LoggerWrap.i("", "Connect Radar", "alice", "t0", "");
        click(R.id.fab_action_delete_log);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm_save).performClick();
        Screen.idle();
        // The line belongs to another user than the current default one, yet delete-and-confirm
        // still empties the whole file.
        assertEquals(0, FileUtils.readDevLogLines().length);

        prefs.setUserName("alice");
        // The other user's line must be left out of the list, and the newest line comes first: t3
        // before t2.
        LoggerWrap.i("", "Connect Radar", "bob", "t1", "");
        LoggerWrap.i("", "Connect Radar", "alice", "t2", "");
        LoggerWrap.i("ab 02", "Save", "alice", "t3", "ab 02");
        // a later failed save's report leaves the closed delete dialog alone
        EventBus.getDefault().post(new DeviceUpDataFlashEvent(false, 0L));
        Screen.idle();
        openLog();
        assertEquals(Arrays.asList("t3", "t2"), times());
        // The filter matches the save's detail text, Frequency offsetC from ab 02, so only t3
        // stays. An empty filter brings back both rows.
        filter("offsetC");
        assertEquals(Arrays.asList("t3"), times());
        filter("");
        assertEquals(Arrays.asList("t3", "t2"), times());

        click(R.id.fab_action_delete_log);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.btn_confirm_save).performClick();
        Screen.idle();
        // Confirming closes the dialog and also empties the shown list.
        assertFalse(confirm.isShowing());
        assertEquals(0, times().size());
    }

    @Test
    public void readRemoteLogShowsServerRecordsAndFailureIsShown() throws Exception {
        Map<String, String> record = new HashMap<>();
        record.put("logType", "Dynamic Study");
        record.put("userID", "bob");
        record.put("MAC Address", "Radar-7");
        HttpUtils.post(record, "/Record");
        // The record is posted straight to /Record. Waiting until the server holds it keeps the
        // page's read from racing the post.
        Screen.waitFor(() -> server.records.size() == 1);
        openLog();
        click(R.id.btn_read_remote_log);
        Screen.waitFor(() -> list().getCount() == 1);
        LogItem item = (LogItem) list().getItemAtPosition(0);
        assertEquals(Arrays.asList("bob", "Radar-7", "Dynamic Study"),
                Arrays.asList(item.getUser(), item.getDev(), item.getOpera()));

        // With the server down, the same button gives a toast starting with Log server error.
        server.stop();
        click(R.id.btn_read_remote_log);
        Screen.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Log server error"));
    }

    @Test
    public void loginRefusesWrongPasswordThenUploadsAndLogsOut() throws Exception {
        login("alice", "wrong");
        Screen.waitFor(() -> "Login refused: wrong account or password.".equals(ShadowToast.getTextOfLatestToast()));
        login("alice", "secret");
        // A good login sends the device name, uploads the kept log list and then empties it. All
        // three arrive asynchronously, so the test polls for them.
        Screen.waitFor(() -> !server.devices.isEmpty() && !server.logs.isEmpty() && prefs.getLogList().isEmpty());
        assertEquals("alice", prefs.getUserName());
        assertEquals(Constants.WIFI_NAME, server.devices.get(0));
        Map<String, Object> uploaded = server.logs.get(server.logs.size() - 1);
        assertEquals(Arrays.asList("alice", "Login"), Arrays.asList(uploaded.get("username"), uploaded.get("cmdName")));

        // Logout clears the stored user name. The Logout entry is still listed under the old user,
        // above the earlier Login because newest comes first.
        click(R.id.fab_action_logout);
        assertEquals("", prefs.getUserName());
        openLog();
        assertEquals("Logout", ((LogItem) list().getItemAtPosition(0)).getOpera());
        assertEquals("alice", ((LogItem) list().getItemAtPosition(0)).getUser());
        assertEquals("Login", ((LogItem) list().getItemAtPosition(1)).getOpera());

        int sent = server.logs.size();
        login("alice", "secret");
        Screen.waitFor(() -> server.logs.size() > sent);
        // The next login uploads exactly two entries: the Logout kept while logged out, then the
        // new Login. That gives sent + 2 entries, with Logout at index sent.
        assertEquals(sent + 2, server.logs.size());
        assertEquals("Logout", server.logs.get(sent).get("cmdName"));
    }

    @Test
    public void protocolAppliesAtNextStartAndShowDataToastsReplies() throws Exception {
        click(R.id.fab_action_protocol);
        // Item 1 is saved to Prefs, but Constants.PROTOCOL_VER stays 0 until a new activity starts
        // and reads it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, Constants.PROTOCOL_VER.intValue());
        controller.pause().stop().destroy();
        controller = Screen.start();
        assertEquals(1, Constants.PROTOCOL_VER.intValue());

        click(R.id.fab_action_show_data);
        // Item 0 turns on show-config-data. Connecting then toasts the radar's reply, which
        // contains the firmware version. The second connect click disconnects before the device
        // closes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(prefs.getShowConfigData());
        RadarDevice radar = new RadarDevice().start(8848);
        try {
            click(R.id.fab_action_connect);
            Screen.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("BrateRo:" + radar.firmwareVersion));
            click(R.id.fab_action_connect);
        } finally {
            radar.close();
        }
    }

    /**
     * Clicks and then runs the main looper's pending work, so callers can assert right away.
     */
    private void click(int id) {
        controller.get().findViewById(id).performClick();
        Screen.idle();
    }

    private void login(String account, String password) {
        // Fills the login dialog and presses OK. Callers wait for the outcome because the check
        // answers asynchronously.
        click(R.id.fab_action_login);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.login_account)).setText(account);
        ((EditText) dialog.findViewById(R.id.login_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the Log page from the More page, as a user does. */
    private void openLog() {
        // Page 2 of the ViewPager is the More page, and log_opera on it opens the Log page.
        controller.get().getViewPager().setCurrentItem(2);
        Screen.idle();
        click(R.id.log_opera);
    }

    private void filter(String keyWord) {
        ((EditText) controller.get().findViewById(R.id.log_filter)).setText(keyWord);
        click(R.id.btn_filter_log);
    }

    private ListView list() {
        return controller.get().findViewById(R.id.log_list);
    }

    /**
     * Reads the time field of each row, top to bottom, which is the order the list shows.
     */
    private List<String> times() {
        List<String> times = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) {
            times.add(((LogItem) list().getItemAtPosition(i)).getTime());
        }
        return times;
    }
}
