/*
 * Builds the short space-separated command strings sent to the radar and decodes its text replies.
 * The static creatSet methods turn setting values into command text. doTargetDecode parses a
 * comma-separated target report into Target objects, and doConfigDecode either gathers a noise
 * capture or copies settings into the shared DataModel and posts EventBus events. Noise capture
 * keeps state across calls: setCheckNoise(true) clears buffers and counters, later doConfigDecode
 * calls fill them reply by reply, and checkNoiseEnoughData reports whether the capture finished.
 * Constants.PROTOCOL_VER picks which noise format is parsed.
 */
package com.bratero.radar60g.data;

import android.widget.Toast;

import com.bratero.radar60g.Constants;
import com.bratero.radar60g.RadarApp;
import com.bratero.radar60g.events.DeviceUpDataFlashEvent;
import com.bratero.radar60g.events.FirmwareVerReceivedEvent;
import com.bratero.radar60g.events.GetVehicleCountEvent;
import com.bratero.radar60g.events.NoiseReceivedEvent;
import com.bratero.radar60g.events.NoiseReceivedEventVer1;
import com.bratero.radar60g.events.SNReceivedEvent;
import com.bratero.radar60g.events.VehicleCountProgressChangeEvent;
import com.bratero.radar60g.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

import me.drakeet.support.toast.ToastCompat;

import org.greenrobot.eventbus.EventBus;

public class Codec {

    /**
     * creatSetTimeCmd appends the entry at the given index to the command head.
     */
    private String[] timeTable =
            {"00", "0a", "14", "1e", "28", "32", "3c"};

    /**
     * While true, doConfigDecode treats replies as noise data instead of settings; it is cleared
     * when a capture ends or aborts.
     */
    private boolean checkNoise = false;
    private int noiseCount = 0;
    /**
     * In version 0, currentNoise picks the array that takes the next value (0 Inter, 1 Exter, 2
     * UpDown), and noiseCount is the slot within it.
     */
    private int currentNoise = 0;
    private int[] InterNoise = new int[128];
    private int[] ExterNoise = new int[128];
    private int[] UpDownNoise = new int[128];
    /**
     * Holds up to 63 points; noiseSize is the point count announced by the BackPoint header line.
     */
    private BackPointBean[] BackPointNoise = new BackPointBean[63];
    private Double[] DoorNoise = new Double[128];
    /**
     * Set to "Point" or "Door" by a version-1 header and kept between replies, so values arriving
     * in later replies go to the right buffer.
     */
    private String noiseType = "";
    private int noiseSize = 0;
    private String TAG = "Codec";

    /**
     * The value is appended after a literal 0: workMod 3 gives "a5 01" and workMod 2 gives "a5
     * 00", matching the 3/2 values that doConfigDecode stores in WorkMode.
     */
    public static String creatSetA5Cmd(Integer workMod) {
        return "a5 0" + (workMod - 2);
    }

    public static String creatSetADCmd(boolean mode) {
        return "ad " + (mode ? "01" : "00");
    }

    /**
     * The digit is (10 - x*10) / 2, truncated, with 4 added in car mode; x = 0.2 gives 4, so the
     * result is "a7 04", or "a7 08" for cars.
     */
    public static String creatSetA7Cmd(Float x, boolean modeCar) {
        String ret = "a7 0";
        int result = (int) ((10f - x * 10f) / 2f);

        if (modeCar) {
            ret = ret + String.valueOf(result + 4);
        } else {
            ret = ret + String.valueOf(result);
        }
        return ret;
    }

    /**
     * Only "L" sets the side byte to 01. x is sent as truncated tenths padded to two digits: x =
     * 0.5 with "L" gives "a7 01 05", and x = 1.5 with any other side gives "a7 00 15".
     */
    public static String creatSetA7Cmd(Float x, String barPosition) {
        String ret = "a7 ";
        String byte1 = "00 ";
        if (barPosition.equals("L")) {
            byte1 = "01 ";
        }
        int tmp = (int) (x * 10);
        if (tmp >= 10) {
            ret = ret + byte1 + String.valueOf(tmp);
        } else {
            ret = ret + byte1 + "0" + String.valueOf(tmp);
        }
        return ret;
    }

    /**
     * The value is appended after a literal 0, so 3 gives "bb 03"; values of 10 or more give three
     * digits.
     */
    public static String creatSetBBCmd(int sin) {
        return "bb 0" + String.valueOf(sin);
    }

    public static String creatSetBACmd(int sin) {
        return "ba 0" + sin;
    }

    /**
     * In version 0 a capture is complete only when it stopped on the last UpDownNoise slot, where
     * the counters are left at 2 and 127. An "AT" abort resets them to 0, so the check fails. In
     * version 1 any stop counts, including an abort.
     */
    public boolean checkNoiseEnoughData() {
        if (Constants.PROTOCOL_VER == 0) {
            return !checkNoise & currentNoise == 2 & noiseCount == 127;
        } else {
            return !checkNoise;
        }
    }

    /**
     * Counters and type are reset on every call, but new buffers are allocated only when a capture
     * starts. A new capture therefore never writes into arrays that an earlier event was given.
     */
    public void setCheckNoise(boolean checkNoise) {
        this.checkNoise = checkNoise;
        currentNoise = 0;
        noiseCount = 0;
        noiseSize = 0;
        noiseType = "";
        if (checkNoise) {
            InterNoise = new int[128];
            ExterNoise = new int[128];
            UpDownNoise = new int[128];
            DoorNoise = new Double[128];
            BackPointNoise = new BackPointBean[63];
        }
    }

    /**
     * An index past the end of the table gives an empty string instead of an exception.
     */
    public String creatSetTimeCmd(String byte0, int time) {
        if (timeTable.length > time) {
            return byte0 + timeTable[time];
        } else {
            return "";
        }
    }

    /**
     * Tenths of the time are written as hex, padded to two characters: 1.5 gives 15, which becomes
     * "0f", and 2.0 gives "14". Values of 25.6 or more produce three characters.
     */
    public String creatSetFloatTimeCmd(String byte0, float time) {
        String tmp = Integer.toHexString((int) (time * 10));
        if (tmp.length() == 1) {
            tmp = "0" + tmp;
        }
        return byte0 + tmp;
    }

    /**
     * Truncated tenths, padded to two digits: y = 0.5 gives "a8 05" and y = 2.5 gives "a8 25".
     */
    public static String creatSetA8Cmd(Float y) {
        String result = "a8 ";
        int tmp = (int) (y * 10);
        if (tmp >= 10) {
            result = result + String.valueOf(tmp);
        } else {
            result = result + "0" + String.valueOf(tmp);
        }
        return result;
    }

    /**
     * Tenths are rounded, and a literal 0 is appended to them. With a side other than "Right", x =
     * 1.25 rounds to 13 and gives "b1 00 130".
     */
    public static String creatSetB1Cmd(String side, double x) {
        String result = "b1 00 ";
        if (side.equals("Right")) {
            result = "b1 01 ";
        }
        int tenths = (int) Math.round(x * 10);
        result = result + tenths + "0";
        return result;
    }

    /**
     * Only an exact "Left" gives 01; any other text gives "b8 00".
     */
    public static String creatSetB8Cmd(String side) {
        String result = "b8 00";
        if (side.equals("Left")) {
            result = "b8 01";
        }
        return result;
    }

    /**
     * Only type 0 yields a command; any other type returns the literal text "study".
     */
    public static String creatSetBFCmd(Integer type) {
        String result = "study";
        if (type == 0) {
            result = "bf 01";
        }

        return result;
    }

    /**
     * The offset from 'A' is appended after a 0, so 'A' gives "ab 00" and 'C' gives "ab 02". This
     * inverts how doConfigDecode stores RFTable.
     */
    public static String creatSetABCmd(Byte table) {
        String result = "ab ";
        int tmp = table - 'A';
        return result + "0" + tmp;
    }

    /**
     * The first field carries the target count after its last '='. Three fields follow per target
     * (x, y, amp), then one trailing field, so a count of 2 needs 8 fields. If the count does not
     * match, the list comes back empty. A value that does not parse throws NumberFormatException.
     */
    public List<Target> doTargetDecode(byte[] datas) {
        String info = new String(datas, 0, datas.length);
        String[] strArr = info.split(",");
        List<Target> result = new ArrayList<>();
        if (strArr != null) {
            String[] size = strArr[0].split("=");
            int i_size = Integer.parseInt(size[size.length - 1]);
            if (strArr.length - 2 == i_size * 3) {
                for (int j = 1; j < strArr.length - 1; j += 3) {
                    String[] strX = strArr[j].split("=");
                    String[] strY = strArr[j + 1].split("=");
                    String[] strAmp = strArr[j + 2].split("=");
                    double k_x = Float.parseFloat(strX[strX.length - 1]);
                    double k_y = Float.parseFloat(strY[strY.length - 1]);
                    int k_amp = Integer.parseInt(strAmp[strAmp.length - 1]);

                    result.add(new Target(k_x, k_y, k_amp));
                }
            }
        }
        return result;
    }

    public void doConfigDecode(DataModel model, byte[] datas) {
        String str = new String(datas, 0, datas.length);
        // When the preference is on, the raw reply is also shown as a toast.
        if (Prefs.getInstance(RadarApp.AppContext).getShowConfigData()) {
            ToastCompat.makeText(RadarApp.AppContext, str, Toast.LENGTH_SHORT).show();
        }
        if (checkNoise) {
            // Line breaks are removed before splitting on commas, so one capture can span several
            // replies. The fields' state is what links them.
            String[] cut = str.replace("\r\n", "").split(",");
            if (Constants.PROTOCOL_VER == 0) {
                for (String back : cut) {
                    // An "AT" field anywhere aborts the capture and posts empty arrays with the
                    // flag false.
                    if (back.contains("AT")) {
                        currentNoise = 0;
                        noiseCount = 0;
                        InterNoise = new int[128];
                        ExterNoise = new int[128];
                        UpDownNoise = new int[128];
                        checkNoise = false;
                        EventBus.getDefault().post(new NoiseReceivedEvent(InterNoise, ExterNoise, UpDownNoise, false));
                        return;
                    }
                    // A header field such as "InterNoise: 12" puts its value in slot 0 and starts
                    // counting from 1 for the named array.
                    if (back.contains("InterNoise")) {
                        noiseCount = 1;
                        currentNoise = 0;
                        InterNoise[0] = Integer.parseInt(back.split(":")[1].trim());
                    } else if (back.contains("ExterNoise")) {
                        noiseCount = 1;
                        currentNoise = 1;
                        ExterNoise[0] = Integer.parseInt(back.split(":")[1].trim());
                    } else if (back.contains("UpDownNoise")) {
                        noiseCount = 1;
                        currentNoise = 2;
                        UpDownNoise[0] = Integer.parseInt(back.split(":")[1].trim());
                    } else {
                        // A bare value goes into the current array at noiseCount.
                        switch (currentNoise) {
                            case 0:
                                InterNoise[noiseCount] = Integer.parseInt(back.trim());
                                break;
                            case 1:
                                ExterNoise[noiseCount] = Integer.parseInt(back.trim());
                                break;
                            case 2:
                                UpDownNoise[noiseCount] = Integer.parseInt(back.trim());
                                // The 128th UpDownNoise value completes the capture and ends it.
                                // Returning skips the rest of this reply.
                                if (noiseCount == 127) {
                                    checkNoise = false;
                                    EventBus.getDefault().post(new NoiseReceivedEvent(InterNoise, ExterNoise, UpDownNoise, true));
                                    return;
                                }
                                break;
                        }
                        noiseCount++;
                        // After 128 values the next array is selected, so Exter follows Inter even
                        // without its own header.
                        if (noiseCount == 128) {
                            currentNoise++;
                            noiseCount = 0;
                        }
                    }
                }
            } else if (Constants.PROTOCOL_VER == 1) {
                // r and t are local to this call, so a point whose Range or Angle came in an
                // earlier reply is stored with 0 for that value.
                double r = 0;
                double t = 0;
                for (String back : cut) {
                    if (back.contains("AT")) {
                        noiseCount = 0;
                        noiseSize = 0;
                        BackPointNoise = new BackPointBean[63];
                        checkNoise = false;
                        EventBus.getDefault().post(new NoiseReceivedEventVer1(null, null, false));
                        return;
                    }
                    // Range and Angle fields only stash values; an Elevation field completes the
                    // point at noiseCount. The capture ends once noiseCount + 1 equals noiseSize,
                    // so a size of 3 ends on the third Elevation field.
                    if (noiseType.equals("Point")) {
                        if (back.contains("Range")) {
                            r = Double.parseDouble(back.split(" = ")[1]);
                            continue;
                        } else if (back.contains("Angle")) {
                            t = Double.parseDouble(back.split(" = ")[1]);
                            continue;
                        } else if (back.contains("Elevation")) {
                            double e = Double.parseDouble(back.split(" = ")[1]);
                            BackPointNoise[noiseCount] = new BackPointBean(r, t, e);
                            if (noiseCount + 1 == noiseSize) {
                                checkNoise = false;
                                noiseCount = 0;
                                noiseSize = 0;
                                EventBus.getDefault().post(new NoiseReceivedEventVer1(BackPointNoise, null, true));
                                return;
                            }
                            noiseCount++;
                            continue;
                        }

                    } else if (noiseType.equals("Door")) {
                        if (back.contains("AT")) {
                            DoorNoise[noiseCount] = 0.0;
                        } else {
                            DoorNoise[noiseCount] = Double.parseDouble(back.trim().replace("CFarAmpNoise:", ""));
                        }
                        if (++noiseCount == 115) {
                            checkNoise = false;
                            EventBus.getDefault().post(new NoiseReceivedEventVer1(null, DoorNoise, true));
                            return;
                        }

                    }
                    // A BackPoint header without "Range" means the device reported no points, so
                    // the current empty array is posted and the capture ends.
                    if (back.contains("BackPoint")) {
                        noiseType = "Point";
                        noiseCount = 0;
                        if (!back.contains("Range")) {
                            checkNoise = false;
                            noiseSize = 0;
                            EventBus.getDefault().post(new NoiseReceivedEventVer1(BackPointNoise, null, true));
                            return;
                        }
                        int colon = back.indexOf(":");
                        // The count is the two characters before the colon, with a space read as
                        // 0: " 7:" becomes "07", which is 7. The same field also carries the first
                        // Range value.
                        String size = back.substring(colon - 2, colon).replace(" ", "0");
                        noiseSize = Integer.parseInt(size);
                        r = Double.parseDouble(back.split(" = ")[1]);
                    } else if (back.contains("CFarAmpNoise")) {
                        noiseType = "Door";
                        noiseCount = 1;
                        currentNoise = 0;
                        DoorNoise[0] = Double.parseDouble(back.split(":")[1].trim());
                    }
                }
            }
        } else {
            // Each line is matched by keyword in this else-if order, and the order matters. For
            // example, "SetLeftRange" also contains "Range", so the Set checks must come before
            // the plain Range check.
            String[] array = str.split("\\r\\n");
            for (String strTemp : array) {
                if (strTemp.contains("Mode")) {
                    // Text before "Mode" decides car mode, and text after it is the distance:
                    // "CarMode2.5m" sets ModeCar true and Distance_X_M to 2.5.
                    String[] strTmp = strTemp.split("Mode");
                    model.ModeCar = strTmp[0].equals("Car");
                    model.Distance_X_M = Float.valueOf(strTmp[1].replace("m", ""));
                } else if (strTemp.contains("WorkMod")) {
                    // Stores 3 or 2, the same numbers creatSetA5Cmd offsets by 2.
                    model.WorkMode = strTemp.contains("motor") ? 3 : 2;
                } else if (strTemp.contains("Distinguished")) {
                    model.ModeCar = !strTemp.contains("Not");
                } else if (strTemp.contains("SetLeftRange")) {
                    // The value after '=' has "m" and "-" removed, so "SetLeftRange=-1.5m" stores
                    // 1.5.
                    model.Distance_X_Left_M = Float.valueOf(strTemp.split("=")[1].replace("m", "").replace("-", ""));
                } else if (strTemp.contains("SetRightRange")) {
                    model.Distance_X_Right_M = Float.valueOf(strTemp.split("=")[1].replace("m", "").replace("-", ""));
                } else if (strTemp.contains("Range")) {
                    model.Distance_Y_M = Float.valueOf(strTemp.split("=")[1].replace("m", "").replace("-", ""));
                } else if (strTemp.contains("FreqTable")) {
                    String strTmp = strTemp.split("FreqTable")[1];
                    // Stores the first byte after "FreqTable"; a letter 'C' is stored as 67.
                    model.RFTable = strTmp.getBytes()[0];
                } else if (strTemp.contains("UpRiseTime")) {
                    // Text after the first '=' holds the protect time and text after the second
                    // holds the rise time. Values given in ms are divided by 1000, so
                    // "ProtectTime=500ms,UpRiseTime=3s" stores 0.5 and 3.
                    String ProtectTime = strTemp.split("=")[1];
                    String UpRiseTime = strTemp.split("=")[2];
                    if (ProtectTime.contains("ms")) {
                        model.ProtectTime_S = Float.parseFloat(ProtectTime.split("ms")[0]) / 1000;
                    } else {
                        model.ProtectTime_S = Float.parseFloat(ProtectTime.split("s")[0]);
                    }
                    if (UpRiseTime.contains("ms")) {
                        model.UpRiseTime_S = Float.parseFloat(UpRiseTime.split("ms")[0]) / 1000;
                    } else {
                        model.UpRiseTime_S = Float.parseFloat(UpRiseTime.split("s")[0]);
                    }

                } else if (strTemp.contains("BarLeft")) {
                    model.BarPosition = "Left";
                    // Spaces are removed and the value after ':' is read without "m"; if there is
                    // no value, the previous range is kept.
                    String strTmp[] = strTemp.replace(" ", "").split(":");
                    if (strTmp.length > 1) {
                        model.BarPositionRange = Float.parseFloat(strTmp[1].replace("m", ""));
                    }
                } else if (strTemp.contains("BarRight")) {
                    model.BarPosition = "Right";
                    String strTmp[] = strTemp.replace(" ", "").split(":");
                    if (strTmp.length > 1) {
                        model.BarPositionRange = Float.parseFloat(strTmp[1].replace("m", ""));
                    }
                } else if (strTemp.contains("BrakeBar")) {
                    model.BarType = 1;
                } else if (strTemp.contains("StraightBar")) {
                    model.BarType = 0;
                } else if (strTemp.contains("BrakeShift")) {
                    // The sign gives the side: -0.3 stores Right with 0.3, and 0.3 stores Left. A
                    // value of 0 stores 0 and leaves the previous side.
                    String range = strTemp.replace(" ", "").split("=")[1].replace(" ", "");
                    float rf = Float.parseFloat(range);
                    if (rf < 0) {
                        model.BarPosition = "Right";
                        rf = rf * -1;
                    } else if (rf > 0) {
                        model.BarPosition = "Left";
                    }
                    model.BarPositionRange = rf;
                } else if (strTemp.contains("CarCnt")) {
                    model.CarCnt = Integer.valueOf(strTemp.split("=")[1]);
                } else if (strTemp.contains("SN1")) {
                    // "SN1:abcSN2:xyz" splits so that SN gets "abc" and SNBoard gets "xyz".
                    String strTmp[] = strTemp.split("\\:");
                    if (strTemp.contains("SN2")) {
                        model.SNBoard = strTmp[2];
                    }
                    model.SN = strTmp[1].split("SN2")[0];
                    EventBus.getDefault().post(new SNReceivedEvent());
                } else if (strTemp.equals("UpDataFlash") || strTemp.equals("ClearnFlash")) {
                    EventBus.getDefault().post(new DeviceUpDataFlashEvent(true, 0L));
                } else if (strTemp.contains("SN2") && !strTemp.contains("SN1")) {
                    String strTmp[] = strTemp.split("\\:");
                    if (strTmp.length > 1) {
                        model.SNBoard = strTmp[1];
                        EventBus.getDefault().post(new SNReceivedEvent());
                    }
                } else if (strTemp.contains("WIFI_NAME")) {
                    // Also copied into Constants.WIFI_NAME so it can be read outside the model.
                    model.WiFiName = strTemp.split("\\:")[1];
                    Constants.WIFI_NAME = model.WiFiName;
                } else if (strTemp.contains("WIFI_PASSWORD:")) {
                    model.WiFiPwd = strTemp.split("\\:")[1];
                } else if (strTemp.contains("BrateRo")) {
                    model.FirmVer = strTemp.split(":")[1];
                    EventBus.getDefault().post(new FirmwareVerReceivedEvent());
                } else if (strTemp.contains("NoneLog")) {
                    EventBus.getDefault().post(new GetVehicleCountEvent("NoneLog"));
                } else if (strTemp.contains("ClearLog")) {
                    EventBus.getDefault().post(new GetVehicleCountEvent("ClearLog"));
                } else if (strTemp.contains("Total")) {
                    String countTmp[] = strTemp.split("\\,");
                    // The index is the text after "Index=" up to the next comma.
                    String indexTmp = strTemp.split("Index")[1].split("=")[1].split("\\,")[0];//索引
                    // Total is rounded down to a multiple of 8: Total 100 becomes 96, and Index 48
                    // then reports 50 percent. Totals below 8 stay whole. Progress is posted only
                    // for lines with exactly four comma fields.
                    int all = Integer.parseInt(countTmp[0].split("=")[1]);//总数
                    int tmp = all / 8;
                    if (tmp > 0) all = tmp * 8;//8的倍数
                    if (countTmp.length == 4) {
                        EventBus.getDefault().post(new GetVehicleCountEvent(strTemp));
                        EventBus.getDefault().post(new VehicleCountProgressChangeEvent(Integer.parseInt(indexTmp) * 100 / all));
                    }
                } else if (strTemp.contains("Side")) {
                    // These two lines are stored whole, without parsing.
                    model.LaiCheFangXiang = strTemp;
                } else if (strTemp.contains("SignOut")) {
                    model.XinHaoBaoHu = strTemp;
                }
            }
        }
    }
}
