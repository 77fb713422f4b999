/*
 * Implements the pen library's signal interface, whose callbacks cover connection changes, live
 * and offline dots, replies to setting commands and device information. Each callback is answered
 * only with a log line, except onWriteCmdResult, whose body is empty. No fields besides the log
 * tag exist, so nothing is stored, forwarded or acted on. Every logging callback uses info level
 * except onException, which uses error level.
 */
package com.beltevo;

import android.util.Log;

import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;

// 笔的监听器  接受笔会发来的信息 写过程上传数据  和文件下载下来的内容
public class MyTqlListener implements TQLPenSignal {
    /**
     * Shared by every callback so all pen events can be filtered together in the system log.
     */
    private static final String TAG = "MyTqlListener";

    /**
     * 连接成功
     */
    @Override
    public void onConnected() {
        // No connection flag is kept, so connect, disconnect and failure leave no trace beyond
        // these log lines.
        Log.i(TAG, "onConnected()..连接成功回调");

    }

    /**
     * 断连
     */
    @Override
    public void onDisconnected() {
        Log.i(TAG, "onDisconnected()..断开连接回调");

    }

    /**
     * 连接失败
     */
    @Override
    public void onConnectFailed() {
        Log.i(TAG, "onConnectFailed()..连接失败回调");

    }

    /**
     * 在线书写的点
     *
     * @param dot Dot
     */
    @Override
    public void onReceiveDot(Dot dot) {
        // The only callback that prints its payload; the message string is built for every live
        // point, even when info logs are filtered out.
        Log.i(TAG, "onReceiveDot()..在线书写的点"+ dot.toString());
    }

    /**
     * 获取离线数据的点
     *
     * @param dot Dot
     */
    @Override
    public void onReceiveOfflineStrokes(Dot dot) {
        // Each offline dot is dropped without its coordinates being logged, so downloaded strokes
        // are not kept.
        Log.i(TAG, "onReceiveOfflineStrokes()..获取离线数据的点");

    }

    /**
     * 获取离线总数据
     *
     * @param total 总数，有关之前的SDK
     */
    @Override
    public void onOfflineDataList(int total) {
        // The total is ignored, so the expected size of the offline data is not recorded.
        Log.i(TAG, "onOfflineDataList()..获取离线总数据");

    }

    /**
     * 开始获取离线回调
     *
     * @param success 成功与否
     */
    @Override
    public void onStartOfflineDownload(boolean success) {
        // The success flag is not checked; a failed start logs the same text as a successful one.
        Log.i(TAG, "onStartOfflineDownload()..开始获取离线回调");

    }

    /**
     * 结束获取离线回调
     *
     * @param success 成功与否
     */
    @Override
    public void onStopOfflineDownload(boolean success) {
        // As with the start callback, the outcome is not inspected.
        Log.i(TAG, "onStopOfflineDownload()..结束获取离线回调");

    }

    /**
     * 获取离线的进度回调
     *
     * @param total 总共应返回多少个点
     */
    @Override
    public void onReceiveOfflineProgress(int total) {
        // Progress total is discarded, so no progress is shown.
        Log.i(TAG, "onReceiveOfflineProgress()..获取离线的进度回调");

    }

    /**
     * 暂停传输指令的返回
     *
     * @param success 成功与否
     */
    @Override
    public void onPenPauseOfflineDataTransferResponse(boolean success) {
        // Pause and continue replies log only their method name and never read the success flag.
        Log.i(TAG, "onPenPauseOfflineDataTransferResponse()..");

    }

    /**
     * 继续传输的指令返回
     *
     * @param success 成功与否
     */
    @Override
    public void onPenContinueOfflineDataTransferResponse(boolean success) {
        Log.i(TAG, "onPenContinueOfflineDataTransferResponse()..");

    }

    /**
     * 笔端回复传输完成
     *
     * @param success 成功与否
     */
    @Override
    public void onFinishedOfflineDownload(boolean success) {
        // Completion of the transfer is only logged; the success flag is not read.
        Log.i(TAG, "onFinishedOfflineDownload()..");

    }

    /**
     * 笔端回复删除文件
     *
     * @param isSuccess 成功与否
     */
    @Override
    public void onPenDeleteOfflineDataResponse(boolean isSuccess) {
        // The delete reply is logged the same way whatever its outcome.
        Log.i(TAG, "onPenDeleteOfflineDataResponse()..");

    }

    /**
     * 设置笔名的回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenNameSetupResponse(boolean success) {
        // Setup replies such as this one report only success; the flag is not read, so a rejected
        // name change looks the same in the log.
        Log.i(TAG, "onPenNameSetupResponse()..");

    }

    /**
     * 获取的笔名
     *
     * @param name 名字
     */
    @Override
    public void onReceivePenName(String name) {
        // The received name is not logged or kept; only the method name appears.
        Log.i(TAG, "onReceivePenName()..");

    }

    /**
     * 获取的Mac
     *
     * @param mac 地址
     */
    @Override
    public void onReceivePenMac(String mac) {
        // The MAC string is not logged or stored.
        Log.i(TAG, "onReceivePenMac()..");

    }

    /**
     * 获取的蓝牙固件版本号
     *
     * @param version 版本号
     */
    @Override
    public void onReceivePenBtFirmware(String version) {
        Log.i(TAG, "onReceivePenBtFirmware()..");

    }

    /**
     * 获取的笔的电量
     *
     * @param battery 电量
     */
    @Override
    public void onReceivePenBattery(int battery, boolean isCharging) {
        // Both the battery level and the charging flag are ignored.
        Log.i(TAG, "onReceivePenBattery()..");

    }

    /**
     * 设置时间回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenTimetickSetupResponse(boolean success) {
        Log.i(TAG, "onPenTimetickSetupResponse()..");

    }

    /**
     * 获取的时间
     *
     * @param time 时间值
     */
    @Override
    public void onReceivePenTime(long time) {
        // The pen's time value is dropped.
        Log.i(TAG, "onReceivePenTime()..");

    }

    /**
     * 自动关机设置的回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenAutoShutdownSetUpResponse(boolean success) {
        // The auto-shutdown reply, like the other setup replies down to the LED colour, is logged
        // without its success flag.
        Log.i(TAG, "onPenAutoShutdownSetUpResponse()..");

    }

    /**
     * 获取自动关机时间
     *
     * @param time 时间
     */
    @Override
    public void onReceivePenAutoOffTime(int time) {
        // The auto-off time value is dropped.
        Log.i(TAG, "onReceivePenAutoOffTime()..");

    }

    /**
     * 恢复出厂的回调
     *
     * @param success
     */
    @Override
    public void onPenFactoryResetSetUpResponse(boolean success) {
        Log.i(TAG, "onPenFactoryResetSetUpResponse()..");

    }

    /**
     * 获取笔的在线书写状态
     *
     * @param status 状态返回值
     */
    @Override
    public void onReceivePenAllStatus(PenStatus status) {
        // The whole status object is discarded without being read.
        Log.i(TAG, "onReceivePenAllStatus()..");

    }


    /**
     * 获取笔的离线的内存
     *
     * @param memory
     */
    @Override
    public void onReceivePenMemory(int memory) {
        // The memory figure is not logged.
        Log.i(TAG, "onReceivePenMemory()..");

    }


    /**
     * 延时开机的回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenAutoPowerOnSetUpResponse(boolean success) {
        Log.i(TAG, "onPenAutoPowerOnSetUpResponse()..");

    }

    /**
     * 获取笔的延时开机的值
     *
     * @param isPowerOn 值
     */
    @Override
    public void onReceivePenAutoPowerOnModel(boolean isPowerOn) {
        Log.i(TAG, "onReceivePenAutoPowerOnModel()..");

    }

    /**
     * 设置声音的回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenBeepSetUpResponse(boolean success) {
        Log.i(TAG, "onPenBeepSetUpResponse()..");

    }

    /**
     * 获取笔打开或者关闭声音
     *
     * @param isOpen 值
     */
    @Override
    public void onReceivePenBeepModel(boolean isOpen) {
        Log.i(TAG, "onReceivePenBeepModel()..");

    }

    /**
     * 设置笔灵敏度回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenSensitivitySetUpResponse(boolean success) {
        Log.i(TAG, "onPenSensitivitySetUpResponse()..");

    }

    /**
     * 获取笔的灵敏度
     *
     * @param sensitivity 值
     */
    @Override
    public void onReceivePenSensitivity(int sensitivity) {
        // Sensitivity value is ignored, as are the other setting values received below.
        Log.i(TAG, "onReceivePenSensitivity()..");

    }

    /**
     * 获取笔LED灯配置
     *
     * @param config 值
     */
    @Override
    public void onReceivePenLedConfig(int config) {
        Log.i(TAG, "onReceivePenLedConfig()..");

    }

    /**
     * 设置点类型回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenDotTypeResponse(boolean success) {
        Log.i(TAG, "onPenDotTypeResponse()..");

    }

    /**
     * 设置开发者的回调
     *
     * @param success 成功与否
     */
    @Override
    public void onPenWriteCustomerIDResponse(boolean success) {
        Log.i(TAG, "onPenWriteCustomerIDResponse()..");

    }

    /**
     * 设置LED灯回调
     *
     * @param success
     */
    @Override
    public void onPenChangeLedColorResponse(boolean success) {
        Log.i(TAG, "onPenChangeLedColorResponse()..");

    }

    /**
     * 压力值、点类型的回调
     *
     * @param value 压力值
     * @param dotType 0,笔记 1悬停
     */
    @Override
    public void onReceivePresssureValue(int value, int dotType) {
        // Neither the pressure value nor the dot type is logged, so this cannot tell writing from
        // hovering.
        Log.i(TAG, "onReceivePresssureValue()..");

    }

    /**
     * 获取模组的版本号
     *
     * @param version
     */
    @Override
    public void onReceivePenMcuVersion(String version) {
        Log.i(TAG, "onReceivePenMcuVersion()..");

    }

    /**
     * 获取模组的测试码
     *
     * @param code
     */
    @Override
    public void onReceivePenMcuTestCode(String code, boolean isSLC, String map) {
        // Test code, the isSLC flag and the map string are all ignored.
        Log.i(TAG, "onReceivePenMcuTestCode()..");

    }

    /**
     * 笔客户ID
     *
     * @param customerID
     */
    @Override
    public void onReceivePenCustomer(String customerID) {
        Log.i(TAG, "onReceivePenCustomer()..");

    }

    /**
     * 笔的码点类型
     *
     * @param codeType 码点类型
     */
    @Override
    public void onReceivePenDotType(int codeType) {
        Log.i(TAG, "onReceivePenDotType()..");

    }

    /**
     * 笔类型
     *
     * @param type 笔类型
     */
    @Override
    public void onReceivePenTypeInt(int type) {
        // The numeric pen type is discarded.
        Log.i(TAG, "onReceivePenTypeInt()..");

    }
    /**
     * 估计是前部固件版本号
     *
     * @param version
     */
    @Override
    public void onReceivePenType(String version) {
        Log.i(TAG, "onReceivePenType()..");

    }

    /**
     * 笔的数据类型
     *
     * @param dataType 数据类型
     */
    @Override
    public void onReceivePenDataType(byte dataType) {
        // The byte value is not logged.
        Log.i(TAG, "onReceivePenDataType()..");

    }

    /**
     * 获取LED灯是否点亮
     *
     * @param isOpen 值
     */
    @Override
    public void onReceivePenEnableLed(boolean isOpen) {
        Log.i(TAG, "onReceivePenEnableLed()..");

    }

    /**
     * 获取笔的颜色
     *
     * @param color 颜色码
     */
    @Override
    public void onReceivePenHandwritingColor(int color) {
        // The colour code is not logged.
        Log.i(TAG, "onReceivePenHandwritingColor()..");

    }

    /**
     * 获取笔的要素
     *
     * @param elementCode 要素值
     */
    @Override
    public void onReceiveElementCode(ElementCode elementCode, long value) {
        // Neither the element code nor its value is logged.
        Log.i(TAG, "onReceiveElementCode()..");

    }

    /**
     * 异常回调
     *
     * @param e
     */
    @Override
    public void onException(BLEException e) {
        // Error level sets this apart from the other callbacks, but the exception is not passed to
        // Log, so its message and stack trace never appear.
        Log.e(TAG, "onException()..");

    }

    /**
     * Empty body: command write results produce no log at all.
     */
    @Override
    public void onWriteCmdResult(int result) {

    }

    /**
     * 一体式灯效回调
     *
     * @param ledType      类型
     * @param flashingTime 闪烁次数
     */
    @Override
    public void onReceivePenFlashType(int ledType, int flashingTime) {
        Log.i(TAG, "onReceivePenFlashType()..");

    }

    /**
     * 拍摄的蜂鸣声
     *
     * @param enable 是否开启
     */
    @Override
    public void onReceivePenBuzzerBuzzes(boolean enable) {
        Log.i(TAG, "onReceivePenBuzzerBuzzes()..");

    }

    /**
     * Carries a deprecation mark but still overrides the interface method and logs when called.
     */
    @Deprecated
    @Override
    public void onReceivePenBothCommandData(byte[] data) {
        Log.i(TAG, "onReceivePenBothCommandData()..");

    }

    @Override
    public void onReceiveInvalidCodeReportingRange(byte[] range) {
        // The range bytes are not read or logged.
        Log.i(TAG, "onReceiveInvalidCodeReportingRange()..");

    }

    @Override
    public void onReceiveInvalidSetCode(boolean success) {
        // Set and request replies for invalid codes log without checking the flag.
        Log.i(TAG, "onReceiveInvalidSetCode()..");

    }

    @Override
    public void onReceiveInvalidReqCode(boolean success) {
        Log.i(TAG, "onReceiveInvalidReqCode()..");

    }

    @Override
    public void onLensOffsetSwitchCallback(boolean isOpen) {
        // The lens offset switch state is ignored.
        Log.i(TAG, "onLensOffsetSwitchCallback()..");

    }
}
