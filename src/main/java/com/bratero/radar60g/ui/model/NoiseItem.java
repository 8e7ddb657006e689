/*
 * Carries eight values as display strings, all defaulting to "0.0". Three constructors convert
 * from nothing, ints or Doubles, and eight getters return the stored text unchanged.
 */
package com.bratero.radar60g.ui.model;

public class NoiseItem {
    private String v1;
    private String v2;
    private String v3;
    private String v4;
    private String v5;
    private String v6;
    private String v7;
    private String v8;

    /**
     * Every column starts as the text "0.0" rather than null, so callers can always display a
     * value.
     */
    public NoiseItem() {
        v1 = "0.0";
        v2 = "0.0";
        v3 = "0.0";
        v4 = "0.0";
        v5 = "0.0";
        v6 = "0.0";
        v7 = "0.0";
        v8 = "0.0";
    }

    /**
     * Reads exactly the first eight ints; fewer throws ArrayIndexOutOfBoundsException and extras
     * are ignored. Ints print without a decimal part, so 5 becomes "5" where the Double
     * constructor gives "5.0".
     */
    public NoiseItem(int...values) {
        v1 = String.valueOf(values[0]);
        v2 = String.valueOf(values[1]);
        v3 = String.valueOf(values[2]);
        v4 = String.valueOf(values[3]);
        v5 = String.valueOf(values[4]);
        v6 = String.valueOf(values[5]);
        v7 = String.valueOf(values[6]);
        v8 = String.valueOf(values[7]);
    }

    /**
     * A null entry becomes "0.0" instead of throwing, but fewer than eight entries still throws,
     * and a null array fails on its first index.
     */
    public NoiseItem(Double...values) {
        v1 = String.valueOf(values[0] == null ? 0.0 : values[0].doubleValue());
        v2 = String.valueOf(values[1] == null ? 0.0 : values[1].doubleValue());
        v3 = String.valueOf(values[2] == null ? 0.0 : values[2].doubleValue());
        v4 = String.valueOf(values[3] == null ? 0.0 : values[3].doubleValue());
        v5 = String.valueOf(values[4] == null ? 0.0 : values[4].doubleValue());
        v6 = String.valueOf(values[5] == null ? 0.0 : values[5].doubleValue());
        v7 = String.valueOf(values[6] == null ? 0.0 : values[6].doubleValue());
        v8 = String.valueOf(values[7] == null ? 0.0 : values[7].doubleValue());
    }


    /**
     * The getters return the stored text, so integer and decimal formats may be mixed across
     * items.
     */
    public String getV1() {
        return v1;
    }

    public String getV2() {
        return v2;
    }

    public String getV3() {
        return v3;
    }

    public String getV4() {
        return v4;
    }

    public String getV5() {
        return v5;
    }

    public String getV6() {
        return v6;
    }

    public String getV7() {
        return v7;
    }

    public String getV8() {
        return v8;
    }
}
