/*
 * Keeps one shared set of radar settings and device details, starting from the defaults shown
 * here. Codec.doConfigDecode overwrites the fields from device replies. getInstance creates the
 * single instance on its first call, and the private constructor blocks other instances.
 */
package com.bratero.radar60g.data;

public class DataModel {
    private static DataModel instance = null;

    public Float Distance_X_M = 1f;
    public Float Distance_X_Left_M = 2f;
    public Float Distance_X_Right_M = 2f;
    public Float Distance_Y_M = 1f;
    public Boolean ModeCar = true;
    /**
     * Holds 2 or 3 as decoded from the WorkMod line.
     */
    public Integer WorkMode = 2;//工作模式
    /**
     * 65 is the character 'A', so creatSetABCmd sends "ab 00" for the default table.
     */
    public Byte RFTable = 65;
    public Float ProtectTime_S = 3f;
    public Float UpRiseTime_S = 3f;
    public String BarPosition = "Left";//Left,Right
    public Float BarPositionRange = 0.1f;
    public Integer BarType = 0;//0,1
    public Integer CarCnt = 0;
    public String SN = "";
    public String SNBoard = "";
    public String FirmVer = "";//获取版本号
    public String WiFiName = "";
    public String WiFiPwd = "";
    public String LaiCheFangXiang = "";
    public String XinHaoBaoHu = "";


    public static DataModel getInstance() {
        if (instance == null)
            instance = new DataModel();
        return instance;
    }

    private DataModel() {
    }


}
