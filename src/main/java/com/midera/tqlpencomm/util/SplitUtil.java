/*
 * Decodes 10-byte pen packets into a fixed 21-byte record, then into a text line and a list of
 * floats. getText is the entry point. It runs split, which updates shared state: the base position
 * from 0xfe packets, relative offsets from 0xfc packets, pen-up tracking and a three-point
 * history. split rewrites g_CompressData only when the packet yields a point, and getText then
 * reads that buffer back. The base position and page IDs persist between calls, so packets must
 * arrive in order, with a 0xfe position packet before the 0xfc offsets that depend on it.
 */
package com.midera.tqlpencomm.util;

import java.util.ArrayList;

public class SplitUtil {
    private final String TAG = "splitUtil";

    /**
     * gAbsX and gAbsY hold the whole-unit base position set by 0xfe/0x01 packets. XM and YM are
     * the current point (base plus relative offset), and fx and fy are 7-bit fractional parts, 0
     * to 127.
     */
    private int gAbsX, gAbsY, gAbsfx, gAbsfy, gAbsXM, gAbsYM, gAbsXT, gAbsYT;
    /**
     * Page addressing decoded from 0xfe/0x01 packets of type 0xa0: each ID arrives as x and y bit
     * fields that are recombined, e.g. gOID = gyOID * 16 + gxOID.
     */
    private int gSID, gxSID, gySID, gBID, gxBID, gyBID, gPID, gxPID, gyPID, gOID,
            gxOID, gyOID;
    /**
     * The last three points as unit plus fraction/100: 1 and 2 are the previous and current stroke
     * points, and 3 is the pen-up point checked against them.
     */
    private float gx1, gy1, gx2, gy2, gx3, gy3;
    /**
     * Last point with nonzero pressure, restored when a pen-up point is rejected as an outlier.
     */
    private int gPreCX, gPreCY, gPreCfx, gPreCfy;
    /**
     * Set once a pen up has been emitted for the stroke, so later zero-pressure packets are
     * dropped; a pen-down packet clears it.
     */
    private boolean gbPenUpGot = false;
    /**
     * Counts zero-pressure 0x70 packets before a pen up is emitted; a pen up from a 0x60 packet
     * sets it straight to 3.
     */
    private int gPenUpPtNo = 0;
    /**
     * Output record reused by every split call. Only bytes 0 to 20 are written, and when a packet
     * is not sent the previous record is returned unchanged.
     */
    byte[] g_CompressData = new byte[62];
    /**
     * Filled by getText with nine values in the order counter, x, y, pressure, SID, OID, BID, PID,
     * tip; getData hands out this same instance.
     */
    private ArrayList<Float> list = new ArrayList<>();
    private Boolean bIsDownFirstPackge = false;
    private Boolean bIsOID3 = bIsDownFirstPackge;
    /**
     * Holds whether the last split produced a point; getText returns an empty string when it is
     * false.
     */
    boolean bIsUp=false;

    /**
     * Reads bytes 0 to 9, so input shorter than 10 bytes throws ArrayIndexOutOfBoundsException.
     * Byte 0 selects 0xfc point packets or 0xfe header packets; any other type sends nothing and
     * returns the buffer unchanged.
     */
    private byte[] split(byte[] bytes) {
        int pointtype = (bytes[0] & 0xff);
        String sHander = "";
        boolean bSend = false;
        int pentipx = 0;
        short pressure = 0;
        byte pointflag = 0;
        byte pointtime = 0;

        if (pointtype == 0xfc) {
            pointflag = (byte) (bytes[1] & 0xff);
            byte TypeOID = bytes[2];
            // Relative point with an 8-bit offset: the two low bits of TypeOID, then the top six
            // of byte 3. For example, TypeOID 0x65 and byte 3 0x28 give +(1 << 6) + 10 = 74 from
            // gAbsX.
            if ((TypeOID & 0xF0) == 0x60) {
                // X offset relative to the last absolute position, bit 2 gives the sign
                if ((TypeOID & 0x04) == 0x04) {
                    gAbsXM = gAbsX + ((TypeOID & 0x03) << 6) + ((bytes[3] & 0xfc) >> 2);
                } else {
                    gAbsXM = gAbsX - (((TypeOID & 0x03) << 6) + ((bytes[3] & 0xfc) >> 2));
                }
                gAbsfx = ((bytes[3] & 0x03) << 5) + ((bytes[4] & 0xf8) >> 3);
                if ((bytes[4] & 0x04) == 0x04) {
                    gAbsYM = gAbsY + ((bytes[4] & 0x03) << 6) + ((bytes[5] & 0xfc) >> 2);
                } else {
                    gAbsYM = gAbsY - (((bytes[4] & 0x03) << 6) + ((bytes[5] & 0xfc) >> 2));
                }
                gAbsfy = ((bytes[5] & 0x03) << 5) + ((bytes[6] & 0xf8) >> 3);
                // Tip is 9 bits and pressure 10 bits, so pressure is never negative and ranges 0
                // to 1023.
                pentipx = ((bytes[6] & 0x07) << 6) + ((bytes[7] & 0xfc) >> 2);
                pressure = (short) (((bytes[7] & 0x03) << 8) + (bytes[8] & 0xff));
                pointtime = bytes[9];

                // Only the first zero-pressure point after a pen down is reported as Pen Up; it
                // also sets gPenUpPtNo to 3, so the 0x70 counter counts as done.
                if (pressure == 0) {
                    if (gbPenUpGot) {
                        sHander = "";
                        bSend = false;
                    } else {
                        gbPenUpGot = true;
                        gPenUpPtNo = 3;
                        sHander = "Pen Up";
                        bSend = true;
                    }
                } else {
                    // 保存当前点
                    gPreCX = gAbsXM;
                    gPreCY = gAbsYM;
                    gPreCfx = gAbsfx;
                    gPreCfy = gAbsfy;
                    // This saved point becomes the fallback if a later pen-up point fails the
                    // angle or distance check.
                    sHander = "Pen Move";
                    bSend = true;
                }
            } else if ((TypeOID & 0xF0) == 0x70) {
                pointtime = bytes[9];
                pentipx = ((bytes[6] & 0x07) << 6) + ((bytes[7] & 0xfc) >> 2);
                pressure = (short) (((bytes[7] & 0x03) << 8) + (bytes[8] & 0xff));

                if (pressure > 0) {
                    bSend = false;
                } else if (pressure == 0) {
                    sHander = "Pen Up 000";
                    if (gbPenUpGot) {
                        bSend = false;
                    } else if (gPenUpPtNo < 2) {
                        gPenUpPtNo++;
                        bSend = false;
                    } else {
                        gbPenUpGot = true;
                        bSend = true;
                    }
                } else {
                    bSend = true;
                }
            } else if ((TypeOID & 0xF0) == 0xa0) {
                if ((TypeOID & 0x04) == 0x04) {
                    gAbsXM = gAbsX + ((TypeOID & 0x03) << 6) + ((bytes[3] & 0xfc) >> 2);
                } else {
                    gAbsXM = gAbsX - (((TypeOID & 0x03) << 6) + ((bytes[3] & 0xfc) >> 2));
                }
                gAbsfx = ((bytes[3] & 0x03) << 5) + ((bytes[4] & 0xf8) >> 3);
                if ((bytes[4] & 0x04) == 0x04) {
                    gAbsYM = gAbsY + ((bytes[4] & 0x03) << 6) + ((bytes[5] & 0xfc) >> 2);
                } else {
                    gAbsYM = gAbsY - (((bytes[4] & 0x03) << 6) + ((bytes[5] & 0xfc) >> 2));
                }
                gAbsfy = ((bytes[5] & 0x03) << 5) + ((bytes[6] & 0xf8) >> 3);
                pentipx = ((bytes[6] & 0x07) << 6) + ((bytes[7] & 0xfc) >> 2);
                pressure = (short) (((bytes[7] & 0x03) << 8) + (bytes[8] & 0xff));
                pointtime = bytes[9];

                if (pressure == 0) {
                    BLELogUtil.e(TAG, "=============pen_up1===========" + gbPenUpGot + ", "
                            + gPenUpPtNo);
                    sHander = "Pen Up";
                } else {
                    // 保存当前点
                    gPreCX = gAbsXM;
                    gPreCY = gAbsYM;
                    gPreCfx = gAbsfx;
                    gPreCfy = gAbsfy;
                    sHander = "Pen Move";
                }
                bSend = true;
            } else if ((TypeOID & 0xF0) == 0xb0) {
                pointtime = bytes[9];
                pentipx = ((bytes[6] & 0x07) << 6) + ((bytes[7] & 0xfc) >> 2);
                pressure = (short) (((bytes[7] & 0x03) << 8) + (bytes[8] & 0xff));

                if (pressure > 0) {
                    bSend = false;
                } else {
                    bSend = true;
                    if (pressure == 0) {
                        BLELogUtil.e(TAG, "=============pen_up2=====" + gbPenUpGot + ", "
                                + gPenUpPtNo);
                        sHander = "Pen Up 000";
                        if (gbPenUpGot) {
                            bSend = false;
                        }
                    }
                }
            } else {
                // Any other subtype is still sent with an empty handler, so the record is repacked
                // from the current state.
                sHander = "";
                bSend = true;
            }
        } else if (pointtype == 0xfe) {
            switch (bytes[1] & 0x0f) {
                case 0x01:
                    // ID = SID + BID + OID + PID
                    byte TypeOID = bytes[2];
                    // Base position packet with 14-bit X and Y. The Y fraction gets only its top 2
                    // bits here, and the following 0x02 pen-down packet adds the low 5. Not sent;
                    // it only sets the base for later relative offsets.
                    if ((TypeOID & 0xF0) == 0x60) {
                        gAbsX = ((bytes[4] & 0x3f) << 8) + (bytes[5] & 0xff);
                        gAbsfx = ((bytes[6] & 0xfe) >> 1);
                        gAbsY = ((bytes[8] & 0xff) << 6) + ((bytes[9] & 0xfc) >> 2);
                        gAbsfy = ((bytes[9] & 0x03) << 5);

                        gAbsXM = gAbsX;
                        gAbsYM = gAbsY;
                        bSend = false;
                    } else if ((TypeOID & 0XF0) != 0xa0) {
                        bSend = true;
                    } else {
                        // gAbsXT and gAbsYT gather IDs and coordinates into 23-bit values; the
                        // fields below split out the same bits.
                        gAbsXT = ((bytes[3] & 0x7f) << 16) + ((bytes[4] & 0xff) << 8) + (bytes[5] & 0xff);
                        gAbsYT = ((bytes[6] & 0x1) << 22) + ((bytes[7] & 0xff) << 14) + ((bytes[8] & 0xff) << 6) + ((bytes[9] & 0xfc) >> 2);

                        gxSID = ((bytes[3] & 0x40) >> 6);
                        gySID = (bytes[6] & 0x01);
                        gxOID = ((bytes[3] & 0x3c) >> 2);
                        gyOID = ((bytes[7] & 0xf0) >> 4);
                        gOID = gyOID * 16 + gxOID;

                        // SID takes one bit from each axis, 0 to 3, and selects the bit layout.
                        // SIDs 0 to 2 give 5-bit BID halves (BID up to 1023) and 9-bit
                        // coordinates. SID 3 gives 2-bit BID halves (up to 15) and 12-bit
                        // coordinates.
                        gSID = gySID * 2 + gxSID;
                        if (0 == gSID || 1 == gSID || 2 == gSID) {
                            gxBID = ((bytes[3] & 0x3) << 3) + ((bytes[4] & 0xe0) >> 5);
                            gyBID = ((bytes[7] & 0xf) << 1) + ((bytes[8] & 0x80) >> 7);
                            gxPID = ((bytes[4] & 0x1e) >> 1);
                            gyPID = ((bytes[8] & 0x78) >> 3);
                            gBID = gyBID * 32 + gxBID;
                            gPID = gyPID * 16 + gxPID;

                            gAbsX = ((bytes[4] & 0x1) << 8) + (bytes[5] & 0xff);
                            gAbsY = ((bytes[8] & 0x7) << 6) + ((bytes[9] & 0xfc) >> 2);
                        } else if (3 == gSID) {
                            gxBID = (bytes[3] & 0x3);
                            gyBID = ((bytes[7] & 0xc) >> 2);
                            gxPID = ((bytes[4] & 0xf0) >> 4);
                            gyPID = ((bytes[7] & 0x3) << 2) + ((bytes[8] & 0xc0) >> 6);
                            gBID = gyBID * 4 + gxBID;
                            gPID = gyPID * 16 + gxPID;

                            gAbsX = ((bytes[4] & 0xf) << 8) + (bytes[5] & 0xff);
                            gAbsY = ((bytes[8] & 0x3f) << 6) + ((bytes[9] & 0xfc) >> 2);
                        }
                        gAbsfx = ((bytes[6] & 0xfe) >> 1);
                        gAbsfy = ((bytes[9] & 0x03) << 5);

                        gAbsXM = gAbsX;
                        gAbsYM = gAbsY;
                        bSend = false;
                    }
                    break;
                case 0x02:
                    // Completes the Y fraction from the preceding 0x01 packet. Without that
                    // packet, the bits are added onto an older fraction.
                    gAbsfy = gAbsfy + ((bytes[2] & 0xf8) >> 3);
                    pentipx = ((bytes[2] & 0x07) << 6) + ((bytes[3] & 0xfc) >> 2);
                    pressure = (short) (((bytes[3] & 0x03) << 8) + (bytes[4] & 0xff));
                    pointtime = bytes[5];
                    // Bytes 6 to 9 are logged as a little-endian 32-bit value and not stored.
                    BLELogUtil.e(TAG, "timelong is " + ((bytes[6] & 0xff)
                            | ((bytes[7] << 8) & 0xff00)
                            | ((bytes[8] << 16) & 0xff0000)
                            | ((bytes[9] << 24) & 0xff000000)));

                    // Resets pen-up tracking so the stroke's first zero-pressure point is reported
                    // again.
                    gbPenUpGot = false;
                    gPenUpPtNo = 0;
                    sHander = "Pen Down";
                    bSend = true;
                    break;
                default:
                    bSend = false;
                    break;
            }
        }

        bIsUp = bSend;
        if (bSend) {
            // sHander is only ever assigned string literals, and identical literals are one
            // interned object, so == selects the branch.
            if ("Pen Up" == sHander) {
                gx3 = gAbsXM + (float) gAbsfx / 100;
                gy3 = gAbsYM + (float) gAbsfy / 100;

                // 检查Pen_Down 与 Pen_Up及Pen_Move的角度是否大于30度
                if (AngleDifferent(PointsAngle(gx1, gy1, gx2, gy2),
                        PointsAngle(gx1, gy1, gx3, gy3)) > 30) {
                    // The rejected pen-up point is replaced by the last nonzero-pressure point.
                    // For example, p1 (0,0), p2 (1,0) and p3 (0,1) give angles 0 and 90, a
                    // difference of 90, which is over 30.
                    gAbsXM = gPreCX;
                    gAbsYM = gPreCY;
                    gAbsfx = gPreCfx;
                    gAbsfy = gPreCfy;
                } else {
                    // Otherwise the pen-up step is compared to the previous step. For example, p1
                    // (0,0), p2 (1,0) and p3 (5,0) give ld1 = 1 and ld2 = 4; the ratio 4 exceeds
                    // 3, so the point is replaced. If p1 equals p2, the division gives infinity
                    // (replace) or NaN (keep), with no exception.
                    double ld1 = Math.sqrt((gx2 - gx1) * (gx2 - gx1) + (gy2 - gy1)
                            * (gy2 - gy1));
                    double ld2 = Math.sqrt((gx3 - gx2) * (gx3 - gx2) + (gy3 - gy2)
                            * (gy3 - gy2));
                    if ((ld2 / ld1) > 3) {
                        gAbsXM = gPreCX;
                        gAbsYM = gPreCY;
                        gAbsfx = gPreCfx;
                        gAbsfy = gPreCfy;
                    }
                }
            } else if ("Pen Down" == sHander) {
                // A pen down starts the history with both points equal.
                gx2 = gAbsXM + (float) gAbsfx / 100;
                gy2 = gAbsYM + (float) gAbsfy / 100;
                gx1 = gx2;
                gy1 = gy2;
            } else if ("Pen Move" == sHander) {
                // A pen move shifts the current point into slot 1.
                gx1 = gx2;
                gy1 = gy2;
                gx2 = gAbsXM + (float) gAbsfx / 100;
                gy2 = gAbsYM + (float) gAbsfy / 100;
            }

            BLELogUtil.i(TAG, "---split---" + pointtime);

            // ID packs SID above a 10-bit BID. For example, SID 1 and BID 37 give 1061, stored as
            // 4 in [1] and 37 in [3]; BID below 1024 lets getText split it back.
            int ID = gSID * 1024 + gBID;
            g_CompressData[0] = pointtime;
            g_CompressData[1] = (byte) (ID / 256);
            g_CompressData[2] = (byte) gOID;
            g_CompressData[3] = (byte) (ID % 256);
            g_CompressData[4] = (byte) gPID;
            BLELogUtil.i(TAG, "pageID is " + gPID);
            // Multi-byte values are stored little-endian, low byte first.
            g_CompressData[5] = (byte) (gAbsXM % 256);
            g_CompressData[6] = (byte) (gAbsXM / 256);
            g_CompressData[7] = (byte) (gAbsfx);
            g_CompressData[8] = (byte) (gAbsYM % 256);
            g_CompressData[9] = (byte) (gAbsYM / 256);
            g_CompressData[10] = (byte) (gAbsfy);
            g_CompressData[11] = (byte) (pressure % 256);
            g_CompressData[12] = (byte) (pressure / 256);
            g_CompressData[13] = pointflag;

            // Bytes 14 to 18 are zeroed; bytes 21 onward are never written.
            g_CompressData[14] = 0;
            g_CompressData[15] = 0;
            g_CompressData[16] = 0;
            g_CompressData[17] = 0;

            g_CompressData[18] = 0;
            g_CompressData[19] = (byte) (pentipx % 256);
            g_CompressData[20] = (byte) (pentipx / 256);

            BLELogUtil.i("testUp","----data replace----");
        }

        return g_CompressData;
    }

    /**
     * Runs split, then decodes the record it returns. Returns the text only when split sent a
     * point; otherwise it returns "", though the list has already been refilled from the previous
     * record.
     */
    public String getText(byte[] value) {
        byte[] tempByteSplit = split(value);
        if (bIsDownFirstPackge) {
            return "1";
        }
        BLELogUtil.i("test","------"+(tempByteSplit[0] & 0xff));
        // Byte 0 holds pointtime, which the text calls Counter.
        int pointtime = (tempByteSplit[0] & 0xff);
        int ID = ((tempByteSplit[1] & 0xff)) * 256
                + (tempByteSplit[3] & 0xff);
        int SID = ID / 1024;
        byte oid = tempByteSplit[2];
        int BID = ID % 1024;
        int PID = (tempByteSplit[4] & 0xff);
        int Pen_x = (tempByteSplit[5] & 0xff)
                + ((tempByteSplit[6] & 0xff)) * 256;
        // Rescales the 0 to 127 fraction to hundredths: 64 * 100 / 128 = 50 adds 0.50. Integer
        // division truncates, so 127 maps to 99.
        int Pen_dx = ((tempByteSplit[7] & 0xff) * 100 / 0x80);
        int Pen_y = (tempByteSplit[8] & 0xff)
                + ((tempByteSplit[9] & 0xff)) * 256;
        int Pen_dy = ((tempByteSplit[10] & 0xff) * 100 / 0x80);
        int Pressure = ((tempByteSplit[11] & 0xff))
                + ((tempByteSplit[12] & 0xff) << 8);

        int toltip_x = (tempByteSplit[19] & 0xff)
                + (tempByteSplit[20] & 0xff) * 256;
        float finalx = Pen_x + (float) Pen_dx / 100;
        float finaly = Pen_y + (float) Pen_dy / 100;
        CheckXYLocation(finalx, finaly);
        BLELogUtil.i(TAG,"ACTION_OFFLINE_AVAILABLE---2---"+Pen_x+", "+Pen_dx+", "+Pen_y+", "+Pen_dy+", "+BID+", "+PID);

        // When set, folds coordinates into one 221 by 217 cell and rounds to two decimals; for
        // example, x = 500.256 becomes 58.256, then 58.26.
        if (bIsOID3) {
            finalx %= 221;
            finaly %= 217;

            finalx = (float) (Math.round(finalx * 100)) / 100;
            finaly = (float) (Math.round(finaly * 100)) / 100;
        }
        BLELogUtil.i("test","origin data->"+pointtime+", "+Pen_x+", "+Pen_y+", "+Pressure);
        String text = "";
        // The list is cleared and refilled in place, so a list obtained from getData changes on
        // the next call.
        list.clear();
        list.add((float) pointtime);
        list.add(finalx);
        list.add(finaly);
        list.add((float)Pressure);
        list.add((float) SID);
        list.add((float) (oid & 0xff));
        list.add((float) BID);
        list.add((float) PID);
        list.add((float) toltip_x);
        text += " Counter=" + pointtime + ", X=" + finalx + ", Y=" + finaly
                + ", Force=" + Pressure+ ", Angle=" + toltip_x;

        BLELogUtil.i("testUp","----showText----"+text);
        if (!bIsUp) {
            BLELogUtil.i("testUp","----return----");
            return "";
        }

        return text;
    }


    /**
     * Returns the internal list itself, holding the values from the latest getText call.
     */
    public ArrayList<Float> getData() {
        return list;
    }

    public void splitUtil() {

    }

    /**
     * Folds the absolute difference into 0 to 180: 170 and -170 differ by 340, giving 20.
     */
    private int AngleDifferent(int angle1, int angle2) {
        int nResult = Math.abs(angle1 - angle2);
        if (nResult > 180)
            nResult = 360 - nResult;
        return nResult;
    }

    /**
     * Direction from the first point to the second in degrees, -180 to 180, truncated toward zero
     * by the int cast.
     */
    private int PointsAngle(float fx1, float fy1, float fx2, float fy2) {
        return (int) (Math.atan2(fy2 - fy1, fx2 - fx1) / Math.PI * 180);
    }

    /**
     * Cell index on a grid of 221 by 217 cells, 74 per row: (500, 300) gives column 2, row 1,
     * index 76.
     */
    private int CheckXYLocation(float fx, float fy) {
        int nCol = 0;
        int nRow = 0;
        nCol = (int) (fx / 221);
        nRow = (int) (fy / 217);
        return nRow * 74 + nCol;
    }

}
