/*
 * Carries an array of BackPointBean entries, an array of boxed Double values and a finished flag.
 * Both arrays are stored by reference, and elements of the Double array may be null.
 */
package com.bratero.radar60g.events;

import com.bratero.radar60g.data.BackPointBean;

public class NoiseReceivedEventVer1 {


    private boolean finished;
    private BackPointBean[] BackPointNoise;
    private Double[] doorNoise;

    public NoiseReceivedEventVer1(BackPointBean[] back_point, Double[] door, boolean finished){
        this.finished = finished;
        this.BackPointNoise = back_point;
        this.doorNoise = door;

    }

    public BackPointBean[] getBackPointNoise() {
        return BackPointNoise;
    }

    public Double[] getDoorNoise() {
        return doorNoise;
    }

    public boolean isFinished() {
        return finished;
    }
}
