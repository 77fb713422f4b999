/*
 * Bridges a Bluetooth smart-pen SDK to React Native JavaScript. JS calls the @ReactMethod entry
 * points to check permissions, scan, connect and disconnect, and the module turns SDK callbacks
 * into JS device events. initialize creates the shared PenCommAgent and registers the pen-signal
 * callback, so every method that uses mPenAgent depends on initialize having run first. Scan
 * results are filtered by a marker in the advertisement bytes and deduplicated through two
 * parallel lists, devices and addresses, whose indexes must stay in step. Dot and offline-note
 * callbacks also go to one optional Java listener, while element codes and exceptions are posted
 * to the EventBus.
 */
package com.beltevo;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.beltevo.util.Events;
import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.BLEScanner;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.bean.ElementCode;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLELogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BLECBModule extends ReactContextBaseJavaModule {

    /**
     * Set true by onConnected and false by onConnectFailed.
     */
    private boolean isPenConnected = false;//连接成功
    /**
     * Shared SDK agent, assigned in initialize and null before that, so every JS method that
     * touches it must run after initialize.
     */
    private PenCommAgent mPenAgent;
    private MyTqlListener tqlListener;
    private static final String TAG = "BLECBModule";
    public static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";

    /**
     * Devices found by the current scan, kept index-aligned with addresses: the device at index i
     * has the address at index i. Both lists are cleared at each startScan and filled by the scan
     * callback or addDevice.
     */
    private ArrayList<BluetoothDevice> devices;
    /**
     * Addresses of the entries in devices, used for duplicate lookup. A repeated address replaces
     * the stored device in place, so no address appears twice.
     */
    private ArrayList<String> addresses;
    public BLECBModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }
    /**
     * Holds the MAC the pen reports about itself through onReceivePenMac. This is separate from
     * getCurMac, which is what DeviceConnected and getDeviceName use.
     */
    private String mBluetoothDeviceAddress;

    // 请求权限的请求码
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;

    /**
     * Runs when React Native sets up the module. The agent, the signal listener and both device
     * lists are created here, so they are all null until this has run.
     */
    @Override
    public void initialize(){
        super.initialize();
        mPenAgent = PenCommAgent.GetInstance(MainApplication.getMyApp());
        // The listener is registered before any connect can be issued, so onConnected, dots and
        // offline data all reach mPenSignalCallback.
        mPenAgent.setTQLPenSignalListener(mPenSignalCallback);
        devices = new ArrayList<>();
        addresses = new ArrayList<>();
    }

    @ReactMethod
    public void initBluetooth() {
        // The SDK is initialised only when every permission is already granted. Otherwise
        // checkPermissions has just started a system request and returns false at once. The caller
        // must call initBluetooth again after the user answers, because nothing here retries.
        if (checkPermissions()){
            mPenAgent.init();
        }else {
            Log.e(TAG, "Bluetooth permissions are not granted.");
        }
    }

    // 停止扫描设备
    @ReactMethod
    public void stopScanDevice(){
        mPenAgent.stopFindAllDevices();
    }

    // 扫描设备
    @ReactMethod
    public void startScan() {
        if (checkPermissions()){
            // Both lists are cleared together before scanning, so each scan rebuilds the device
            // list from scratch and the indexes stay aligned. Results arrive later,
            // asynchronously, on scanCallback.
            addresses.clear();
            devices.clear();
            mPenAgent.FindAllDevices(scanCallback);  // 触发扫描操作
        }else {
            // Without permission no scan starts and JS receives no event; only this log line is
            // written.
            Log.e(TAG, "Bluetooth permissions are not granted.");
        }
    }

    // 检查权限，缺少的权限会被请求
    private boolean checkPermissions() {
        // Returns true only when fine and coarse location are both granted and, on API 31 (Android
        // 12) and above, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are too. Below API 31 the Bluetooth
        // pair counts as granted. When it returns false, the request has only been started, and
        // the user's answer goes to the current activity, not back here.
        ReactApplicationContext context = getReactApplicationContext();

        // 检查位置权限
        boolean hasLocationPermissions = 
            (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
             ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);

        // 检查蓝牙权限 (API 31+)
        boolean hasBluetoothPermissions = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
             ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);

        // 如果权限都已授予
        if (hasLocationPermissions && hasBluetoothPermissions) {
            return true;
        }

        // 需要请求的权限
        List<String> permissionsToRequest = new ArrayList<>();
        // Permissions are requested in pairs. For example, on API 33 with location granted but
        // BLUETOOTH_CONNECT missing, the array holds only BLUETOOTH_SCAN and BLUETOOTH_CONNECT. If
        // either location permission is missing, both are asked for.
        if (!hasLocationPermissions) {
            permissionsToRequest.add(Manifest.permission.ACCESS_FINE_LOCATION);
            permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (!hasBluetoothPermissions) {
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionsToRequest.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        // 请求权限
        ActivityCompat.requestPermissions(getCurrentActivity(), permissionsToRequest.toArray(new String[0]), REQUEST_BLUETOOTH_PERMISSIONS);
        // Returns false even while the dialog is showing, so the caller's action is dropped rather
        // than queued.
        return false;
    }

    /**
     * Emits to JS listeners through RCTDeviceEventEmitter. params is either a WritableMap or null,
     * as with deviceDidDisConnect.
     */
    private void sendEvent(String eventName,@Nullable Object params) {
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    // 触摸笔扫描回调对象
    BLEScanner.OnBLEScanListener scanCallback = new BLEScanner.OnBLEScanListener() {
        @Override
        public void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
            Log.i(TAG, "onScanResult11111: " + bluetoothDevice.getAddress());
            // Only records carrying the marker are kept. A known address just swaps in the newer
            // BluetoothDevice and emits nothing. A new address is appended to both lists, and the
            // whole list so far is sent as BluetoothDeviceFound, so JS receives a growing
            // snapshot: one entry after the first pen is found, two after the second.
            if (isToneSmartPen(bytes)) {
                if (addresses.contains(bluetoothDevice.getAddress())) {
                    devices.set(addresses.indexOf(bluetoothDevice.getAddress()), bluetoothDevice);
                } else {
                    devices.add(bluetoothDevice);
                    addresses.add(bluetoothDevice.getAddress());

                    WritableArray writableArray = Arguments.createArray();
                    for (BluetoothDevice device : devices) {
                        WritableMap params = Arguments.createMap();
                        if (ActivityCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            device.getName();
                        }
                        // getName returns null when the system has no name for the device, so the
                        // entry's name can be null.
                        params.putString("name", device.getName());
                        params.putString("macAddress", device.getAddress());
                        params.putInt("RSSI", rssi);
                        writableArray.pushMap(params);
                    }
                    WritableMap writableMap = Arguments.createMap();
                    // The list is wrapped under deviceList so that JS receives one object per
                    // event rather than a bare array.
                    writableMap.putArray("deviceList", writableArray);
                    sendEvent("BluetoothDeviceFound", writableMap);
                }
            }
        }

        @Override
        public void onScanFailed(BLEException e) {
            // The failure reaches JS as ScanFailed, with the exception message under error. The
            // device lists are left as they were.
            Log.e(TAG, e.getMessage());

            WritableMap writableMap = Arguments.createMap();
            writableMap.putString("error", e.getMessage());
            sendEvent("ScanFailed", writableMap);
        }
    };

    // 连接设备
    @ReactMethod
    public void connectToDevice(String macAddress) {
        // This only starts the connection. Success arrives later through onConnected as
        // DeviceConnected; failure goes only to onConnectFailed, which sends no JS event.
        mPenAgent.connect(macAddress);
    }

    // 断开设备
    @ReactMethod
    public void disconnectDevice() {
        // JS learns of the disconnect from the deviceDidDisConnect event fired by onDisconnected,
        // not from this call.
        mPenAgent.disconnect();

    }

    /**
     * NOTE: 获得当前已连接的设备Mac地址
     */
    @ReactMethod
    public void getDeviceName(Callback callback) {
        // Answers through a one-shot callback with the agent's current MAC, not with
        // mBluetoothDeviceAddress.
        String deviceMac = mPenAgent.getCurMac();
        callback.invoke(deviceMac);
    }

    /**
     * Called by the signal callback's onReceiveElementCode. The code and value go to EventBus
     * subscribers, not directly to JS.
     */
    public void handleReceiveElementCode(ElementCode eleCode, long eleValue) {
        // 处理ElementCode并发送事件
        EventBus.getDefault().post(new Events.ReceiveElementCode(eleCode, eleValue));
    }

    /**
     * Exposed to JS and also called from onException, so JS-reported messages and native SDK
     * errors both become the same EventBus ReceiveError event.
     */
    @ReactMethod
    public void handleException(String exceptionMessage) {
        // 处理错误信息并发送事件
        EventBus.getDefault().post(new Events.ReceiveError(exceptionMessage));
    }

    // 是TonSmartPen：广播数据中包含标识 FF31323334
    private boolean isToneSmartPen(byte[] bytes) {
        // The whole scan record is searched as bare uppercase hex text, so the marker may sit
        // anywhere in it.
        return BLEByteUtil.bytesToHexString2(bytes).contains("FF31323334");
    }

    // 添加设备
    public void addDevice(BluetoothDevice device, byte[] scanRecord) {
        // Applies the same marker filter and deduplication as onScanResult, but sends no event. It
        // keeps devices and addresses index-aligned by always adding to both lists together.
        if (isToneSmartPen(scanRecord)) {
            if (addresses.contains(device.getAddress())) {
                devices.set(addresses.indexOf(device.getAddress()), device);
            }else{
                devices.add(device);
                addresses.add(device.getAddress());
            }
        }
    }

    /**
     * Single optional Java listener for dots and offline-download data, set through
     * setOnDataReceiveListener. Every forwarding site checks it for null, so with no listener
     * those callbacks only log or emit their JS events.
     */
    private OnDataReceiveListener onDataReceiveListener = null;
    /**
     * Receives every pen event from the agent once initialize registers it. Connection events
     * become JS events, element codes and exceptions go to EventBus, and dots and offline data go
     * to onDataReceiveListener, with live dots also sent to JS. The remaining setting and status
     * callbacks do nothing.
     */
    private TQLPenSignal mPenSignalCallback = new TQLPenSignal() {//写字笔信号回调

        /*******连接触摸笔********/
        @Override
        public void onConnected() {//连接触摸笔成功
            Log.i(TAG, "TQLPenSignal had onConnected");
            isPenConnected = true;

            // The MAC is read from the agent at connect time and sent under device in
            // DeviceConnected.
            String deviceMac = mPenAgent.getCurMac();
            WritableMap params = Arguments.createMap();
            params.putString("device", deviceMac);
            sendEvent("DeviceConnected", params);
        }

        @Override
        public void onDisconnected() {//连接触摸笔断开
            // The event carries no payload, so JS must keep track itself of which device was
            // connected.
            sendEvent("deviceDidDisConnect", null);
        }

        @Override
        public void onConnectFailed() {//连接触摸笔失败
            // No JS event is sent on failure; only the flag changes.
            isPenConnected = false;
        }
        @Override
        public void onException(BLEException exception) {//触摸笔异常
            // Only the message string is passed on, so the exception type and stack are not kept
            // beyond this point.
            handleException(exception.getMessage());
        }

        /********获取离线笔记、点、计数********/

        @Override
        public void onOfflineDataList(int offLineDataNum) {//返回离线采集笔记的数量
            // The count of offline notes stored on the pen, forwarded as is.
            if (onDataReceiveListener != null) {
                onDataReceiveListener.onOfflineDataNum(offLineDataNum);
            }
        }

        @Override
        public void onReceiveOfflineStrokes(Dot dot) {//底层组装好的离线笔记
            if (onDataReceiveListener != null) {
                onDataReceiveListener.onOfflineDataReceive(dot);
            }
        }

        @Override
        public void onFinishedOfflineDownload(boolean success) {//返回本次离线数据笔记是否下载完毕
            if (onDataReceiveListener != null) {
                onDataReceiveListener.onFinishedOfflineDown(success);
            }
        }

        @Override
        public void onReceiveOfflineProgress(int progress) {//返回离线数据包下载进度的回调
            // Locks on the anonymous callback object itself, so concurrent progress deliveries
            // reach the listener one at a time. The other forwarding callbacks take no lock.
            synchronized (this) {
                if (onDataReceiveListener != null) {
                    onDataReceiveListener.onReceiveOfflineProgress(progress);
                }
            }
        }

        /*******实时返回点************/
        @Override
        public void onReceiveDot(Dot dot) {//接收到落点的回调
            // Each live dot goes out twice: as a Dot object to the Java listener and as its
            // toString text under dot in the onReceiveDot JS event. JS therefore has to parse that
            // text format.
            Log.d(TAG, "online:" + dot.toString());
            if (onDataReceiveListener != null) {
                onDataReceiveListener.onDataReceive(dot);
            }

            WritableMap params = Arguments.createMap();
            params.putString("dot", dot.toString());
            sendEvent("onReceiveDot", params);
        }

        /**
         * 获取笔的MAC地址
         *
         * @param mac
         */
        @Override
        public void onReceivePenMac(String mac){
            //获取到MAC地址
            Log.e(TAG, "receive pen Mac " + mac);
            // Only stored; no event is sent for it.
            mBluetoothDeviceAddress = mac;
        }

        @Override
        public void onReceivePenTypeInt(int type){//接收笔类型的回调
            // Only this integer pen-type callback is forwarded; the String variant,
            // onReceivePenType, does nothing.
            if (onDataReceiveListener != null) {
                onDataReceiveListener.onReceivePenType(type);
            }
        }

        @Override
        public void onReceivePresssureValue(int type, int value) {//接收当前压力

        }

        @Override
        public void onReceivePenDotType(int dotType) { //接收设置黑白点的通知
            BLELogUtil.d(TAG, "NOTIFY_PEN_DOTTYPE :" + dotType);
        }

        @Override
        public void onPenDotTypeResponse(boolean success) {//设置黑点、白点的响应回调
        }

        @Override
        public void onReceiveInvalidReqCode(boolean result) {//接收非法请求Code
        }
        @Override
        public void onReceiveInvalidSetCode(boolean result){//接收非法设置Code
        }

        @Override
        public void onReceivePenAllStatus(PenStatus penStatus) {
        }

        @Override
        public void onReceivePenTime(long time) {//接收笔时间
        }
        @Override
        public void onReceiveInvalidCodeReportingRange(byte[] data){//非法Code范围
        }
        @Override
        public void onPenPauseOfflineDataTransferResponse(boolean success) {
        }
        @Override
        public void onPenContinueOfflineDataTransferResponse(boolean success) {

        }
        @Override
        public void onStartOfflineDownload(boolean result) {}
        @Override
        public void onStopOfflineDownload(boolean result) {
        }

        @Override
        public void onReceivePenSensitivity(int sensitivity){//接收笔的压力感应等级
        }
        @Override
        public void onPenSensitivitySetUpResponse(boolean success) {// 设置压感等级的响应回调

        }

        @Override
        public void onPenTimetickSetupResponse(boolean success){

        }
        @Override
        public void onReceivePenAutoOffTime(int time){
        }


        @Override
        public void onPenFactoryResetSetUpResponse(boolean success) {
        }

        @Override
        public void onPenAutoPowerOnSetUpResponse(boolean success) { // 接收设置开机是否自动连接的响应回调
        }

        @Override
        public void onPenBeepSetUpResponse(boolean success) { // 响应信号
        }

        @Override
        public void onPenAutoShutdownSetUpResponse(boolean success) { // 响应信号
        }

        @Override
        public void onReceivePenAutoPowerOnModel(boolean model) {
        }

        @Override
        public void onReceivePenBtFirmware(String btFirmware) { //接收笔蓝牙版本信息

        }

        @Override
        public void onReceivePenMcuVersion(String mcuVersion) { //接收笔单片机版本信息

        }

        @Override
        public void onReceivePenBeepModel(boolean model) {//接收笔是否静音状态

        }
        @Override
        public void onReceivePenBuzzerBuzzes(boolean result) {//蜂鸣器测试

        }
        @Override
        public void onReceivePenBattery(int battery, boolean isCharging) {
        }

        @Override
        public void onReceiveElementCode(ElementCode eleCode, long eleValue) {
            // Passed on to EventBus through handleReceiveElementCode.
            handleReceiveElementCode(eleCode, eleValue);
        }

        @Override
        public void onReceivePenEnableLed(boolean ledEnable) {
        }

        @Override
        public void onLensOffsetSwitchCallback(boolean result) {

        }

        @Override
        public void onReceivePenDataType(byte dataType) {

        }

        @Override
        public void onReceivePenFlashType(int type, int value) {

        }

        @Override
        public void onReceivePenName(String name) {

        }

        @Override
        public void onPenNameSetupResponse(boolean success) {

        }

        @Override
        public void onReceivePenHandwritingColor(int color) {

        }

        @Override
        public void onPenChangeLedColorResponse(boolean success) {

        }

        @Override
        public void onPenWriteCustomerIDResponse(boolean success) { // 写入CustomerID的响应回调

        }
        @Override
        public void onReceivePenCustomer(String customer){

        }

        @Override
        public void onReceivePenMemory(int memory){

        }
        @Override
        public void onPenDeleteOfflineDataResponse(boolean success) {//删除离线数据的响应回调
        }
        @Override
        public void onReceivePenType(String penCommType) {
            //笔类型
        }

        @Override
        public void onReceivePenLedConfig(int ledConfig) { // 笔显示点阵是否开启答应
            // Forwards the pen's LED dot-display setting to the Java listener.
            if (onDataReceiveListener != null){
                onDataReceiveListener.onReceivePenLED(ledConfig);
            }
        }

        @Override
        public void onReceivePenBothCommandData(byte[] data){
        }

        @Override
        public void onReceivePenMcuTestCode(String mcuTestCodeHex, boolean isSuccess, String testItemInfo) { }

        @Override
        public void onWriteCmdResult(int result) {
        }
    };

    /**
     * Replaces any earlier listener; passing null turns forwarding off.
     */
    public void setOnDataReceiveListener(OnDataReceiveListener listener) {
        onDataReceiveListener = listener;
    }

    /**
     * Java-side sink for pen data. Its methods are called directly from mPenSignalCallback, on
     * whichever thread delivers those callbacks.
     */
    public interface OnDataReceiveListener {
        void onDataReceive(Dot dot);//实时点
        void onOfflineDataReceive(Dot dot);//离线点

        /*离线笔记总数*/
        void onOfflineDataNum(int count);
        /*离线笔记下载结束*/
        void onFinishedOfflineDown(boolean isFinished);

        /**   离线数据下载进度    */
        void onReceiveOfflineProgress(int progress);
        /**   笔类型    */
        void onReceivePenType(int penType);
        /**   笔显示点阵是否开启答应  */
        void onReceivePenLED(int ledConfig);
        void onWriteCmdResult(int result);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up by this string in NativeModules, so changing it breaks
        // the JS side.
        return "BLECBModule";
    }
}
