/*
 * One target's x/y position and amplitude, built by Codec.doTargetDecode from a target report.
 */
package com.bratero.radar60g.data;

public class Target {
    public double x = 0.0;
    public double y = 0.0;
    public int amp = 0;

    public Target(double x, double y, int amp) {
        this.x = x;
        this.y = y;
        this.amp = amp;
    }
}
