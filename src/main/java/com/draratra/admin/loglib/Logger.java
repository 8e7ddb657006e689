package com.draratra.admin.loglib;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes the device log: one line per call, "[time I/tag]:" and the text.
 */
public class Logger {
    private static final String HEADER = "device log\n";

    public static void i(String tag, String text) {
        Log.i(tag, text);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        String line = "[" + time + " I/" + tag + "]:" + text + "\n";
        synchronized (FileUtils.class) {
            File file = FileUtils.getLogFile();
            boolean isNew = !file.exists();
            try (OutputStream out = new FileOutputStream(file, true)) {
                if (isNew) {
                    out.write(HEADER.getBytes(StandardCharsets.UTF_8));
                }
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e("Logger", "can not write " + file, e);
            }
        }
    }
}
