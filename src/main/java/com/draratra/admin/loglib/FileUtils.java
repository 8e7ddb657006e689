package com.draratra.admin.loglib;

import com.bratero.radar60g.RadarApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The device log file and the firmware file.
 */
public class FileUtils {
    static final String LOG_FILE_NAME = "radar_log.txt";

    /**
     * The device log in the app's external files folder, or in its files folder when there is
     * no external one.
     */
    static File getLogFile() {
        File dir = RadarApp.AppContext.getExternalFilesDir(null);
        if (dir == null) {
            dir = RadarApp.AppContext.getFilesDir();
        }
        return new File(dir, LOG_FILE_NAME);
    }

    /**
     * The log file's lines, the header line first. No file gives no lines.
     */
    public static String[] readDevLogLines() {
        synchronized (FileUtils.class) {
            File file = getLogFile();
            if (!file.exists()) {
                return new String[0];
            }
            byte[] content = readFirmware(file.getPath());
            if (content == null) {
                return new String[0];
            }
            return new String(content, StandardCharsets.UTF_8).split("\n");
        }
    }

    public static void deleteLogFile() {
        synchronized (FileUtils.class) {
            getLogFile().delete();
        }
    }

    /**
     * The file's bytes, or null when it can't be read.
     */
    public static byte[] readFirmware(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file's length in bytes, 0 when there is no such file.
     */
    public static long getFirmwareLength(String path) {
        return new File(path).length();
    }
}
