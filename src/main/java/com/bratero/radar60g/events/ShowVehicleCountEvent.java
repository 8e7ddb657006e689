/*
 * Carries start and end counts and start and end date strings. All are stored as given, with no
 * check that fromNum is at most toNum or that the dates parse.
 */
package com.bratero.radar60g.events;

/**
 * 车辆累计数
 */

public class ShowVehicleCountEvent {

    private int fromNum;
    private int toNum;
    private String fromDate;
    private String toDate;

    public ShowVehicleCountEvent(int fromNum, int toNum,String fromDate,String toDate){
        this.fromNum = fromNum;
        this.toNum = toNum;
        this.fromDate = fromDate;
        this.toDate = toDate;
    }

    public int getFromNum() {
        return fromNum;
    }

    public int getToNum() {
        return toNum;
    }


    public String getFromDate() {
        return fromDate;
    }

    public String getToDate() {
        return toDate;
    }
}
