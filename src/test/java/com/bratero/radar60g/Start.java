package com.bratero.radar60g;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.bratero.radar60g.data.DataModel;
import com.bratero.radar60g.utils.Prefs;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import standin.LogServer;
import standin.RadarDevice;

/**
 * The start (README): runs MainActivity under Robolectric with the radar and log server
 * stand-ins, connects to the radar and writes a PNG of the screen.
 * Not part of the test run; started alone with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        RadarDevice radar = new RadarDevice().start(8848);
        LogServer server = new LogServer("admin", "admin");
        Prefs.getInstance(RadarApp.AppContext).setServerAddr(server.address());
        final ActivityController<MainActivity> controller = Screen.start();
        controller.get().findViewById(R.id.fab_action_connect).performClick();
        Screen.waitFor(() -> controller.get().getNioService().isConnected());
        Screen.waitFor(() -> !DataModel.getInstance().FirmVer.isEmpty());
        // The Scan page shows the radar's targets; the action menu is open.
        controller.windowFocusChanged(true);
        controller.get().findViewById(R.id.btn_scan_start).performClick();
        Thread.sleep(1500);
        Screen.waitFor(() -> true);
        ((FloatingActionMenu) controller.get().findViewById(R.id.fab_menu)).open(false);
        // The menu shows its items one after another on delayed posts: let them all run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen.png", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png);
        controller.pause().stop().destroy();
        radar.close();
        server.stop();
    }
}
