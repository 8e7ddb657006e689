/*
 * Holds one background point (range, angle and elevation) as boxed Doubles. Codec builds these one
 * by one during a version-1 noise capture. The no-argument constructor sets all three values to
 * zero rather than leaving them null.
 */
package com.bratero.radar60g.data;

public class BackPointBean {


    private Double Range;
    private Double Angle;
    private Double Elevation;

    public BackPointBean() {
        Range = Angle = Elevation = 0d;
    }

    public BackPointBean(Double range, Double angle, Double elevation) {

        Range = range;
        Angle = angle;
        Elevation = elevation;
    }

    public void setRange(Double range) {
        Range = range;
    }

    public Double getRange() {
        return Range;
    }
    public void setAngle(Double angle) {
        Angle = angle;
    }
    public Double getAngle() {
        return Angle;
    }
    public void setElevation(Double elevation) {
        Elevation = elevation;
    }

    public Double getElevation() {
        return Elevation;
    }
}
