/*
 * Checks what LoggerWrap.i writes to the log file and to Prefs' kept list. It also checks how
 * LogItem shows and matches its fields, which file lines the Log page keeps, and that Prefs stores
 * maps and reads them back. The logged helper writes one entry as user u at time T and strips the
 * T;u;WIFI_NAME; prefix, so each expected string is the operation text, a ';', then the detail.
 * lastLine reads the file's last line after the logger's ']:' header. lastKept reads the newest
 * entry of Prefs' log list, whose keys are indexes written as strings.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.bratero.radar60g.data.LogModel;
import com.bratero.radar60g.ui.model.LogItem;
import com.bratero.radar60g.utils.LoggerWrap;
import com.bratero.radar60g.utils.Prefs;
import com.draratra.admin.loglib.FileUtils;
import com.draratra.admin.loglib.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The rules beneath the log jobs: LoggerWrap's text, LogItem's fields, Tab1's line parsing and
 * Prefs' map storage.
 */
@RunWith(RobolectricTestRunner.class)
public class LogRulesTest {

    @Test
    public void loggerWrapWritesEachOperationAndCommandForm() {
        // Each plain operation is logged with no command and its own phrase. An empty detail
        // leaves ';;' at the end, and the detail V2 appears only after Firmware Upgrade. An empty
        // operation name gives the gate-learning phrase.
        String[][] plain = {{"", "Gate characteristic learning(Gate);;"}, {"Login", "Login;;"},
                {"Logout", "Logout;;"}, {"Update Location", "Position and type information is update;;"},
                {"Connect Radar", "Connect to device;;"}, {"Disconnect Radar", "Disconnect;;"},
                {"Dot Matrix Study", "Gate characteristic learning(Dot matrix);;"},
                {"Background Noise Study", "Background noise learning;;"}, {"Study Finish", "Learning is Done;;"},
                {"Factory Reset", "Reset;;"}, {"Static Study", "Learn to Pole barrier;;"},
                {"Dynamic Study", "Learn to Fence barrier;;"}, {"Firmware Upgrade", "Upgrade Firmware;V2"}};
        for (String[] c : plain) {
            assertEquals(c[1], logged("", c[0], "V2"));
        }
        // For Save, the command chooses the phrase. b1 00 050 reads as Left 0.5 m and b1 01 120 as
        // Right 1.2 m, and a8 50 reads as 5.0 m. ac 0a is 1 s and af 3c is 6 s, so those times are
        // hex tenths. Every Save text starts with a space.
        String[][] saves = {{"ba 00", "Bi-directional"}, {"ba 01", "Left-approaching"}, {"ba 02", "Right-approaching"},
                {"b1 00 050", "Center Offset:Left0.5m"}, {"b1 01 120", "Center Offset:Right1.2m"},
                {"bb 00", "For control"}, {"bb 01", "For protect-only"},
                {"ad 00", "Do not distinguish pedestrian or vehicle"}, {"ad 01", "Distinguish pedestrian or vehicle"},
                {"a5 00", "Distinguish pedestrian or vehicle"}, {"a5 01", "Distinguish pedestrian or vehicle or bicycle"},
                {"a7 01", "Lateral range0.8m Do not distinguish pedestrian or vehicle"},
                {"a7 05", "Lateral range0.8m Distinguish pedestrian or vehicle"},
                {"a8 50", "Longitude range5.0m"}, {"ac 0a", "Gate falling down protect time1s"},
                {"af 3c", "Time-lapse6s"}, {"ab 02", "Frequency offsetC"},
                {"b8 00", "Barrier directional:Right offset"}, {"b8 01", "Barrier directional:Left offset"},
                {"c3 ff", "Clear statistics information"}};
        for (String[] c : saves) {
            assertEquals(" Save;" + c[1], logged(c[0], "Save", c[0]));
        }
        // Under protocol 1, a7 carries side and range: a7 01 12 is Left 1.2 m and a7 00 05 is
        // Right -0.5 m. The protocol is set back at once so the checks below use protocol 0.
        Constants.PROTOCOL_VER = 1;
        assertEquals(" Save;Left Lateral range1.2m", logged("a7 01 12", "Save", "a7 01 12"));
        assertEquals(" Save;Right Lateral range-0.5m", logged("a7 00 05", "Save", "a7 00 05"));
        Constants.PROTOCOL_VER = 0;

        LoggerWrap.i("aa 02", "Dynamic Study", "", "T", "");
        // An empty user is written as unknownUser. The kept record's logType comes back from JSON
        // as a double: 1.0 for this study and 2.0 for a Save.
        assertTrue(lastLine().contains("T;unknownUser;"));
        assertEquals(1.0, lastKept().get("logType"));
        LoggerWrap.i("c3 00", "Save", "u", "T", "c3 00");
        assertEquals(2.0, lastKept().get("logType"));
    }

    @Test
    public void logItemShowsDevAndDetailOnlyWhenFlaggedAndMatchesItsFields() {
        LogItem plain = new LogItem(false, false, "t1", "alice", "Radar-7", "Login", "hidden");
        assertNull(plain.getDev());
        assertNull(plain.getDetial());
        // With both flags off, device and detail read as null and are ignored by contains.
        // Matching is case-sensitive on substrings of time, user and operation, so login misses
        // Login while lic matches inside the user name.
        assertFalse(plain.contains("Radar") || plain.contains("hidden") || plain.contains("login"));
        assertTrue(plain.contains("t1") && plain.contains("lic") && plain.contains("Log"));
        LogItem full = new LogItem(true, true, "t1", "alice", "Radar-7", " Save", "Frequency offsetA");
        assertTrue(full.showDev() && full.showDetial() && full.contains("Radar") && full.contains("offsetA"));
    }

    @Test
    public void tab1KeepsWellFormedLinesOfTheUserNewestFirstWithoutPrefix() {
        Prefs prefs = Prefs.getInstance(RadarApp.AppContext);
        prefs.setUserName("alice");
        FileUtils.deleteLogFile();
        // Four raw lines go in. The other user's line and the line with only three fields are
        // dropped. The unknownUser line is kept next to the current user's line, and it is listed
        // first because it is newer.
        Logger.i("x", "t1;alice;;Login;;");
        Logger.i("x", "t2;bob;m;Login;;");
        Logger.i("x", "t3;unknownUser;m; Save;Frequency offsetA");
        Logger.i("x", "t4;alice;m");
        ActivityController<MainActivity> controller = Screen.start();
        try {
            controller.get().getViewPager().setCurrentItem(2);
            Screen.idle();
            controller.get().findViewById(R.id.log_opera).performClick();
            Screen.idle();
            ListView list = controller.get().findViewById(R.id.log_list);
            assertEquals(2, list.getCount());
            LogItem first = (LogItem) list.getItemAtPosition(0);
            assertEquals("t3 unknownUser m  Save Frequency offsetA", first.getTime() + " " + first.getUser() + " "
                    + first.getDev() + " " + first.getOpera() + " " + first.getDetial());
            LogItem second = (LogItem) list.getItemAtPosition(1);
            // An empty device and an empty detail come back as null, not as empty strings. The
            // kept save's operation keeps its leading space.
            assertEquals("t1 alice null Login null", second.getTime() + " " + second.getUser() + " "
                    + second.getDev() + " " + second.getOpera() + " " + second.getDetial());
        } finally {
            controller.pause().stop().destroy();
            prefs.setUserName("defaultUser");
        }
    }

    @Test
    public void prefsKeepsMapsAsJson() {
        Prefs prefs = Prefs.getInstance(RadarApp.AppContext);
        // Cleared first because Prefs storage lasts for the whole test run, not just this test.
        prefs.clearLogList();
        LogModel a = new LogModel();
        a.username = "alice";
        LogModel b = new LogModel();
        b.username = "bob";
        prefs.addLogList(a);
        prefs.addLogList(b);
        Map<String, Map<String, Object>> logs = prefs.getLogList();
        assertEquals(2, logs.size());
        // Entries are keyed by insertion index as a string, so the first is "0" and the second
        // "1".
        assertEquals("alice", logs.get("0").get("username"));
        assertEquals("bob", logs.get("1").get("username"));
        prefs.clearLogList();
        assertTrue(prefs.getLogList().isEmpty());

        prefs.updateDevLocMap("dev1", "Beijing;Pole");
        prefs.updateDevLocMap("dev2", "Shanghai;Fence");
        assertEquals("Beijing;Pole", prefs.getDevLocMap().get("dev1"));
        assertTrue(prefs.containsDevLoc("dev2"));
        assertFalse(prefs.containsDevLoc("dev3"));

        prefs.setUserAccountList(Collections.singletonMap("alice", "secret"));
        assertEquals(Collections.singletonMap("alice", "secret"), prefs.getUserAccountList());
    }

    /** Logs one operation as user "u" at time "T" and answers the text after the mac. */
    private static String logged(String cmd, String operation, String detail) {
        LoggerWrap.i(cmd, operation, "u", "T", detail);
        // The expected start of every line is time, user and the current Wi-Fi name, each followed
        // by ';'.
        String prefix = "T;u;" + Constants.WIFI_NAME + ";";
        String line = lastLine();
        assertTrue(line, line.startsWith(prefix));
        return line.substring(prefix.length());
    }

    private static String lastLine() {
        String[] lines = FileUtils.readDevLogLines();
        // Splits at the first ']:' only, so the logger's header is dropped and any later ']:' in
        // the message stays.
        return lines[lines.length - 1].split("]:", 2)[1];
    }

    private static Map<String, Object> lastKept() {
        Map<String, Map<String, Object>> logs = Prefs.getInstance(RadarApp.AppContext).getLogList();
        // The newest entry's key is size - 1 because the keys are zero-based indexes.
        return logs.get(String.valueOf(logs.size() - 1));
    }
}
