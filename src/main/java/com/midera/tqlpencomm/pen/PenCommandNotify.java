/*
 * Decodes the notification packets the pen sends back over Bluetooth and turns each one into state
 * updates and listener callbacks. penNotifyCommand switches on the first byte of a packet and
 * parses the payload bytes that follow. It records results in the PenStatus object and in static
 * fields of PenUtils and Constants, then calls the matching TQLPenSignal method. It also cancels
 * that request's timeout Runnable, held by the agent's timeout object, on the shared Handler. Some
 * replies chain further requests through PenCommAgent, and the fields mac, penType and
 * bIsContinueOffline carry state between packets, so several branches depend on which replies
 * arrived earlier.
 */
package com.midera.tqlpencomm.pen;

import android.os.Handler;
import android.text.TextUtils;

import com.midera.tqlpencomm.Constants;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;
import com.midera.tqlpencomm.util.SaveBTLogUtils;

import java.util.Arrays;

public class PenCommandNotify {
    private static final String TAG = "PenCommandNotify";

    /**
     * Optional upgrade listener; while it is null, the OTA and MCU upgrade replies are logged or
     * dropped without starting, ending or opening an upgrade.
     */
    private PenCommAgent.MCUPenCmdInterface mcuUpgrade;
    private TQLPenSignal penSignal;
    private PenStatus status;
    private PenCommAgent penCommAgent;
    /**
     * Used both to cancel pending timeout runnables and to post the delayed offline-finished
     * callback. removeCallbacks only affects this handler's queue, so it must be the handler on
     * which the agent posted its request timeouts.
     */
    private Handler handler;
    /**
     * Filled only by the MAC reply branch and read only by the shutdown branch, so a shutdown
     * notice that arrives before any MAC reply does not disconnect.
     */
    private String mac;

    public PenCommandNotify(PenCommAgent penCommAgent, Handler handler) {
        this.penCommAgent = penCommAgent;
        this.handler = handler;

        // All branches write into this one PenStatus object, and getStatus returns the same
        // reference, so callers see its fields change in place as replies arrive.
        status = PenStatus.GetInstance();
    }

    public PenStatus getStatus() {
        return status;
    }

    /**
     * Until a listener is set, every packet is logged and then dropped by penNotifyCommand.
     */
    public void setPenSignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * 笔端返回的命令类型判断处理
     */
    public void penNotifyCommand(byte[] bt) {
        // This read happens before the try block, so an empty array throws
        // ArrayIndexOutOfBoundsException out to the caller instead of being caught below.
        byte command = bt[0];
        BLELogUtil.i(TAG, "penNotifyCommand ======= " + BLEByteUtil.bytesToHexString(bt));

        // OID format reports are not written to the log file
        if (command != -31) {
            SaveBTLogUtils.getInstance().addLog("  pen->app  : " + BLEByteUtil.bytesToHexString(bt));
        }
        try {
            // Returning here skips every status update and every removeCallbacks call, so any
            // request timeouts still pending will run as if no reply had come.
            if (penSignal == null) {
                BLELogUtil.e(TAG, "penSignal Callback is null");
                return;
            }
            // Many branches below declare a local boolean named status that shadows the PenStatus
            // field inside that block. In all of those set-type replies, a bt[2] of 0 means
            // success and any other value means failure.
            switch (command) {

                //笔的名称信息
                case -95: {
                    // bt[1] is read unsigned as the payload length and the payload starts at index
                    // 2; for example, a length byte of 0x05 copies bt[2]..bt[6]. A packet shorter
                    // than 2 + length makes arraycopy throw, which the outer catch swallows.
                    byte[] bytName = new byte[bt[1] & 0xff];
                    System.arraycopy(bt, 2, bytName, 0, bytName.length);

                    String name = new String(bytName, "UTF-8");
                    BLELogUtil.d(TAG, "NOTIFY_NAME:" + name);
                    status.mPenName = name;
                    penSignal.onReceivePenName(name);

                    //remove handler
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenNameTimeOutRunnable);
                    break;
                }
                case -93: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_NAME_STATUS:" + status);
                    penSignal.onPenNameSetupResponse(status);
                    //remove handler
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenNameTimeOutRunnable);
                    break;
                }
                case -91: {
                    byte[] bytMac = new byte[bt[1] & 0xff];
                    System.arraycopy(bt, 2, bytMac, 0, bytMac.length);

                    // Uses the same length-prefixed layout as the name reply; the MAC string is
                    // cached in the mac field as well as in PenStatus.
                    String penMac = BLEByteUtil.MacBytesToHexString(bytMac, bytMac.length);
                    BLELogUtil.e(TAG, "NOTIFY_MAC:" + penMac);
                    mac = penMac;
                    status.mPenMac = penMac;
                    penSignal.onReceivePenMac(penMac);
                    // removeCallbacks cancels only when it is given the same Runnable instance
                    // that was posted. That is why each branch names the matching field of
                    // getTimeOut(); a branch that skips this lets the timeout fire later.
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenMacTimeOutRunnable);
                    break;
                }
                case -85: {
                    // Builds a little-endian 32-bit value from bt[2]..bt[5]; for example, bytes 10
                    // 27 00 00 give 0x2710 = 10000.
                    long penTime = bt[2] & 0xff | (bt[3] << 8) & 0xff00 | (bt[4] << 16) & 0xff0000 | (bt[5] << 24) & 0xff000000;
                    BLELogUtil.d(TAG, "NOTIFY_TIME:" + penTime);
                    status.mPenTime = penTime;
                    penSignal.onReceivePenTime(penTime);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenTimeTimeOutRunnable);
                    break;
                }
                case -83: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_TIME_STATUS:" + status);
                    penSignal.onPenTimetickSetupResponse(status);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenTimeTimeOutRunnable);
                    break;
                }
                case -87: {
                    // The battery level is bt[2] kept as a signed byte, so 0x64 is 100, while raw
                    // values above 127 would read as negative.
                    byte batteryElectricity = (byte) (bt[2] & 0xFF);
                    status.mPenBattery = batteryElectricity;
                    // Only a bt[3] of exactly 1 yields false here; every other value is reported
                    // as charging.
                    Boolean penCharging = bt[3] != 1; //充电

                    penSignal.onReceivePenBattery(batteryElectricity, penCharging);
                    BLELogUtil.d(TAG, "NOTIFY_BATTERY:" + batteryElectricity + ",PEN_CHARGING:" + penCharging);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenBatteryTimeOutRunnable);
                    break;
                }
                case -73: {
                    byte usedMemory = (byte) (bt[2] & 0xFF);
                    BLELogUtil.d(TAG, "NOTIFY_USEDMEM:" + usedMemory + "");
                    status.mPenMemory = usedMemory;
                    penSignal.onReceivePenMemory(usedMemory);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenUsedMemTimeOutRunnable);
                    break;
                }
                //自动关机时间
                case -79: {
                    byte[] autoOffTimeBytes = new byte[2];
                    System.arraycopy(bt, 2, autoOffTimeBytes, 0, 2);

                    // bytes 2 and 3 are combined low byte first, and the sum is then narrowed to a
                    // byte before it is stored and reported.
                    byte autoOffTime = (byte) (autoOffTimeBytes[0] & 0xff | autoOffTimeBytes[1] << 8 & 0xff00);
                    BLELogUtil.d(TAG, "NOTIFY_AUTOOFFTIME:" + autoOffTime);
                    status.mPenAutoOffTime = autoOffTime;
                    penSignal.onReceivePenAutoOffTime(autoOffTime);//回调自动关机时间
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenAutoOffTimeTimeOutRunnable);
                    break;
                }
                case -77: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_AUTOOFFTIME_STATUS:" + status);
                    penSignal.onPenAutoShutdownSetUpResponse(status);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenAutoOffTimeTimeOutRunnable);
                    break;
                }
                case -71: {
                    // Only a bt[2] of exactly 1 counts as enabled; 0 or any other value gives
                    // false.
                    Boolean penAutoPowerOnModel = bt[2] == 1; //自动开关机模式
                    BLELogUtil.d(TAG, "NOTIFY_AUTOONMODE:" + penAutoPowerOnModel);
                    status.mPenPowerOnMode = penAutoPowerOnModel;
                    penSignal.onReceivePenAutoPowerOnModel(penAutoPowerOnModel);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenAutoOnModeTimeOutRunnable);
                    break;
                }
                case -69: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_AUTOONMODE_STATUS:" + status);
                    penSignal.onPenAutoPowerOnSetUpResponse(status);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenAutoOnModeTimeOutRunnable);
                    break;
                }
                case -67: {
                    Boolean penBeep = bt[2] == 1; //声音
                    BLELogUtil.d(TAG, "NOTIFY_BEEP:" + penBeep);
                    status.mPenBeep = penBeep;
                    penSignal.onReceivePenBeepModel(penBeep);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenBeepTimeOutRunnable);
                    break;
                }
                case -65: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_BEEP_STATUS:" + status);
                    penSignal.onPenBeepSetUpResponse(status);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenBeepTimeOutRunnable);
                    break;
                }
                case -47: {
                    byte penSensitivity = (byte) (bt[2] & 0xFF);
                    BLELogUtil.d(TAG, "NOTIFY_SENSITIVITY:" + penSensitivity);
                    // Also written to the static PenUtils.mPenSensitivity, so the value is shared
                    // beyond this instance and its PenStatus.
                    PenUtils.mPenSensitivity = penSensitivity;
                    status.mPenSensitivity = penSensitivity;
                    penSignal.onReceivePenSensitivity(penSensitivity);//回调压力感应
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenSensitivityTimeOutRunnable);
                    break;
                }
                case -45: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_SENSITIVITY_STATUS:" + status);
                    penSignal.onPenSensitivitySetUpResponse(status);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenSensitivityTimeOutRunnable);
                    break;
                }
                case -39: {
                    // Each value is a little-endian 16-bit number (bt[2..3] and bt[4..5]); for
                    // example, bytes 2C 01 give 0x012C = 300.
                    int twentyValue = (bt[2] & 0xFF) + ((bt[3] << 8) & 0xFF00);
                    int threeHundredValue = (bt[4] & 0xFF) + ((bt[5] << 8) & 0xFF00);
                    BLELogUtil.d(TAG, "NOTIFY_PRESSURE_VALUE twenty:" + twentyValue + ",threeHundred:" + threeHundredValue);

                    status.mPenTwentyPressure = twentyValue;
                    status.mPenThirdPressure = threeHundredValue;
                    penSignal.onReceivePresssureValue(twentyValue, threeHundredValue);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenPressureTimeOutRunnable);
                    break;
                }
                //蓝牙版本号
                case -89: {
                    byte[] bytBtFirmware = new byte[bt[1] & 0xff];
                    System.arraycopy(bt, 2, bytBtFirmware, 0, bytBtFirmware.length);

                    // No charset is passed, so the platform default is used; the name branch, by
                    // contrast, decodes UTF-8 explicitly.
                    String bTFirmware = new String(bytBtFirmware);
                    BLELogUtil.d(TAG, "NOTIFY_FIRMWARE:" + bTFirmware);

                    status.mBtFirmware = bTFirmware;
                    penSignal.onReceivePenBtFirmware(bTFirmware);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenFirmwareTimeOutRunnable);
                    break;
                }
                //读取笔端 MCU 版本信息
                case -37: {
                    // bt[4] and bt[5] go in as the two version digits. The format getMcuString
                    // produces depends on PenUtils.is130GetPenAllStatus, which the pen-type reply
                    // sets, so that reply must be handled first for the V/B form.
                    String mcuFirmware = getMcuString(bt, bt[4] & 0xff, bt[5] & 0xff);
                    BLELogUtil.i(TAG + "NOTIFY_MCU: " + BLEByteUtil.bytesToHexString(bt));
                    BLELogUtil.d(TAG + "NOTIFY_MCUFIRMWARE:" + mcuFirmware);

                    status.mPenMcuVersion = mcuFirmware;

                    // In this mode the flash byte at bt[8] is reported with 128 when it equals
                    // 0x01 and 8 otherwise. The agent is then asked for the test MCU version, and
                    // the plain onReceivePenMcuVersion callback is left to the case 74 branch,
                    // which appends the tail number.
                    if (PenUtils.is130GetPenAllStatus) {
                        int mFlash = bt[8] & 0xff;
                        status.mPenFlash = mFlash;
                        penSignal.onReceivePenFlashType(mFlash, mFlash == 0x01 ? 128 : 8);

                        penCommAgent.ReadPenTestMcuVersion();
                    } else {
                        // Cleared because only the case 74 reply fills mPenBoot, and that reply is
                        // not requested on this path.
                        status.mPenBoot = "";
                        if (mcuFirmware.startsWith("V") || mcuFirmware.startsWith("B")) {
                            String str = mcuFirmware.substring(1, mcuFirmware.length());
                            status.mCurrentPenMcuVersion = str;
                        }
                        penSignal.onReceivePenMcuVersion(mcuFirmware);
                    }

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqMCUPenFirmwareTimeOutRunnable);
                    break;
                }
                // 客户编号
                case -35: {
                    // Two little-endian 16-bit numbers are joined by a space; for example, bytes
                    // 01 00 02 00 give "1 2".
                    String customer = (bt[2] & 0xff | (bt[3] << 8) & 0xff00) + " " + (bt[4] & 0xff | (bt[5] << 8) & 0xff00);
                    BLELogUtil.d(TAG, "NOTIFY_CUSTOMER_ID:" + customer);

                    status.mPenCustomer = customer;
                    penSignal.onReceivePenCustomer(customer);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqCustomerIDTimeOutRunnable);
                    break;
                }
                case -33: {
                    boolean customer = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_CUSTOMERID:" + customer);
                    penSignal.onPenWriteCustomerIDResponse(customer);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenCustomerIDTimeOutRunnable);
                    break;
                }
                case -63: {
                    // 离线数据列表
                    byte[] listByte = new byte[4];
                    System.arraycopy(bt, 2, listByte, 0, listByte.length);
                    // Reads a four-byte little-endian count and divides it by 10 with integer
                    // division. For example, 1234 stores 123 in the agent, and the listener
                    // receives 123 * 10 = 1230.
                    int listNum = (listByte[0] & 0xff | (listByte[1] << 8) & 0xff00 | (listByte[2] << 16) & 0xff0000 | (listByte[3] << 24) & 0xffffffff) / 10;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_INFO PEN_OFFLINE_LIST:" + listNum);

                    penCommAgent.setOfflineNum(listNum);
                    penSignal.onOfflineDataList(listNum * 10);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenOffLineDataListTimeOutRunnable);
                    break;
                }
                case -75: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_FACTORYRESET_STATUS:" + status);
                    penSignal.onPenFactoryResetSetUpResponse(status);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenFactoryRstTimeOutRunnable);
                    break;
                }
                case 69: {
                    BLELogUtil.d(TAG, "NOTIFY_PEN_SHUT_DOWN_STATUS:");
                    // mac stays null until a MAC reply has been handled; without it the shutdown
                    // notice only logs.
                    if (mac != null && !TextUtils.isEmpty(mac)) {
                        penCommAgent.disconnect(mac);
                    }
                    break;
                }
                case -57: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_CONFIRM_STATUS:" + status);

                    // This reply only logs its status and cancels the confirm timeout; no listener
                    // method is called.
                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenOffLineConfirmTimeOutRunnable);
                    break;
                }
                case -55: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_DELET_STATUS:" + status);

                    if (status) {
                        BLELogUtil.d(TAG, "OFFLINE DELET DATA Success");
                        // A successful delete clears the agent's stored offline count so later
                        // list figures start from zero.
                        penCommAgent.setOfflineNum(0);
                    } else {
                        BLELogUtil.d(TAG, "OFFLINE DELET DATA Failure");
                    }

                    penSignal.onPenDeleteOfflineDataResponse(status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mDeleteOfflineDataTimeOutRunnable);
                    break;
                }
                case -60: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_STOP_STATUS:" + status);

                    penSignal.onStopOfflineDownload(status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mStopPenOffLineTransferTimeOutRunnable);
                    break;
                }
                case -61: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_UPLOAD_STATUS:" + status);

                    if (status) {
                        BLELogUtil.d(TAG, "OFFLINE Start Success");
                        // On a successful start the agent's progress counter is reset before any
                        // offline data arrives.
                        penCommAgent.setProgressNum(0);
                    } else {
                        BLELogUtil.d(TAG, "OFFLINE Start Failure");
                    }

                    // bIsContinueOffline is true only after a successful pause reply with no later
                    // start or continue reply in between, so this reply is then reported as a
                    // continue response. The flag is cleared in both cases, and both the start and
                    // the continue timeouts are cancelled because this reply can answer either
                    // request.
                    if (bIsContinueOffline) {
                        penSignal.onPenContinueOfflineDataTransferResponse(status);
                    } else {
                        penSignal.onStartOfflineDownload(status);
                    }
                    bIsContinueOffline = false;

                    handler.removeCallbacks(penCommAgent.getTimeOut().mStartPenOffLineTransferTimeOutRunnable);
                    handler.removeCallbacks(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable);
                    break;
                }
                case -52: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_PAUSE_STATUS:" + status);

                    if (status) {
                        bIsContinueOffline = true;
                    }

                    penSignal.onPenPauseOfflineDataTransferResponse(status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mPauseOfflineDataTransferTimeOutRunnable);
                    break;
                }
                case -51: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_OFFLINE_CONTINUE_STATUS:" + status);

                    bIsContinueOffline = false;
                    penSignal.onPenContinueOfflineDataTransferResponse(status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mContinueOfflineDataTransferTimeOutRunnable);
                    break;
                }
                case -59: {
                    // A payload length of 1 means bt[2] is a plain status byte; any other length
                    // goes to the checksum path, which always reports success after a delay.
                    if ((bt[1] & 0xFF) == 0x01) {
                        boolean status = bt[2] == 0;
                        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_END_STATUS:" + status);
                        penSignal.onFinishedOfflineDownload(status);
                    } else {
                        offlineEndCheckSum(bt);
                    }
                    break;
                }
                // ignored without logging
                case -41: {
                    // Packets with this command are dropped without any callback or timeout
                    // cancellation.
                    break;
                }
                case -27: {
                    BLELogUtil.i(TAG, "onReceivePenAllStatus:Constants.NOTIFY_PEN_TYPE");
                    // bt[2] passes through a byte cast before widening, so raw values 0x80 and
                    // above become negative and fail the greater-than-7 test further down.
                    int tmpPenType = (byte) (bt[2] & 0xff);
                    PenUtils.setPenDisTanceAndAngle(tmpPenType);

                    // Kept in the penType field because the LED-enable and LED-config branches use
                    // it to decide whether to raise onReceivePenAllStatus.
                    penType = tmpPenType;
                    // For type 3 the agent immediately requests the offline data list, and
                    // PenUtils.penDotType is forced to 1; a later dot-type reply overwrites that
                    // value.
                    if (penType == 3) {
                        BLELogUtil.d(TAG, "PEN_T101A getPenOfflineDataList :" + penType);
                        penCommAgent.getPenOfflineDataList();

                        PenUtils.penDotType = 1;
                    }

                    String tmpType = PenUtils.getPenTypeString(tmpPenType);
                    status.mPenType = tmpType;
                    status.mPenMold = tmpPenType;
                    BLELogUtil.d(TAG, "NOTIFY_PEN_TYPE penType:" + tmpPenType + "," + tmpType);
                    penSignal.onReceivePenTypeInt(tmpPenType);
                    penSignal.onReceivePenType(tmpType);

                    // For example, type 0x10 turns on is130GetPenAllStatus and requests the MCU
                    // version. Types 0x17 and 0x18 request the MCU version but leave the flag
                    // false. Type 0x11 and types up to 7 do neither.
                    if (tmpPenType > 7 && tmpPenType != 0x17 && tmpPenType != 0x11 && tmpPenType != 0x18) {
                        PenUtils.is130GetPenAllStatus = true;
                        penCommAgent.getPenMcuFirmVersion();
                    } else {
                        //这两种笔也读取 MCU 版本号
                        if (tmpPenType == 0x17 || tmpPenType == 0x18) {
                            penCommAgent.getPenMcuFirmVersion();
                        }
                        PenUtils.is130GetPenAllStatus = false;
                    }

                    // The all-status callback comes from three places: here in that mode, from the
                    // LED-enable reply for types 1, 2, 5 and 0x10, and from the LED-config reply
                    // for type 3. A type 0x10 pen therefore receives it twice.
                    if (PenUtils.is130GetPenAllStatus) {
                        penSignal.onReceivePenAllStatus(status);
                    }

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenTypeTimeOutRunnable);
                    break;
                }
                case -25: {
                    byte penDotType = (byte) (bt[2] & 0xFF);
                    PenUtils.penDotType = penDotType;
                    status.mPenDotType = penDotType;
                    // Both flags depend only on the listed raw dot-type values.
                    // Constants.isLargeXdistPerunit is static, so the last dot-type reply sets it
                    // for all users of Constants.
                    status.isOpenDeviation = penDotType == 18 || penDotType == 19 || penDotType == 20 || penDotType == 51
                            || penDotType == 52 || penDotType == 83 || penDotType == 115;
                    Constants.isLargeXdistPerunit = penDotType == 35 || penDotType == 51 || penDotType == 115
                            || penDotType == 36 || penDotType == 52;

                    penSignal.onReceivePenDotType(penDotType);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenDotTypeTimeOutRunnable);
                    break;
                }
                case -13: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_PENPOINT_PARA :" + status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenPointParaTimeOutRunnable);
                    break;
                }
                case -23: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_PEN_DATATYPE :" + status);

                    penSignal.onPenDotTypeResponse(status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenDotTypeTimeOutRunnable);
                    break;
                }
                case -21: {
                    byte penDotType = (byte) (bt[2] & 0xFF);
                    BLELogUtil.d(TAG, "NOTIFY_READ_PEN_DATATYPE :" + penDotType);

                    status.mPenDataType = penDotType;
                    penSignal.onReceivePenDataType(penDotType);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenDataTypeTimeOutRunnable);
                    break;
                }
                case -111: {
                    // Only the status is logged; no unique code is parsed and no callback is made.
                    BLELogUtil.d(TAG, "NOTIFY_READ_MCU_UNIQUE_CODE :" + (bt[2] == 0));

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReadPenMcuUniqueCodeTimeOutRunnable);
                    break;
                }
                //获取是否亮灯
                case -19: {
                    BLELogUtil.i(TAG, "onReceivePenAllStatus:Constants.NOTIFY_PENENABLE_LED");
                    Boolean enableLed = bt[2] == 1;
                    BLELogUtil.d(TAG, "NOTIFY_PENENABLE_LED :" + enableLed);
                    status.mPenEnableLed = enableLed;
                    penSignal.onReceivePenEnableLed(enableLed);

                    // penType starts at -1, so if this reply arrives before the pen-type reply,
                    // the all-status callback is not raised.
                    if (penType == 1 || penType == 2 || penType == 0x10 || penType == 5) {
                        penSignal.onReceivePenAllStatus(status);
                    }

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenEnableLEDTimeOutRunnable);
                    break;
                }
                case -17: {
                    boolean status = bt[2] == 0;
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_PENENABLE_LED :" + status);
                    penSignal.onPenChangeLedColorResponse(status);

                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenEnableLEDTimeOutRunnable);
                    break;
                }
                case -16: {
                    // Reported straight to the listener; no timeout runnable is cancelled for this
                    // command.
                    byte handwritingColor = (byte) (bt[2] & 0xFF);
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_CHANGE_APPLED :" + handwritingColor);
                    penSignal.onReceivePenHandwritingColor(handwritingColor);
                    break;
                }
                case -11: {
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_OTA_PARA :" + (bt[2] == 0));
                    // The bluetooth upgrade starts whatever the status byte says; bt[2] is only
                    // logged.
                    if (mcuUpgrade != null) {
                        mcuUpgrade.startBtUpgrade();
                    }

                    handler.removeCallbacks(penCommAgent.getTimeOut().mSetPenOtaTimeOutRunnable);
                    break;
                }
                case 72: {
                    BLELogUtil.d(TAG, "NOTIFY_WRITE_PEN_SAVE_OFFLINE_DATA_STATUS :" + (bt[2] == 0));

                    handler.removeCallbacks(penCommAgent.getTimeOut().mWritePenSaveOfflineDataTimeOutRunnable);
                    break;
                }
                //LED指示灯
                case -43: {
                    BLELogUtil.i(TAG, "onReceivePenAllStatus:Constants.NOTIFY_LED");
                    byte penLedConfig = (byte) (bt[2] & 0xFF);
                    BLELogUtil.d(TAG, "NOTIFY_LED:" + penLedConfig);
                    status.mPenLedConfig = penLedConfig;
                    penSignal.onReceivePenLedConfig(penLedConfig);

                    // As with the LED-enable branch, this depends on the pen-type reply having set
                    // penType first.
                    if (penType == 0x03) {
                        penSignal.onReceivePenAllStatus(status);
                    }

                    handler.removeCallbacks(penCommAgent.getTimeOut().mReqPenLEDTimeOutRunnable);
                    break;
                }
                case -31: {
                    BLELogUtil.i(TAG, "penNotifyCommand:NOTIFY_READ_OIDFORMAT " + BLEByteUtil.Bytes2HexString(bt));
                    // The top bit of bt[2] picks between the two layouts below when the length
                    // byte is not 8.
                    int flag1 = (bt[2] >> 7) & 1;
                    long index = 0;

                    // For a length of 8, bytes from index 3 to the end are read as one hex number
                    // and the low 10 bits are dropped by the shift.
                    int len = bt[1];
                    if (len == 0x08) {
                        byte[] data = Arrays.copyOfRange(bt, 3, bt.length);
                        index = Long.parseLong(BLEByteUtil.bytesToHexString2(data), 16);
                        index = index >> 10;
                    } else if (flag1 == 1) {
                        int type = (bt[2] & 0xf0) >> 4;
                        BLELogUtil.i(TAG, "---noidf--- " + type);
                        if (type == 0x9) {
                            byte[] data = Arrays.copyOfRange(bt, 3, 9);
                            // The two low bits of bt[2] become the leading hex digit in front of
                            // bytes 3..8, and the shift then drops the low 4 bits.
                            index = Long.parseLong((bt[2] & 0x3) + BLEByteUtil.bytesToHexString2(data), 16);
                            index = index >> 4;
                        } else {
                            byte[] data = Arrays.copyOfRange(bt, 8, bt.length);
                            index = Long.parseLong(BLEByteUtil.bytesToHexString2(data), 16);
                        }
                    } else if (flag1 == 0) {
                        BLELogUtil.e(TAG, "flag1 == 0");
                        int type = bt[6] & 0xf0;
                        if (type == 0x0) {
                            BLELogUtil.i(TAG, "---OID2---");
                            // Big-endian 16-bit value from bt[12] and bt[13]; for example, 01 02
                            // gives 258. Any high nibble of bt[6] other than 0x0 or 0x40 leaves
                            // index at 0, which produces no element code.
                            index = (bt[12] << 8 & 0xff00) | (bt[13] & 0xff);
                        } else if (type == 0x40) {
                            BLELogUtil.i(TAG, "---OID3---");
                            // Big-endian value built from bt[10]..bt[13], most significant byte
                            // first.
                            index = (bt[13] & 0xff | (bt[12] << 8) & 0xff00 | (bt[11] << 16) & 0xff0000 | (bt[10] << 24) & 0xf0000000L);
                        }
                    } else {
                        BLELogUtil.e(TAG, "mPen_penOIDSize===" + flag1);
                    }

                    BLELogUtil.i(TAG, "penNotifyCommand:index " + index);
                    // An index of zero or below gives null and no callback. A failed hex parse
                    // throws into the outer catch before this point.
                    ElementCode code = checkElementCode(index);
                    if (code != null) {
                        penSignal.onReceiveElementCode(code, index);
                        BLELogUtil.d(TAG, "penNotifyCommand NOTIFY_ElementCode:" + code);
                    }
                    break;
                }
                case 41:
                    // Falls through on purpose, so this command reports the raw range packet and
                    // then the set result from bt[2].
                    penSignal.onReceiveInvalidCodeReportingRange(bt);
                    // fall through: also reports the set result
                case 39: {
                    boolean result = bt[2] == 0;
                    BLELogUtil.i(TAG, "----set SET_PEN_INVALID_CODE----" + result);
                    penSignal.onReceiveInvalidSetCode(result);
                    break;
                }
                case 0: {
                    // Sub-commands are told apart by bt[1]..bt[3]. Each matched branch returns
                    // early, so only the buzzer reply and unmatched packets reach the final
                    // onReceivePenBothCommandData call.
                    byte comCmd1 = bt[1];
                    byte comCmd2 = bt[2];
                    byte comCmd3 = bt[3];
                    //无效码上报范围
                    if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x05 && comCmd3 == (byte) 0x00) {
                        penSignal.onReceiveInvalidCodeReportingRange(bt);
                        return;
                    }
                    //判断申请无效点
                    else if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x06 && comCmd3 == (byte) 0x05) {
                        BLELogUtil.i(TAG, "----set REQ_PEN_INVALID_STATUS----" + false);
                        // The request result comes from bt[5], not from bt[2] as in the top-level
                        // set replies.
                        boolean result = (bt[5] == (byte) 0x00);
                        penSignal.onReceiveInvalidReqCode(result);
                        penSignal.onReceivePenBothCommandData(bt);
                        return;
                    }
                    //判断设置无效点
                    else if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x06 && comCmd3 == (byte) 0x04) {
                        boolean result = (bt[5] == 0X00);
                        BLELogUtil.i(TAG, "----set SET_PEN_INVALID_STATUS----" + result);
                        penSignal.onReceiveInvalidReqCode(result);
                        penSignal.onReceiveInvalidSetCode(result);
                        return;
                    }
                    //取笔上镜头校准状态
                    else if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x06 && comCmd3 == (byte) 0x00 && bt[4] == (byte) 0x01) {
                        byte status = bt[5];
                        boolean result = status == (byte) 0x00; //镜头校准状态
                        penSignal.onLensOffsetSwitchCallback(result);
                        return;
                    }
                    //启动更新笔MCU程序取下笔MCU当前版本号
                    else if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x03 && comCmd3 == (byte) 0x00 && bt[4] == (byte) 0x01) {
                        if (mcuUpgrade != null) {
                            // bt[5] is handed to the upgrade listener unchanged.
                            mcuUpgrade.startMCUUpgrade(bt[5]);
                        }
                        return;
                    }
                    //关闭笔MCU更新
                    else if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x03 && comCmd3 == (byte) 0x01 && bt[4] == (byte) 0x01) {
                        if (mcuUpgrade != null) {
                            mcuUpgrade.endMCUUpgrade(bt[5]);
                        }
                        return;
                    }
                    //开启笔端MCU更新
                    else if (comCmd1 == (byte) 0x08 && comCmd2 == (byte) 0x03 && comCmd3 == (byte) 0x02 && bt[4] == (byte) 0x01) {
                        if (mcuUpgrade != null) {
                            mcuUpgrade.openMCUUpgrade();
                        }
                        return;
                    } else if (comCmd1 == (byte) 0x17 && comCmd2 == (byte) 0x63) { //读取笔上flash类型
                        int penFlashType = bt[5] & 0xff;
                        switch (penFlashType) {
                            case 0x08:
                                penFlashType = 0x02;
                                break;
                            case 0x80:
                                penFlashType = 0x01;
                                break;
                            default:
                                penFlashType = 0x00;
                                break;
                        }

                        // flash类型 0x00（未知）/0x01（原始 0x80）/0x02（原始 0x08），同时回传原始 flash 值
                        penSignal.onReceivePenFlashType(penFlashType, bt[5] & 0xff);
                        penSignal.onReceivePenBothCommandData(bt);
                        return;
                    }
                    //蜂鸣器
                    else if (4 == comCmd2) {
                        boolean result = (bt[bt.length - 1] == 0x00);
                        BLELogUtil.i(TAG, "----set 蜂鸣器鸣叫是否成功----" + result);
                        penSignal.onReceivePenBuzzerBuzzes(result);
                    }

                    penSignal.onReceivePenBothCommandData(bt);
                    break;
                }
                case 74: {
                    int tail = bt[3] & 0xff;
                    String boot;
                    // With more than four bytes, the boot string is bt[4] and bt[5] joined by a
                    // dot; for example, 3 and 1 give "3.1". A shorter packet leaves it empty, and
                    // false is passed to onReceivePenMcuTestCode.
                    if (bt.length > 4) {
                        boot = (bt[4] & 0xff) + "." + (bt[5] & 0xff);
                    } else {
                        boot = "";
                    }
                    status.mTail = "" + tail;
                    status.mPenBoot = boot;

                    // Strips the leading letter and appends the tail; for example, "V12.3" with
                    // tail 7 becomes "12.3.7", while the listener receives "V12.3.7".
                    if (!TextUtils.isEmpty(status.mPenMcuVersion)
                            && (status.mPenMcuVersion.startsWith("V") || status.mPenMcuVersion.startsWith("B"))) {
                        status.mCurrentPenMcuVersion = status.mPenMcuVersion.substring(1, status.mPenMcuVersion.length()) + "." + tail;
                    }
                    penSignal.onReceivePenMcuTestCode(status.mPenMcuVersion + "." + tail, bt.length > 4, boot);
                    penSignal.onReceivePenMcuVersion(status.mPenMcuVersion + "." + tail);
                    break;
                }
                default:
                    BLELogUtil.d(TAG, "unKnow Command");
                    break;
            }
        } catch (Exception e) {
            // Exceptions are printed and swallowed. Statements after the failing one in that
            // branch, including its removeCallbacks call, are skipped, so the timeout still fires.
            e.printStackTrace();
        }
    }

    public void setMcuUpgrade(PenCommAgent.MCUPenCmdInterface mcuUpgrade) {
        this.mcuUpgrade = mcuUpgrade;
    }

    /**
     * times counts how often the same element code arrives in a row, and lastElementCode holds the
     * previous value for that comparison.
     */
    private int times = 0;
    private long lastElementCode = 0l;

    /**
     * Splits a code into a 16-bit index and four bytes SA..SD. For example, (0x01020304 << 16) | 5
     * gives index 5, SA 1, SB 2, SC 3, SD 4.
     */
    private ElementCode checkElementCode(long elementCode) {
        if (lastElementCode == elementCode) {
            times++;
        } else {
            // Any new code resets the repeat counter to zero; it is updated even when the code is
            // not positive.
            times = 0;
        }

        lastElementCode = elementCode;

        ElementCode item = null;
        if (elementCode > 0) {
            item = new ElementCode();
            long idcode = elementCode;
            item.index = (int) (idcode % (1L << 16));
            idcode = idcode / (1L << 16);
            item.SA = (int) (idcode / 256 / 256 / 256) % 256;
            item.SB = (int) (idcode / 256 / 256) % 256;
            item.SC = (int) (idcode / 256) % 256;
            item.SD = (int) (idcode) % 256;
        }

        return item;
    }

    private boolean bIsContinueOffline;

    /**
     * Starts at -1 so that, before the pen-type reply arrives, no penType comparison in the LED
     * branches can match.
     */
    private int penType = -1;

    /**
     * 校验离线数据是否接收完毕
     */
    private void offlineEndCheckSum(byte[] bt) {
        // The little-endian 16-bit value from bt[2..3] is only logged. Success is always posted to
        // the listener 1000 ms later on the handler, whatever that value is.
        int result = (bt[2] & 0xFF) + ((bt[3] << 8) & 0xFF00);
        BLELogUtil.d(TAG, "NOTIFY_OFFLINE_END_STATUS:" + result);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                penSignal.onFinishedOfflineDownload(true);
            }
        }, 1000);
    }

    /**
     * In V/B mode the version is 10 * mcuA + mcuB plus a subtype from bt[7]; for example, mcuA 1,
     * mcuB 2, subtype 3 with a bt[2] of 0x01 gives "V12.3", and any other bt[2] gives "B12.3".
     */
    private String getMcuString(byte[] bt, int mcuA, int mcuB) {
        String mcuf = "";
        if (PenUtils.is130GetPenAllStatus) {
            int puc_type = bt[2] & 0xff;
            int puc_subtype = bt[7] & 0xff;
            int mcu_version = 10 * mcuA + mcuB;

            if (puc_type != 0x01) {
                mcuf = "B" + mcu_version + "." + puc_subtype;
            } else {
                mcuf = "V" + mcu_version + "." + puc_subtype;
            }
        } else {
            if ((bt[2] & 0xff) == 0x01) { //型号
                int mcu_version = 10 * mcuA + mcuB;
                // A leading 0 is added when mcuA is 0; for example, mcuA 0 and mcuB 5 give
                // "MCUF_R05", while mcuA 1 and mcuB 2 give "MCUF_R12".
                if (mcuA == 0) {
                    mcuf = "MCUF_R0" + mcu_version;
                } else {
                    mcuf = "MCUF_R" + mcu_version;
                }
            } else {
                // The non-0x01 model also appends bt[7]; for example, 1, 2 and 3 give
                // "MCUF_B12_3".
                int mcuW = bt[7] & 0xff;
                int mcu_version = 10 * mcuA + mcuB;
                if (mcuA == 0) {
                    mcuf = "MCUF_B0" + mcu_version + "_" + mcuW;
                } else {
                    mcuf = "MCUF_B" + mcu_version + "_" + mcuW;
                }
            }

            //笔型号分类
            if (PenUtils.mPenType == 0x10) {
                mcuf = "YX-201-" + mcuf;
            }
        }
        return mcuf;
    }

}
