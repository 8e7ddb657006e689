// A stand-in for the 60 GHz barrier-gate radar that the app configures, written for this project.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The radar as the app talks to it: a TCP server on 127.0.0.1 that serves one connection at a
 * time on its own daemon thread, keeps its settings, applies each setting command and answers
 * from its state in text lines ending in CRLF, each reply in one write. After "c1" it receives a
 * firmware file by XMODEM-1K with CRC-16, then takes commands again. Commands are ASCII, a
 * two-character code and " arg" groups; several may come in one read, and a command that the
 * data may still continue is taken when nothing more comes for a moment.
 */
public class RadarDevice {
    /** Seconds from 1900-01-01 00:00 China time (GMT+8), the base of the radar's clock, to 1970. */
    private static final long SECONDS_1900_TO_1970 = 2209017600L;
    private static final int SOH = 0x01, STX = 0x02, EOT = 0x04, ACK = 0x06, NAK = 0x15, CAN = 0x18;

    // Its identity, kept over a factory reset.
    public volatile String firmwareVersion = "V1.4.2_20200915";
    public volatile String sn = "R60G2009150042";
    public volatile String boardSn = "B60G-0042";
    public volatile String wifiName = "BRT60G_0042";
    public volatile String wifiPassword = "12345678";

    /** Its settings; "bf ff" puts a fresh set in their place. */
    public volatile Settings settings = new Settings();
    /** The study that runs ("aa 01" to "aa 03"), 0 at work. */
    public volatile int study;
    /** Studies ended since the last factory reset: the noise and the back points follow it. */
    public volatile int learned;
    /** True from "a9 04" to "a9 00" while connected: a target line goes out every half second. */
    public volatile boolean streaming;

    /** The app's DataModel defaults. */
    public static class Settings {
        public volatile boolean modeCar = true;
        public volatile float distanceX = 1f;
        public volatile float distanceXLeft = 2f;
        public volatile float distanceXRight = 2f;
        public volatile float distanceY = 1f;
        public volatile int workMode = 2;
        public volatile char rfTable = 'A';
        public volatile float protectTime = 3f;
        public volatile float upRiseTime = 3f;
        public volatile String barPosition = "Left";
        public volatile float barPositionRange = 0.1f;
        public volatile int barType = 0;
        public volatile String side = "DoubleSide";
        public volatile String signOut = "SignOutDG";
    }

    private volatile int protocol;
    private volatile boolean silent;
    private volatile boolean refuseUpgrade;
    private volatile long clockOffset = SECONDS_1900_TO_1970;
    private volatile byte[] firmware;
    private final List<long[]> records = new ArrayList<>();
    private final List<String> commands = new ArrayList<>();
    /** x, y, x step, y step and amplitude of each target it sees. */
    private final double[][] targets = {{-1.5, 1.0, 0.1, 0.15, 40}, {0.5, 3.0, -0.08, 0.1, 25},
            {1.2, 5.0, 0.05, -0.2, 60}};
    private ServerSocket server;
    private Thread serving;
    private Socket client;
    private OutputStream out;

    /** Starts with twelve vehicle records of the last hour, from its clock. */
    public RadarDevice() {
        this(12);
    }

    /** Starts with this many vehicle records, five minutes apart up to its clock. */
    public RadarDevice(int records) {
        long now = clock();
        for (int i = 1; i <= records; i++) {
            addRecord(now - (records - i) * 300, i == 1 ? 7 : (i % 2 == 0 ? 1 : 0));
        }
    }

    public RadarDevice start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(System.getProperty("radar.host", "127.0.0.1")), port), 1);
        serving = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "RadarDevice");
        serving.setDaemon(true);
        serving.start();
        return this;
    }

    /**
     * Stops listening and drops the connection, if any. It waits for its thread to end: until a
     * blocked accept returns, the system keeps the port open.
     */
    public void close() {
        try {
            if (server != null) {
                server.close();
            }
            Socket s = client;
            if (s != null) {
                s.close();
            }
            if (serving != null) {
                serving.join(2000);
            }
        } catch (IOException | InterruptedException ignored) {
            // already closed
        }
    }

    /** 0 or 1, as the app's: 1 adds lines to "c0 01" and answers "c0 04" in place of "c0 02". */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    /** While silent it takes and applies commands but writes nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Answers each firmware transfer with CAN in place of its first 'C'. */
    public void setRefuseUpgrade(boolean refuse) {
        this.refuseUpgrade = refuse;
    }

    /** Its clock, in seconds since 1900-01-01 00:00 China time; "c2 N" sets it. */
    public long clock() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public synchronized void addRecord(long secondsSince1900, int event) {
        records.add(new long[]{secondsSince1900, event});
    }

    /** Its vehicle records: {seconds since 1900, event 0 leaving, 1 entering or 7 restart}. */
    public synchronized List<long[]> records() {
        return new ArrayList<>(records);
    }

    /** Every command taken, as it came ("a8 50", "c2 3900000000"), oldest first. */
    public synchronized List<String> commands() {
        return new ArrayList<>(commands);
    }

    /**
     * The file of the last transfer that ended with EOT, with its padding stripped (the 0x1A
     * bytes that end the last block), or null when none ended since the last "c1".
     */
    public byte[] getReceivedFirmware() {
        return firmware;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                s.setTcpNoDelay(true);
                synchronized (this) {
                    client = s;
                    out = s.getOutputStream();
                }
                readCommands(s);
            } catch (IOException e) {
                // the server or the connection was closed
            } finally {
                synchronized (this) {
                    client = null;
                    out = null;
                }
                streaming = false;
            }
        }
    }

    private void readCommands(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        StringBuilder buf = new StringBuilder();
        byte[] b = new byte[4096];
        long nextTarget = 0;
        while (true) {
            s.setSoTimeout(100);
            int n;
            try {
                n = in.read(b);
            } catch (SocketTimeoutException e) {
                n = 0;
            }
            if (n < 0) {
                return;
            }
            buf.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
            String text = buf.toString();
            int pos = 0;
            while (true) {
                while (pos < text.length() && text.charAt(pos) <= ' ') {
                    pos++;
                }
                int end = scan(text, pos);
                // An open command waits for more data, until a read brings none (n == 0).
                if (end < 0 && n > 0 || pos == text.length()) {
                    break;
                }
                end = end < 0 ? text.length() : end;
                String cmd = text.substring(pos, end).trim();
                pos = end;
                handle(cmd);
                if (cmd.equals("c1") && !silent) {
                    receiveFirmware(s, in);
                    pos = text.length();
                    break;
                }
            }
            buf.delete(0, pos);
            if (streaming && System.currentTimeMillis() >= nextTarget) {
                send(targetLine());
                nextTarget = System.currentTimeMillis() + 500;
            }
        }
    }

    /**
     * Finds the end of the command at p. An argument is two hex digits and any further decimal
     * digits ("100", the clock's seconds), as the app writes them; each command starts with a
     * letter, so one that follows without a space is told apart. Returns -1 when the command
     * reaches the end of the data and may go on.
     */
    private static int scan(String s, int p) {
        p += 2;
        while (p < s.length() && s.charAt(p) == ' ') {
            int q = p + 1;
            while (q < s.length() && (q < p + 3 ? Character.digit(s.charAt(q), 16) >= 0
                    : Character.isDigit(s.charAt(q)))) {
                q++;
            }
            if (q == p + 1) {
                return q < s.length() ? p : -1;
            }
            p = q;
        }
        return p < s.length() ? p : -1;
    }

    private synchronized void handle(String cmd) {
        commands.add(cmd);
        String[] t = cmd.split(" ");
        String a = t.length > 1 ? t[1] : "";
        Settings s = settings;
        try {
            switch (t[0]) {
                case "a5":
                    s.workMode = 2 + hex(a);
                    break;
                case "a7":
                    if (t.length > 2) {
                        // protocol 1: the side (01 left, 00 right), then tenths of a metre
                        if (hex(a) == 1) {
                            s.distanceXLeft = Integer.parseInt(t[2]) / 10f;
                        } else {
                            s.distanceXRight = Integer.parseInt(t[2]) / 10f;
                        }
                    } else {
                        // protocol 0: (1 m - range) * 5, plus 4 in car mode
                        int d = hex(a);
                        s.modeCar = d >= 4;
                        s.distanceX = 1f - (s.modeCar ? d - 4 : d) / 5f;
                    }
                    break;
                case "a8":
                    s.distanceY = Integer.parseInt(a) / 10f;
                    break;
                case "a9":
                    streaming = hex(a) != 0;
                    break;
                case "aa":
                    // back to work: a study under protocol 0's "aa 01" learns the fence
                    if (hex(a) == 0 && study != 0) {
                        learned++;
                        if (study == 1 && protocol == 0) {
                            s.barType = 1;
                        }
                    }
                    study = hex(a);
                    break;
                case "ab":
                    s.rfTable = (char) ('A' + hex(a));
                    break;
                case "ac":
                    s.protectTime = hex(a) / 10f;
                    break;
                case "ad":
                    s.modeCar = hex(a) == 1;
                    break;
                case "af":
                    s.upRiseTime = hex(a) / 10f;
                    break;
                case "b1":
                    s.barPosition = hex(a) == 1 ? "Right" : "Left";
                    s.barPositionRange = Integer.parseInt(t[2]) / 100f;
                    break;
                case "b8":
                    s.barPosition = hex(a) == 1 ? "Left" : "Right";
                    break;
                case "b9":
                    reply("CarCnt=" + records.size());
                    break;
                case "ba":
                    s.side = new String[]{"DoubleSide", "RightSide", "LeftSide"}[hex(a)];
                    break;
                case "bb":
                    s.signOut = hex(a) == 0 ? "SignOutDG" : "SignOutSafe";
                    break;
                case "bf":
                    if (hex(a) == 0) {
                        reply("UpDataFlash");
                    } else if (hex(a) == 1) {
                        s.barType = 0;
                    } else if (hex(a) == 0xff) {
                        settings = new Settings();
                        learned = 0;
                        reply("ClearnFlash");
                    }
                    break;
                case "c0":
                    query(hex(a), s);
                    break;
                case "c2":
                    clockOffset = Long.parseLong(a) - System.currentTimeMillis() / 1000;
                    break;
                case "c3":
                    if (hex(a) == 0) {
                        sendRecords();
                    } else if (hex(a) == 0xff) {
                        records.clear();
                        reply("ClearLog");
                    }
                    break;
                default:
                    break;
            }
        } catch (RuntimeException e) {
            // a malformed command changes nothing
        }
    }

    private void query(int what, Settings s) {
        int base = (int) (s.distanceY * 10) + (s.rfTable - 'A') * 5 + learned * 7;
        if (what == 0) {
            reply("BrateRo:" + firmwareVersion);
        } else if (what == 1) {
            reply(config(s));
        } else if (what == 2 && protocol == 0) {
            // Codec drops the CRLF before it splits on ',', so each line ends in ',' as well.
            String[] names = {"InterNoise", "ExterNoise", "UpDownNoise"};
            for (int k = 0; k < 3; k++) {
                StringBuilder b = new StringBuilder(names[k]).append(": ");
                for (int i = 0; i < 128; i++) {
                    b.append(12 + (i * (k + 3) + base) % 40).append(',');
                }
                names[k] = b.toString();
            }
            reply(names);
        } else if (what == 4 && protocol == 1) {
            String[] lines = new String[Math.min(63, 4 + learned)];
            for (int j = 0; j < lines.length; j++) {
                lines[j] = (j == 0 ? "BackPoint " + lines.length + ": " : "") + String.format(Locale.US,
                        "Range = %.2f,Angle = %.1f,Elevation = %.2f,", 1 + 0.5 * j + s.distanceY / 10,
                        (j * 23 + base) % 90 - 45.0, 0.1 * (j % 4));
            }
            reply(lines);
        } else if (what == 5) {
            StringBuilder b = new StringBuilder("CFarAmpNoise: ");
            for (int i = 0; i < 115; i++) {
                b.append(String.format(Locale.US, "%.1f,", 1 + (i * 13 + base) % 60 / 10.0));
            }
            reply(b.toString());
        } else if (what == 8) {
            reply("SN1:" + sn + "SN2:" + boardSn);
        }
    }

    private String[] config(Settings s) {
        List<String> l = new ArrayList<>();
        l.add((s.modeCar ? "Car" : "Man") + "Mode" + tenths(s.distanceX) + "m");
        l.add("Range=" + tenths(s.distanceY) + "m");
        l.add("FreqTable" + s.rfTable);
        l.add("ProtectTime=" + time(s.protectTime) + " UpRiseTime=" + time(s.upRiseTime));
        l.add("Bar" + s.barPosition + ":" + tenths(s.barPositionRange) + "m");
        l.add(s.barType == 1 ? "BrakeBar" : "StraightBar");
        l.add(s.side);
        l.add(s.signOut);
        if (protocol == 1) {
            l.add("WorkMod=" + (s.workMode == 3 ? "car-motor" : "car"));
            l.add(s.modeCar ? "Distinguished" : "NotDistinguished");
            l.add("SetLeftRange=-" + tenths(s.distanceXLeft) + "m");
            l.add("SetRightRange=" + tenths(s.distanceXRight) + "m");
            // positive on the left, negative on the right
            boolean right = s.barPosition.equals("Right") && s.barPositionRange > 0;
            l.add("BrakeShift = " + (right ? "-" : "") + tenths(s.barPositionRange));
        }
        l.add("WIFI_NAME:" + wifiName);
        l.add("WIFI_PASSWORD:" + wifiPassword);
        return l.toArray(new String[0]);
    }

    /** One line per record, Index from 1, so that the last one reaches Total. */
    private void sendRecords() {
        if (records.isEmpty()) {
            reply("NoneLog");
            return;
        }
        String[] lines = new String[records.size()];
        for (int i = 0; i < lines.length; i++) {
            long[] r = records.get(i);
            lines[i] = "Total=" + lines.length + ",Index=" + (i + 1) + ",Time=" + r[0] + ",Event=" + r[1];
        }
        reply(lines);
    }

    /** Moves each target a step, turning back at the edges of the field, and reports them. */
    private synchronized byte[] targetLine() {
        StringBuilder b = new StringBuilder("TarNum=" + targets.length);
        for (double[] t : targets) {
            t[0] += t[2];
            if (Math.abs(t[0]) > 2) {
                t[2] = -t[2];
            }
            t[1] += t[3];
            if (t[1] < 0.5 || t[1] > 6) {
                t[3] = -t[3];
            }
            b.append(String.format(Locale.US, ",x=%.2f,y=%.2f,amp=%d", t[0], t[1], (int) t[4]));
        }
        return b.append(",end\r\n").toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Receives a file by XMODEM, 1K or 128-byte blocks with CRC-16: "XMODEM", then 'C' each
     * second until a block comes, ACK or NAK for each block, ACK for EOT. It gives up with CAN
     * after 60 quiet seconds or a block out of order, and when told to refuse.
     */
    private void receiveFirmware(Socket s, InputStream in) throws IOException {
        firmware = null;
        reply("XMODEM");
        DataInputStream data = new DataInputStream(in);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int next = 1;
        int waits = 0;
        int last = 0;
        s.setSoTimeout(1000);
        while (true) {
            int c;
            try {
                c = data.read();
            } catch (SocketTimeoutException e) {
                if (refuseUpgrade || ++waits > 60) {
                    send(CAN);
                    return;
                }
                send(next == 1 ? 'C' : NAK);
                continue;
            }
            waits = 0;
            if (c < 0 || c == CAN) {
                return;
            }
            if (c == EOT) {
                byte[] f = file.toByteArray();
                int n = f.length;
                while (n > f.length - last && f[n - 1] == 0x1A) {
                    n--;
                }
                firmware = Arrays.copyOf(f, n);
                send(ACK);
                return;
            }
            if (c != SOH && c != STX) {
                continue;
            }
            int size = c == STX ? 1024 : 128;
            byte[] block = new byte[size + 4];
            try {
                data.readFully(block);
            } catch (SocketTimeoutException e) {
                send(NAK);
                continue;
            }
            int num = block[0] & 0xFF;
            int crc = (block[size + 2] & 0xFF) << 8 | block[size + 3] & 0xFF;
            if (num + (block[1] & 0xFF) != 255 || crc != crc16(block, 2, size)) {
                send(NAK);
            } else if (num == (next & 0xFF)) {
                file.write(block, 2, size);
                last = size;
                next++;
                send(ACK);
            } else if (num == ((next - 1) & 0xFF)) {
                send(ACK); // a block already taken, sent again
            } else {
                send(CAN);
                return;
            }
        }
    }

    private static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /** Writes the lines, each ending in CRLF, in one write. */
    private void reply(String... lines) {
        StringBuilder b = new StringBuilder();
        for (String line : lines) {
            b.append(line).append("\r\n");
        }
        send(b.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private void send(int oneByte) {
        send(new byte[]{(byte) oneByte});
    }

    private synchronized void send(byte[] data) {
        if (silent || out == null) {
            return;
        }
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            // the reader sees the connection end
        }
    }

    private static int hex(String s) {
        return Integer.parseInt(s, 16);
    }

    private static String tenths(float v) {
        return String.format(Locale.US, "%.1f", v);
    }

    /** Whole seconds as "3s", others as "2500ms": both forms that Codec reads. */
    private static String time(float v) {
        return v == (int) v ? (int) v + "s" : Math.round(v * 1000) + "ms";
    }
}
