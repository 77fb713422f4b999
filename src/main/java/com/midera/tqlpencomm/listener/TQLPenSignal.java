/*
 * Declares the callback set through which pen events reach the app: Bluetooth connection state,
 * replies to status queries, online and offline dots, offline download progress and success flags
 * for setting changes. PenData hands the registered listener to PenDataV2 before each batch of raw
 * pen bytes is parsed, so an implementation receives these calls from that parsing. Every method
 * is abstract, so an implementer must supply all of them.
 */
package com.midera.tqlpencomm.listener;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;

public interface TQLPenSignal {

    //Bluetooth Status
    void onConnected();
    void onConnectFailed();
    void onException(BLEException e);
    void onDisconnected();


    //cmd
    void onReceivePenMac(String mac);
    void onReceivePenName(String name);
    void onReceivePenTypeInt(int penType);
    void onReceivePenBtFirmware(String btFirmware);
    void onReceivePenMcuVersion(String mcuVersion);
    /**
     * Delivers the battery reading together with whether the pen is charging, as two arguments in
     * one call.
     */
    void onReceivePenBattery(int battery,boolean isCharging);
    void onReceivePenMemory(int allMemory);
    void onReceivePenTime(long penTime);
    void onReceivePenSensitivity(int sensitivity);
    void onReceivePenAutoOffTime(int autoOffTime);
    void onReceivePenBuzzerBuzzes(boolean buzzerBuzzes);
    void onReceivePenEnableLed(boolean enable);
    void onReceivePenHandwritingColor(int handwritingColor);
    void onReceivePenBeepModel(boolean beepModel);
    void onReceivePenAutoPowerOnModel(boolean autoPowerOnModel);
    void onReceivePenDataType(byte dataType);
    void onReceivePenDotType(int dotType);
    void onReceivePenCustomer(String customer);
    void onReceivePenAllStatus(PenStatus penStatus);
    void onReceivePenLedConfig(int ledConfig);
    void onReceivePenBothCommandData(byte[] bytes);
    void onReceivePenType(String penType);//型号

    //dot
    void onReceiveDot(Dot dot);
    /**
     * Offline stroke dots use the same Dot type as onReceiveDot but a separate callback, so a
     * listener can tell stored data from live writing.
     */
    void onReceiveOfflineStrokes(Dot dot);

    //flash
    void onReceivePenFlashType(int flashType,int size);
    void onReceivePresssureValue(int type,int value);

    //返回是否写入成功
    void onWriteCmdResult(int result);


    //是否成功
    void onPenSensitivitySetUpResponse(boolean success);
    void onPenTimetickSetupResponse(boolean success);
    void onPenPauseOfflineDataTransferResponse(boolean success);
    void onPenContinueOfflineDataTransferResponse(boolean success);
    void onPenDotTypeResponse(boolean success);
    void onPenWriteCustomerIDResponse(boolean success);
    void onPenDeleteOfflineDataResponse(boolean success);
    void onPenFactoryResetSetUpResponse(boolean success);
    void onPenChangeLedColorResponse(boolean success);
    void onPenAutoPowerOnSetUpResponse(boolean success);
    void onPenAutoShutdownSetUpResponse(boolean success);
    void onPenBeepSetUpResponse(boolean success);
    void onReceiveElementCode(ElementCode elementCode, long value);
    void onOfflineDataList(int allOfflineData);
    void onReceiveOfflineProgress(int progress);
    void onFinishedOfflineDownload(boolean isNew);

    void onStopOfflineDownload(boolean success);

    void onStartOfflineDownload(boolean isNewFormat);

    /**
     * Reports an MCU test result as a hex string, a success flag and a text description of the
     * tested item.
     */
    void onReceivePenMcuTestCode(String mcuTestCodeHex, boolean isSuccess, String testItemInfo);

    void onReceiveInvalidCodeReportingRange(byte[]  bytes);

    void onReceiveInvalidSetCode(boolean success);

    void onReceiveInvalidReqCode(boolean success);

    void onPenNameSetupResponse(boolean success);

    /**
     * The single flag reports the result of a lens offset switch.
     */
    void onLensOffsetSwitchCallback(boolean heightSetresult);
}
