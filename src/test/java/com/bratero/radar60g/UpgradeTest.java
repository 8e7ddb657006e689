package com.bratero.radar60g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bratero.radar60g.events.XmodemInfoChangeEvent;
import com.bratero.radar60g.service.NioService;
import com.bratero.radar60g.utils.Prefs;
import com.draratra.admin.loglib.FileUtils;
import com.open.net.client.structures.BaseMessageProcessor;
import com.open.net.client.structures.message.Message;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.RadarDevice;

/**
 * The firmware upgrade from the Upgrade page against the radar stand-in, and the rules of
 * the native sender as NioService hands it the radar's bytes.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final String ACK = "\u0006", NAK = "\u0015", BLOCK_SENT = "app send:1029bytes";

    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    private RadarDevice radar;
    private ActivityController<MainActivity> controller;
    private File file;

    @Before
    public void setUp() throws Exception {
        radar = new RadarDevice().start(8848);
        controller = Screen.start();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        radar.close();
        Screen.waitFor(() -> !NioService.getInstance().isConnected());
        EventBus.getDefault().unregister(this);
        Prefs.getInstance(RadarApp.AppContext).setShowConfigData(false);
        Constants.FIRMWARE_PATH = "";
        if (file != null) {
            file.delete();
        }
    }

    @Test
    public void picksFileReadsVersionAndUpgrades() throws Exception {
        openUpgradePage();
        click(R.id.btn_do_firmware_update);
        assertEquals(string(R.string.info_select_please), ShadowToast.getTextOfLatestToast());
        byte[] firmware = pick(5000);
        assertEquals(file.getPath(), text(R.id.label_new_firmware_path));
        radar.firmwareVersion = "V2.0.1_20240301";
        click(R.id.btn_refresh_ver);
        Screen.waitFor(() -> text(R.id.label_current_ver).equals("V2.0.1_20240301"));

        EventBus.getDefault().register(this);
        confirm();
        AlertDialog done = end();
        assertEquals(string(R.string.label_title_firmware_update_finish), shadowOf(done).getTitle());
        assertTrue(radar.commands().contains("c1"));
        assertArrayEquals(firmware, radar.getReceivedFirmware());
        // the share of the 5000 bytes sent after each block
        assertEquals(Arrays.asList(20, 40, 61, 81, 100), progress);
        String[] log = FileUtils.readDevLogLines();
        assertTrue(log[log.length - 1].endsWith(";Upgrade Firmware;V2.0.1_20240301"));
    }

    @Test
    public void refusalShowsCancelAndGivesThePageBack() throws Exception {
        radar.setRefuseUpgrade(true);
        openUpgradePage();
        byte[] firmware = pick(3000);
        // an empty file is refused at once and gives the page back
        Files.write(file.toPath(), new byte[0]);
        click(R.id.btn_do_firmware_update);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertEquals(string(R.string.info_firmware_error), ShadowToast.getTextOfLatestToast());
        end();
        Files.write(file.toPath(), firmware);
        confirm();
        assertEquals(string(R.string.xmodem_error_cancel), shadowOf(end()).getMessage());
        assertNull(radar.getReceivedFirmware());
    }

    @Test
    public void senderTimesOutByWatchdogResendsOnNakAndGivesUpOnWrongAnswers() throws Exception {
        openUpgradePage();
        pick(3000);
        Prefs.getInstance(RadarApp.AppContext).setShowConfigData(true);
        // From here the test answers for the radar, handing NioService its bytes.
        radar.setSilent(true);

        // no "XMODEM" answer: the watchdog ends the update as well, and the next one runs
        confirm();
        ReflectionHelpers.setField(NioService.getInstance(), "timerCount", 1);
        assertEquals(string(R.string.xmodem_error_rec_timeout), shadowOf(end()).getMessage());
        confirm();
        radarSays("XMODEM\r\n");
        // the watchdog's count runs out a tick or two from now
        ReflectionHelpers.setField(NioService.getInstance(), "timerCount", 1);
        assertEquals(string(R.string.xmodem_error_rec_timeout), shadowOf(end()).getMessage());

        // three blocks, the first sent again for each NAK
        confirm();
        radarSays("XMODEM\r\n", "C", NAK, NAK, ACK, ACK, ACK, ACK);
        assertEquals(string(R.string.label_title_firmware_update_finish), shadowOf(end()).getTitle());
        assertEquals(5, toasts(BLOCK_SENT));

        // a wrong answer is not a NAK: no block goes again, and the eleventh ends the transfer
        confirm();
        radarSays("XMODEM\r\n", "C");
        for (int i = 0; i < 11; i++) {
            radarSays("?");
        }
        assertEquals(string(R.string.xmodem_error_xmit), shadowOf(end()).getMessage());
        assertEquals(6, toasts(BLOCK_SENT));
    }

    @Subscribe
    public void onProgress(XmodemInfoChangeEvent event) {
        if (event.getType() == 0) {
            progress.add(event.getProgress());
        }
    }

    /** Connects, waits for the Settings page's refresh to end, and opens Upgrade from More. */
    private void openUpgradePage() throws Exception {
        click(R.id.fab_action_connect);
        Screen.waitFor(() -> radar.commands().contains("c0 00") && view(R.id.btn_refresh_config).isEnabled());
        controller.get().getViewPager().setCurrentItem(2);
        Screen.idle();
        click(R.id.update_opera);
    }

    /** Writes a firmware file and picks it in the file picker that "select" starts. */
    private byte[] pick(int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + i / 7);
        }
        file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), data);
        click(R.id.btn_firmware_select);
        ShadowActivity activity = shadowOf(controller.get());
        Intent picker = activity.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        activity.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Screen.idle();
        return data;
    }

    /** Presses update and confirms: the page locks. */
    private void confirm() {
        click(R.id.btn_do_firmware_update);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.idle();
        assertFalse(view(R.id.btn_firmware_select).isEnabled() || paging());
    }

    /** Waits for the page to come back (buttons and paging) and gives the dialog that ended it. */
    private AlertDialog end() throws Exception {
        Screen.waitFor(() -> view(R.id.btn_do_firmware_update).isEnabled());
        assertTrue(view(R.id.btn_firmware_select).isEnabled() && view(R.id.btn_refresh_ver).isEnabled() && paging());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Hands NioService the radar's replies as its connection does, one message each. */
    private static void radarSays(String... replies) {
        BaseMessageProcessor processor = ReflectionHelpers.getField(NioService.getInstance(), "mMessageProcessor");
        for (String reply : replies) {
            Message m = new Message();
            m.data = reply.getBytes(StandardCharsets.ISO_8859_1);
            m.length = m.data.length;
            processor.onReceiveMessages(null, new LinkedList<>(Collections.singletonList(m)));
        }
    }

    private static int toasts(String text) {
        int n = 0;
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            n += text.equals(ReflectionHelpers.getField(Shadow.extract(t), "text")) ? 1 : 0;
        }
        return n;
    }

    private boolean paging() {
        return ReflectionHelpers.getField(controller.get().getViewPager(), "isPagingEnabled");
    }

    private void click(int id) {
        view(id).performClick();
        Screen.idle();
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id) {
        return controller.get().getString(id);
    }
}
