/*
 * Carries three integer arrays of noise values plus a finished flag. The arrays are kept by
 * reference, so later writes by the sender stay visible to whoever receives the event.
 */
package com.bratero.radar60g.events;

public class NoiseReceivedEvent {


    private boolean finished;

    private int[] InterNoise;
    private int[] ExterNoise;
    private int[] UpDownNoise;

    public NoiseReceivedEvent(int[] inter,int[] exter,int[] up_down,boolean finished){
        this.finished = finished;
        this.InterNoise = inter;
        this.ExterNoise = exter;
        this.UpDownNoise = up_down;

    }

    public int[] getInterNoise() {
        return InterNoise;
    }

    public int[] getExterNoise() {
        return ExterNoise;
    }

    public int[] getUpDownNoise() {
        return UpDownNoise;
    }

    public boolean isFinished() {
        return finished;
    }
}
