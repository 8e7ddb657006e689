/*
 * Feeds text lines to Codec.doConfigDecode and checks the fields they set on the shared DataModel
 * singleton. A second test compares the strings returned by Codec's command builders. The first
 * test runs three decode batches in order on the same model, so each assertion also shows which
 * fields an earlier batch left alone. DataModel and Constants outlive the test, so SN, SNBoard and
 * WIFI_NAME are saved first and restored in finally.
 */
package com.bratero.radar60g;

import static org.junit.Assert.assertEquals;

import com.bratero.radar60g.data.Codec;
import com.bratero.radar60g.data.DataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The rules beneath the settings jobs: how Codec reads the radar's configuration lines and how its
 * builders write the setting commands.
 */
@RunWith(RobolectricTestRunner.class)
public class CodecRulesTest {

    @Test
    public void configLinesAreReadInTheirFormsAndBranchOrder() {
        DataModel m = DataModel.getInstance();
        String wifi = Constants.WIFI_NAME;
        String sn = m.SN;
        String board = m.SNBoard;
        try {
            // Worked forms: ProtectTime=500ms reads as 0.5 s, WorkMod=car-motor as 3 and
            // FreqTableD as the byte 'D'. BarRight:0.3m sets side Right with range 0.3, BrakeBar
            // sets type 1, and SetLeftRange=-2.5m is kept as 2.5. The combined serial line is
            // split at SN2 into R60G-1 and B-1.
            decode(m, "ManMode0.6m", "Range=4.5m", "SetLeftRange=-2.5m", "SetRightRange=1.5m",
                    "ProtectTime=500ms UpRiseTime=2s", "WorkMod=car-motor", "Distinguished", "FreqTableD",
                    "BarRight:0.3m", "BrakeBar", "CarCnt=7", "LeftSide", "SignOutSafe", "SN1:R60G-1SN2:B-1");
            assertEquals(Arrays.<Object>asList(true, 0.6f, 4.5f, 2.5f, 1.5f, 0.5f, 2f, 3, (byte) 'D', "Right",
                    0.3f, 1, 7, "LeftSide", "SignOutSafe", "R60G-1", "B-1"), Arrays.<Object>asList(m.ModeCar,
                    m.Distance_X_M, m.Distance_Y_M, m.Distance_X_Left_M, m.Distance_X_Right_M, m.ProtectTime_S,
                    m.UpRiseTime_S, m.WorkMode, m.RFTable, m.BarPosition, m.BarPositionRange, m.BarType,
                    m.CarCnt, m.LaiCheFangXiang, m.XinHaoBaoHu, m.SN, m.SNBoard));

            // The second batch shows the other branches: CarMode sets ModeCar false, 4s reads as 4
            // and 2500ms as 2.5, WorkMod=car is 2 and StraightBar is 0. A lone SN2 line changes
            // only SNBoard and leaves SN as R60G-1. WIFI_NAME: writes into Constants rather than
            // the model.
            decode(m, "CarMode1.0m", "NotDistinguished", "ProtectTime=4s UpRiseTime=2500ms", "WorkMod=car",
                    "BarLeft:0.2m", "StraightBar", "SN2:B-2", "WIFI_NAME:Gate-7");
            assertEquals(Arrays.<Object>asList(false, 1f, 4f, 2.5f, 2, "Left", 0.2f, 0, "R60G-1", "B-2", "Gate-7"),
                    Arrays.<Object>asList(m.ModeCar, m.Distance_X_M, m.ProtectTime_S, m.UpRiseTime_S, m.WorkMode,
                            m.BarPosition, m.BarPositionRange, m.BarType, m.SN, m.SNBoard, Constants.WIFI_NAME));

            // BrakeShift: the sign gives the side, zero keeps it.
            decode(m, "BrakeShift = -0.3");
            // -0.3 gives Right with 0.3, and +0.4 gives Left with 0.4. A later 0 keeps the
            // previous Left and sets the range to 0.
            assertEquals(Arrays.<Object>asList("Right", 0.3f), Arrays.<Object>asList(m.BarPosition, m.BarPositionRange));
            decode(m, "BrakeShift = 0.4");
            assertEquals(Arrays.<Object>asList("Left", 0.4f), Arrays.<Object>asList(m.BarPosition, m.BarPositionRange));
            decode(m, "BrakeShift = 0");
            assertEquals(Arrays.<Object>asList("Left", 0f), Arrays.<Object>asList(m.BarPosition, m.BarPositionRange));
        } finally {
            // Restored because later tests read these shared values, and the batches above
            // overwrote all three.
            Constants.WIFI_NAME = wifi;
            m.SN = sn;
            m.SNBoard = board;
        }
    }

    @Test
    public void buildersWriteEachCommandForm() {
        Codec codec = new Codec();
        // Worked numbers: A8 sends tenths of a metre as decimal digits, so 0.5 gives 05 and 5
        // gives 50. A7 with a side gives 01 05 for Left 0.5 and 00 12 for Right 1.2. B1 gives 01
        // 50 for Right 0.5 and 00 70 for Left 0.7. The time builders send tenths in hex, so 6 s
        // gives 3c and 2.5 s gives 19.
        assertEquals(Arrays.asList("a5 01", "ad 00", "a7 06", "a7 02", "a7 01 05", "a7 00 12", "a8 05", "a8 50",
                "b1 01 50", "b1 00 70", "b8 01", "b8 00", "bf 01", "study", "ab 02", "ba 02", "bb 01",
                "ac 3c", "", "af 05", "af 19"), Arrays.asList(
                Codec.creatSetA5Cmd(3), Codec.creatSetADCmd(false),
                Codec.creatSetA7Cmd(0.6f, true), Codec.creatSetA7Cmd(0.6f, false),
                Codec.creatSetA7Cmd(0.5f, "L"), Codec.creatSetA7Cmd(1.2f, "R"),
                Codec.creatSetA8Cmd(0.5f), Codec.creatSetA8Cmd(5f),
                Codec.creatSetB1Cmd("Right", 0.5), Codec.creatSetB1Cmd("Left", 0.7f),
                Codec.creatSetB8Cmd("Left"), Codec.creatSetB8Cmd("Right"),
                Codec.creatSetBFCmd(0), Codec.creatSetBFCmd(1), Codec.creatSetABCmd((byte) 'C'),
                Codec.creatSetBACmd(2), Codec.creatSetBBCmd(1),
                codec.creatSetTimeCmd("ac ", 6), codec.creatSetTimeCmd("ac ", 7),
                codec.creatSetFloatTimeCmd("af ", 0.5f), codec.creatSetFloatTimeCmd("af ", 2.5f)));
    }

    private static void decode(DataModel m, String... lines) {
        // Every line, the last one included, ends in CRLF. A new Codec per call means only the
        // shared DataModel carries state from one batch to the next.
        new Codec().doConfigDecode(m, (String.join("\r\n", lines) + "\r\n").getBytes());
    }
}
