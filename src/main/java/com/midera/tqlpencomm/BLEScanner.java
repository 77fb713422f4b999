package com.midera.tqlpencomm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

/**
 * BLE scan over the adapter's BluetoothLeScanner; each result goes to the listener with its raw
 * scan record.
 */
public class BLEScanner {

    public interface OnBLEScanListener {
        void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord);

        void onScanFailed(BLEException e);
    }

    private BluetoothLeScanner mScanner;
    private OnBLEScanListener mListener;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes();
            mListener.onScanResult(result.getDevice(), result.getRssi(), record);
        }

        @Override
        public void onScanFailed(int errorCode) {
            mListener.onScanFailed(new BLEException("scan failed, error code " + errorCode));
        }
    };

    public void startScan(BluetoothAdapter adapter, OnBLEScanListener listener) {
        // a running scan is stopped first: the same callback cannot be started twice
        stopScan();
        mListener = listener;
        if (adapter == null) {
            listener.onScanFailed(new BLEException("Bluetooth is not available"));
            return;
        }
        // The LE scanner is null while Bluetooth is off
        mScanner = adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (mScanner == null) {
            listener.onScanFailed(new BLEException("Bluetooth is off"));
            return;
        }
        mScanner.startScan(mScanCallback);
    }

    public void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            mScanner = null;
        }
    }
}
