/*
 * Keeps one pen agent per application context. It finds the adapter, scans, opens a GATT link and
 * runs the setup chain in the GATT callback: first service discovery, then the notify descriptor,
 * then the offline descriptor, and only after that onConnected. Incoming notifications are routed
 * by characteristic and first byte: offline packets and live dot packets go to PenData, and
 * everything else goes to PenCommandNotify. Requests are written as two-byte frames, and a TimeOut
 * runnable is posted on the main handler at the same time. PenCommandNotify cancels those
 * runnables by their field names. Call init before scanning or connecting, and call
 * setTQLPenSignalListener before connect, because the connect and callback paths call the listener
 * without a null check.
 */
package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.pen.PenCommandNotify;
import com.midera.tqlpencomm.pen.PenData;
import com.midera.tqlpencomm.util.BLEFileUtil;
import com.midera.tqlpencomm.util.BLELogUtil;

import java.util.UUID;

/**
 * The app's one link to the pen over Bluetooth LE: scan, connect, enable the pen's notify and
 * offline characteristics, hand what the pen sends to PenData / PenCommandNotify, and write requests.
 */
public class PenCommAgent {
    private static final String TAG = "PenCommAgent";
    // 请求等待回复的时长
    private static final long REQUEST_TIMEOUT_MS = 5000;

    /**
     * Replaced whenever GetInstance is called with a different application context, so only the
     * latest application's agent is kept.
     */
    private static PenCommAgent sInstance;

    /**
     * Always the application context, never an activity. The constructor also hands it to
     * BLEFileUtil.mContext, and SaveBTLogUtils writes nothing until that is set.
     */
    private final Context mContext;
    /**
     * Main-looper handler. Every request timeout runs on it, and it is shared with
     * PenCommandNotify.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PenCommandNotify mCommandNotify = new PenCommandNotify(this, mHandler);
    private final TimeOut mTimeOut = new TimeOut();
    private final BLEScanner mScanner = new BLEScanner();
    /**
     * Used unchecked in connect and in the GATT callback, so it must be set before a connection is
     * attempted.
     */
    private TQLPenSignal mPenSignal;
    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;
    private String mCurMac;
    /**
     * Becomes true only after both descriptors are written. When the link drops, it decides
     * between onDisconnected (a finished setup) and onConnectFailed (anything earlier).
     */
    private boolean mConnected;
    /**
     * The announced offline total from setOfflineNum. Progress is reported only while it is above
     * zero.
     */
    private int mOfflineNum;
    /**
     * Counts the offline packets received. It is never reset here, only through setProgressNum.
     */
    private int mProgressNum;

    public interface MCUPenCmdInterface {
        void startMCUUpgrade(byte version);

        void endMCUUpgrade(byte result);

        void openMCUUpgrade();

        void startBtUpgrade();
    }

    private PenCommAgent(Context context) {
        mContext = context;
        // Shared static, so SaveBTLogUtils can find the files directory once an agent exists.
        BLEFileUtil.mContext = context;
    }

    /**
     * One agent for the application (a new Application, as each Robolectric test starts, gets its own).
     */
    public static synchronized PenCommAgent GetInstance(Context context) {
        Context app = context.getApplicationContext();
        // The check is by identity, so a second Application object, such as a fresh test run, gets
        // a new agent and the old one is dropped.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new PenCommAgent(app);
        }
        return sInstance;
    }

    public void setTQLPenSignalListener(TQLPenSignal listener) {
        // The same listener is given to the agent, PenCommandNotify and PenData, so connection,
        // reply and dot events all reach one object. A later call replaces it everywhere.
        mPenSignal = listener;
        mCommandNotify.setPenSignal(listener);
        PenData.getInstance().setPenSignal(listener);
    }

    public boolean init() {
        // Answers false when there is no BluetoothManager or no adapter. After that,
        // FindAllDevices reports "Bluetooth is not available" and connect reports onConnectFailed.
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mAdapter = manager == null ? null : manager.getAdapter();
        return mAdapter != null;
    }

    public void FindAllDevices(BLEScanner.OnBLEScanListener listener) {
        // BLEScanner stops a running scan before it starts a new one, so calling this again
        // restarts the scan.
        mScanner.startScan(mAdapter, listener);
    }

    public void stopFindAllDevices() {
        mScanner.stopScan();
    }

    public void connect(String mac) {
        // Stored before the check, so getCurMac returns even an address that was rejected.
        mCurMac = mac;
        // checkBluetoothAddress accepts only the upper-case colon form, e.g. "AA:BB:CC:DD:EE:FF";
        // "aa:bb:…" is rejected.
        if (mAdapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            BLELogUtil.e(TAG, "connect: no adapter or bad address " + mac);
            mPenSignal.onConnectFailed();
            return;
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(mac);
        // autoConnect false makes a direct, one-time attempt. TRANSPORT_LE keeps the link on LE
        // for dual-mode devices.
        mGatt = device.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void disconnect() {
        if (mGatt != null) {
            // Only asks for the disconnect. close, the clearing of mGatt and the listener call all
            // happen when onConnectionStateChange reports it.
            mGatt.disconnect();
        }
    }

    /**
     * The pen's shutdown notice; the agent holds one link, so that link is closed.
     */
    public void disconnect(String mac) {
        BLELogUtil.i(TAG, "disconnect " + mac);
        disconnect();
    }

    public String getCurMac() {
        return mCurMac;
    }

    public TimeOut getTimeOut() {
        return mTimeOut;
    }

    public void setOfflineNum(int num) {
        mOfflineNum = num;
    }

    public void setProgressNum(int num) {
        mProgressNum = num;
    }

    public void getPenMcuFirmVersion() {
        // Sends {0xDA, 0}; the runnable posted with it fires after 5 s unless the reply removes it
        // first.
        writeRequest(Constants.REQ_MCU_FIRMWARE, mTimeOut.mReqMCUPenFirmwareTimeOutRunnable);
    }

    public void getPenOfflineDataList() {
        writeRequest(Constants.REQ_OFFLINE_LIST, mTimeOut.mReqPenOffLineDataListTimeOutRunnable);
    }

    /**
     * Its reply (74) cancels no timeout, so none is posted.
     */
    public void ReadPenTestMcuVersion() {
        writeRequest(Constants.REQ_TEST_MCU_VERSION, null);
    }

    // 请求帧：[请求码, 负载长度, 负载…]；这些请求没有负载
    private void writeRequest(byte code, Runnable timeOut) {
        // Posted before the write, so even a very quick reply finds the runnable already queued
        // and can remove it.
        if (timeOut != null) {
            mHandler.postDelayed(timeOut, REQUEST_TIMEOUT_MS);
        }
        // Needs a live mGatt with the pen service discovered, so it may only be called after
        // onConnected. Example: getPenOfflineDataList writes {0xC0, 0}.
        BluetoothGattCharacteristic c = mGatt.getService(Constants.PEN_SERVICE_UUID).getCharacteristic(Constants.PEN_WRITE_UUID);
        c.setValue(new byte[]{code, 0});
        mGatt.writeCharacteristic(c);
    }

    private static BluetoothGattDescriptor clientConfig(BluetoothGattService service, UUID uuid) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
        // Null when either the characteristic or its configuration descriptor is missing. The
        // discovery check uses this to reject devices that are not pens.
        return c == null ? null : c.getDescriptor(Constants.CLIENT_CONFIG_UUID);
    }

    private static void enableNotification(BluetoothGatt gatt, BluetoothGattDescriptor config) {
        // Both steps are needed. The local flag only routes callbacks to this client, while the
        // descriptor write is what makes the pen send notifications.
        gatt.setCharacteristicNotification(config.getCharacteristic(), true);
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(config);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BLELogUtil.i(TAG, "onConnectionStateChange status " + status + " state " + newState);
            // A failed status is closed even when newState says connected.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
                return;
            }
            // disconnected, or the connection failed
            gatt.close();
            // Clears mGatt only for the same object, so a late callback from an older link cannot
            // drop a newer one.
            if (mGatt == gatt) {
                mGatt = null;
            }
            if (mConnected) {
                mConnected = false;
                mPenSignal.onDisconnected();
            } else {
                mPenSignal.onConnectFailed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(Constants.PEN_SERVICE_UUID);
            // Every failure here goes through disconnect, so the listener hears onConnectFailed
            // from onConnectionStateChange while mConnected is still false.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristic(Constants.PEN_WRITE_UUID) == null
                    || clientConfig(service, Constants.PEN_NOTIFY_UUID) == null || clientConfig(service, Constants.PEN_OFFLINE_UUID) == null) {
                BLELogUtil.e(TAG, "pen service missing");
                // not a pen: the disconnect reports onConnectFailed
                gatt.disconnect();
                return;
            }
            // One GATT operation at a time: notify first, offline once that is written
            enableNotification(gatt, clientConfig(service, Constants.PEN_NOTIFY_UUID));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A failed write disconnects, and since mConnected is still false this is reported as
            // onConnectFailed.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            } else if (Constants.PEN_NOTIFY_UUID.equals(descriptor.getCharacteristic().getUuid())) {
                enableNotification(gatt, clientConfig(descriptor.getCharacteristic().getService(), Constants.PEN_OFFLINE_UUID));
            } else {
                // Reached only after the offline descriptor is written, so the pen is ready for
                // requests.
                mConnected = true;
                mPenSignal.onConnected();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (Constants.PEN_OFFLINE_UUID.equals(characteristic.getUuid())) {
                // false marks an offline packet for PenData.
                PenData.getInstance().splitNdk(value, false);
                mProgressNum++;
                if (mOfflineNum > 0) {
                    // The announced total is rounded down to tens, so the count may pass it
                    mPenSignal.onReceiveOfflineProgress(Math.min(100, mProgressNum * 100 / (mOfflineNum * 10)));
                }
            } else if (value[0] == (byte) 0xfc || value[0] == (byte) 0xfe) {
                PenData.getInstance().splitNdk(value, true);
            } else {
                // Every other notify value is a request reply.
                mCommandNotify.penNotifyCommand(value);
            }
        }
    };

    /**
     * The request timeouts, under the names PenCommandNotify cancels them by. Each one, when it
     * fires, reports the request's timeout through onException.
     */
    public class TimeOut {
        /**
         * Each field is its own Runnable object, so removing one from the handler leaves the
         * others pending.
         */
        public final Runnable mReqPenNameTimeOutRunnable = timeOut("pen name request"),
                mSetPenNameTimeOutRunnable = timeOut("set pen name"),
                mReqPenMacTimeOutRunnable = timeOut("pen MAC request"),
                mReqPenTimeTimeOutRunnable = timeOut("pen time request"),
                mSetPenTimeTimeOutRunnable = timeOut("set pen time"),
                mReqPenBatteryTimeOutRunnable = timeOut("pen battery request"),
                mReqPenUsedMemTimeOutRunnable = timeOut("pen used memory request"),
                mReqPenAutoOffTimeTimeOutRunnable = timeOut("pen auto-off time request"),
                mSetPenAutoOffTimeTimeOutRunnable = timeOut("set pen auto-off time"),
                mReqPenAutoOnModeTimeOutRunnable = timeOut("pen auto power-on mode request"),
                mSetPenAutoOnModeTimeOutRunnable = timeOut("set pen auto power-on mode"),
                mReqPenBeepTimeOutRunnable = timeOut("pen beep request"),
                mSetPenBeepTimeOutRunnable = timeOut("set pen beep"),
                mReqPenSensitivityTimeOutRunnable = timeOut("pen sensitivity request"),
                mSetPenSensitivityTimeOutRunnable = timeOut("set pen sensitivity"),
                mReqPenPressureTimeOutRunnable = timeOut("pen pressure request"),
                mReqPenFirmwareTimeOutRunnable = timeOut("pen Bluetooth firmware request"),
                mReqMCUPenFirmwareTimeOutRunnable = timeOut("pen MCU firmware request"),
                mReqCustomerIDTimeOutRunnable = timeOut("pen customer ID request"),
                mSetPenCustomerIDTimeOutRunnable = timeOut("set pen customer ID"),
                mReqPenOffLineDataListTimeOutRunnable = timeOut("offline data list request"),
                mSetPenFactoryRstTimeOutRunnable = timeOut("pen factory reset"),
                mSetPenOffLineConfirmTimeOutRunnable = timeOut("offline data confirm"),
                mDeleteOfflineDataTimeOutRunnable = timeOut("delete offline data"),
                mStopPenOffLineTransferTimeOutRunnable = timeOut("stop offline transfer"),
                mStartPenOffLineTransferTimeOutRunnable = timeOut("start offline transfer"),
                mContinueOfflineDataTransferTimeOutRunnable = timeOut("continue offline transfer"),
                mPauseOfflineDataTransferTimeOutRunnable = timeOut("pause offline transfer"),
                mReqPenTypeTimeOutRunnable = timeOut("pen type request"),
                mReqPenDotTypeTimeOutRunnable = timeOut("pen dot type request"),
                mSetPenPointParaTimeOutRunnable = timeOut("set pen point parameters"),
                mSetPenDotTypeTimeOutRunnable = timeOut("set pen dot type"),
                mReqPenDataTypeTimeOutRunnable = timeOut("pen data type request"),
                mReadPenMcuUniqueCodeTimeOutRunnable = timeOut("pen MCU unique code request"),
                mReqPenEnableLEDTimeOutRunnable = timeOut("pen LED enable request"),
                mSetPenEnableLEDTimeOutRunnable = timeOut("set pen LED enable"),
                mReqPenLEDTimeOutRunnable = timeOut("pen LED request"),
                mSetPenOtaTimeOutRunnable = timeOut("set pen OTA"),
                mWritePenSaveOfflineDataTimeOutRunnable = timeOut("set pen save offline data");

        private Runnable timeOut(String request) {
            // Runs on the main handler. Example: the MCU firmware timeout reports "pen MCU
            // firmware request timeout".
            return () -> mPenSignal.onException(new BLEException(request + " timeout"));
        }
    }
}
