/*
 * Holds pen-wide settings as mutable static fields and maps numeric pen type codes to geometry,
 * pressure scaling and model names. setPenDisTanceAndAngle writes mPenType, PENLEN_DISTANCE and
 * ANGLEOFFSET, which every reader shares with no locking. outputForce and getPenTypeString are
 * pure lookups on the type code passed in.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.Constants;

public class PenUtils {

    /**
     * These start at 180 and 3.8 with mPenType 16. Those are the default-branch values, not the
     * 2.55 that case 16 sets, and they stay until setPenDisTanceAndAngle runs.
     */
    public static int ANGLEOFFSET = 180;
    public static double PENLEN_DISTANCE = 3.8;
    public static int mPenType = 16;
    /**
     * Read from Constants once, when the class is initialised; only later assignments to these
     * fields change them.
     */
    public static double XDIST_PERUNIT = Constants.getXdistPerunit();
    public static double YDIST_PERUNIT = Constants.getYdistPerunit();
    //笔的压力敏感度
    public static int mPenSensitivity = 2;
    //是否是0X30获取笔信息(130简化协议)
    public static boolean is130GetPenAllStatus=false;
    //离线码点类型
    public static int penDotType = -1;
    //笔压和笔头距离
    public static double PENLEN_DISTANCEX=0;
    public static double PENLEN_DISTANCEY=0;
    //是否切换坐标系为正常的坐标系,默认true
    public static boolean is8ClockAlgorithm = true;
    //是否正式启动切换八阶段算法
    public static boolean is5ClockAlgorithm = true;
    //是否对固件进行升级
    public static boolean isMcuUpgrade = false;
    public static boolean isNewMcuUpgrade = false;

    public static boolean isReqOfflineData = false;


    /**
     * Types 0 and 3 get an angle offset of 17 and every other type gets 180; type 3 alone has a
     * negative distance. Unlisted codes such as 6 fall to the default of 3.8, the same values as
     * types 1 and 23, so no type code is rejected.
     */
    public static void setPenDisTanceAndAngle(int penType) {
        mPenType = penType;
        //笔的角度配置
        switch (penType) {
            case 0:
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 17;
                break;
            case 4:
                PENLEN_DISTANCE = 2.56;
                ANGLEOFFSET = 180;
                break;
            case 1:
                PENLEN_DISTANCE = 3.8;
                ANGLEOFFSET = 180;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                PENLEN_DISTANCE = 2.85;
                ANGLEOFFSET = 180;
                break;
            case 22:
            case 24:
                PENLEN_DISTANCE = 3.3641;
                ANGLEOFFSET = 180;
                break;
            case 3:
                PENLEN_DISTANCE = -3.3;
                ANGLEOFFSET = 17;
                break;
            case 16:
                PENLEN_DISTANCE = 2.55;
                ANGLEOFFSET = 180;
                break;
            case 2:
                PENLEN_DISTANCE = 2.9431;
                ANGLEOFFSET = 180;
                break;
            case 23:
                PENLEN_DISTANCE = 3.8;
                ANGLEOFFSET = 180;
                break;
            default:
                PENLEN_DISTANCE = 3.8;
                ANGLEOFFSET = 180;
                break;
        }
    }

    /**
     * 输出压力算法
     */
    public static int outputForce(int penType, int force) {
        // Zero is returned first so the divide-and-clamp cases below cannot turn no pressure into
        // a pressure of 1.
        if (force == 0)
            return force;
        switch (penType) {
            case 0: //TQL101
                // Type 0 scales by 4 up to 255, giving at most 1020; 256 and above jump to 1023.
                // For example, 200 becomes 800.
                if (force <= 255) {
                    force *= 4;
                } else {
                    force = 1023;
                }
                break;
            case 1: //TQL111
                // Type 1 doubles up to 511 (511 gives 1022) and clamps anything higher to 1023.
                if (force <= 511) {
                    force *= 2;
                } else {
                    force = 1023;
                }
                break;
            case 2: //TQL112
                // Types 2, 5, 7 and any other code return the input unchanged.
                break;
            case 3:     //TQL-101A
                // Halving uses integer division with a floor of 1: 9 gives 4, and 1 gives 1
                // instead of 0. Type 4 below does the same with a quarter, so 3 gives 1.
                force = force / 2 > 0 ? force / 2 : 1;
                break;
            case 4:     //TQL-Q01
                force = force / 4 > 0 ? force / 4 : 1;
                break;
            case 5: //PE14-M01
                break;
            case 7: //PT14-WF101
                break;
            default:
                break;
        }
        return force;
    }

    public static String getPenTypeString(int type) {
        // Codes with no case, including 12 to 15 and 17 to 21, return "Unknown", so the result is
        // never empty.
        String name = "";
        switch (type) {
            case 0:
                name = "TQL-101";
                break;
            case 1:
                name = "TQL-111";
                break;
            case 2:
                name = "TQL-112";
                break;
            case 3:
                name = "TQL-101A";
                break;
            case 4:
                name = "TQL-Q01";
                break;
            case 5:
                name = "PE14-M01";
                break;
            case 6:
                name = "WB-101";
                break;
            case 7:
                name = "PT14-WF101";
                break;
            case 16:
                name = "YX-201";
                break;
            case 8:
                name = "130-T41A";
                break;
            case 9:
                name = "130-T31A";
                break;
            case 10:
                name = "130-T41";
                break;
            case 11:
                name = "130-T31";
                break;
            case 22:
                name = "V8";
                break;
            case 23:
                name = "D1-301";
                break;
            case 24:
                name = "V8L";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }
}
