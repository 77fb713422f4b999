/*
 * Connects to a USB pen device through Android's UsbManager and moves bytes to and from it on
 * pooled worker threads. A caller sets the vendor and product ids, then connectUsbDevice finds the
 * device and asks for permission if needed. connect claims interface 0, picks interrupt endpoints
 * by direction and starts two loops: one queues incoming packets whose first byte is one of three
 * header values, the other hands that queue to the listener. Commands and an optional heartbeat go
 * out by bulk transfer when the pen type has an OUT endpoint, otherwise by control transfer. stop
 * halts the loops and empties the queue, and close also releases the interface and the connection.
 */
package com.midera.tqlpencomm.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 用法
 * UsbController usbController = new UsbController(context);
 * usbController.setUsbCallbackListener(mUsbCallbackListener);
 * usbController.connectUsbDevice(vendorId, productId);
 */

public class UsbController {
    public static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final String TAG = "UsbController";
    /**
     * Created lazily by getInstance with double-checked locking; volatile so another thread that
     * sees the reference also sees a fully built object.
     */
    private static volatile UsbController instance;
    /**
     * Default ids used by findUsbDevice() and disconnectionUsbDevice() until setId or
     * connectUsbDevice(int, int) replaces them; connectUsbDevice(UsbDevice) turns away any device
     * whose ids differ from these.
     */
    private int vendorId = 0x0C45;
    private int productId = 0x7099;
    /**
     * Set by getEndpoints from the endpoint count and passed to connectionSuccess; the heartbeat
     * and command runnables read it to choose between a bulk and a control transfer.
     */
    private String penType = "130-T41A";
    private Context mContext;
    private UsbManager mUsbManager;
    UsbDevice currentUsbDevice;
    private UsbInterface mUsbInterface;
    private UsbDeviceConnection mUsbDeviceConnection;
    private UsbEndpoint mUsbEndpointIn, mUsbEndpointOut;
    private UsbCallbackListener mUsbCallbackListener;
    private ReceiveDataRunnable mReceiveDataRunnable;
    private OutputDataRunnable mOutputDataRunnable;
    private HeartbeatRunnable mHeartbeatRunnable;
    /**
     * Fair bounded buffer of at most 20 received packets between the receive loop and the output
     * loop; put blocks the receive thread while it is full.
     */
    private ArrayBlockingQueue queueOnLine;
    /**
     * With no core threads, no practical maximum and a SynchronousQueue, each execute hands its
     * task to an idle thread or starts a new one, and idle threads end after 3 seconds. This lets
     * the receive, output and heartbeat loops run side by side with one-shot send tasks.
     */
    private ThreadPoolExecutor mThreadPool;
    /**
     * Each is made once per controller and bound to an endpoint in getEndpoints; the receive loop
     * reuses mUsbRequestIn for every read.
     */
    private UsbRequest mUsbRequestIn, mUsbRequestOut;

    /**
     * Only the first call's context is kept; later calls ignore their argument and return the same
     * controller.
     */
    public static UsbController getInstance(Context context) {
        if (instance == null) {
            synchronized (UsbController.class) {
                if (instance == null) {
                    instance = new UsbController(context);
                }
            }
        }
        return instance;
    }

    /**
     * Only builds helpers; no device is opened until connectUsbDevice or connect runs.
     */
    public UsbController(Context context) {
        mContext = context;
        if (mUsbManager == null) {
            BLELogUtil.i(TAG, "mUsbManager == null");
            mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        }
        if (queueOnLine == null) {
            BLELogUtil.i(TAG, "queueOnLine == null");
            queueOnLine = new ArrayBlockingQueue(20, true);
        }

        if (mThreadPool == null) {
            mThreadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 3L,
                    TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }

        if (mUsbRequestIn == null)
            mUsbRequestIn = new UsbRequest();
        if (mUsbRequestOut == null)
            mUsbRequestOut = new UsbRequest();
    }

    /**
     * Returns this so calls can be chained. New ids do not touch a connection that is already
     * open, but they change which device disconnectionUsbDevice will act on.
     */
    public UsbController setId(int vid, int pid) {
        this.vendorId = vid;
        this.productId = pid;
        return this;
    }

    public void setUsbCallbackListener(UsbCallbackListener usbCallbackListener) {
        mUsbCallbackListener = usbCallbackListener;
    }

    /**
     * 通过USB连接发送指令
     *
     * @param sendCommand byte[]指令
     */
    public synchronized void sendCommand(byte[] sendCommand) {
        try {
            // Because the method is synchronized, this pause spaces out callers: three quick calls
            // are handed to the pool about 150, 300 and 450 ms after the first begins. The
            // transfer itself runs on a pool thread, so the caller does not wait for it.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mThreadPool.execute(new SendCommandRunnable(sendCommand));
    }

    /**
     * 断开USB连接
     */
    public void disconnectionUsbDevice() {
        // This acts only when the current device matches the ids last set. close() ends the threads,
        // then releases the interface and the connection.
        if (currentUsbDevice != null && currentUsbDevice.getVendorId() == vendorId && currentUsbDevice.getProductId() == productId) {
            // The listener hears of the disconnection before the loops are stopped and the
            // connection is released.
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.disconnection();
            }
            close();
        }
    }

    /**
     * 查找USB设备
     */
    public UsbDevice findUsbDevice() {
        return findUsbDevice(vendorId, productId);
    }

    /**
     * find the connected device with the given ids
     *
     * @param vid
     * @param pid
     */
    public UsbDevice findUsbDevice(int vid, int pid) {
        if (mUsbManager == null)
            return null;
        UsbDevice checkDevice = null;
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
        // When several attached devices share the ids, the last one met in the map is returned;
        // when none match, the result is null.
        for (UsbDevice device : deviceList.values()) {
            if (device == null) {
                continue;
            }
            if (device.getVendorId() == vid && device.getProductId() == pid)
                checkDevice = device;
        }
        return checkDevice;
    }

    public UsbDevice getCurrentUsbDevice() {
        return currentUsbDevice;
    }

    /**
     * 尝试连接USB设备
     *
     * @param usbDevice
     */
    public void connectUsbDevice(UsbDevice usbDevice) {
        // A null device is ignored without any callback. The device is stored as current even when
        // permission is missing or the ids differ, and disconnectionUsbDevice later compares
        // against it.
        if (usbDevice != null) {
            currentUsbDevice = usbDevice;
            if (mUsbManager.hasPermission(usbDevice)) {
                //连接上USB设备
                BLELogUtil.i(TAG, "有权限");
                // This overload does not call setId, so it checks against whatever ids are already
                // stored.
                if (usbDevice.getVendorId() == vendorId && usbDevice.getProductId() == productId) {
                    //开始通信连接
                    connect(usbDevice);
                } else {
                    if (mUsbCallbackListener != null) {
                        mUsbCallbackListener.connectionFailed("usb device id error");
                    }
                }
            } else {
                //请求权限会弹出USB权限提示框
                BLELogUtil.i(TAG, "没权限");
                requestPermission(usbDevice);
            }
        }
    }

    /**
     * 尝试连接USB设备
     *
     * @param vid
     * @param pid
     */
    public void connectUsbDevice(int vid, int pid) {
        // Storing the ids first makes later findUsbDevice() and disconnectionUsbDevice() calls use
        // them.
        setId(vid, pid);
        UsbDevice usbDevice = findUsbDevice(vid, pid);
        // When permission is missing, currentUsbDevice is left unchanged here and nothing
        // connects; the caller has to call again after the permission broadcast arrives.
        if (usbDevice != null) {
            if (mUsbManager.hasPermission(usbDevice)) {
                //连接上USB设备
                currentUsbDevice = usbDevice;
                connect(usbDevice);
            } else {
                //请求权限会弹出USB权限提示框
                requestPermission(usbDevice);
            }
        } else {
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed("usb device id error");
            }
        }
    }

    /**
     * The intent names this app's package, so only this app can receive or fill it; it stays
     * mutable because the system adds the device and the result to it. The result comes back as a
     * broadcast with ACTION_USB_PERMISSION; connect runs only on a later call that finds the
     * permission granted.
     */
    private void requestPermission(UsbDevice usbDevice) {
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_MUTABLE);
        mUsbManager.requestPermission(usbDevice, pendingIntent);
    }

    /**
     * Open the connection device
     *
     * @param usbDevice
     */
    public boolean connect(UsbDevice usbDevice) {
        BLELogUtil.i(TAG, "connectUsbDevices(UsbDevice device)");
        if (mUsbManager == null || usbDevice == null) {
            BLELogUtil.i(TAG, "mUsbManager == null || device == null");
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed("usbManager == null || usbDevice == null");
            }
            return false;
        }

        // Only the device's first interface is claimed and searched for endpoints.
        mUsbInterface = usbDevice.getInterface(0);
        if (mUsbInterface == null) {
            BLELogUtil.i(TAG, "mUsbInterface == null");
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed("usbInterface == null");
            }
            return false;
        }

        try {
            mUsbDeviceConnection = mUsbManager.openDevice(usbDevice);

            // The true argument asks the system to detach any kernel driver bound to the interface
            // so that this app can claim it.
            boolean result = mUsbDeviceConnection.claimInterface(mUsbInterface, true);
            BLELogUtil.i(TAG, "打开传输端点" + result);

            if (result) {
                // Endpoints and their requests must be bound before the receive loop starts, since
                // ReceiveDataRunnable reads mUsbEndpointIn's packet size and queues mUsbRequestIn.
                getEndpoints(mUsbInterface);
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionSuccess(penType);
                }
                // Without an interrupt IN endpoint no receive loop can run, so connect returns
                // false here without starting threads.
                if (mUsbEndpointIn == null) {
                    BLELogUtil.i(TAG, "mUsbEndpointIn == null");
                    if (mUsbCallbackListener != null) {
                        mUsbCallbackListener.connectionFailed("usbEndpointIn == null");
                    }
                    return false;
                }
                receiveData(mUsbDeviceConnection);
                return true;
            } else {
                // Closing after a failed claim keeps the device from staying open with nothing
                // using it.
                mUsbDeviceConnection.close();
                if (mUsbCallbackListener != null) {
                    mUsbCallbackListener.connectionFailed("claimInterface() is failed");
                }
                return false;
            }
        } catch (Exception e) {
            // openDevice returns null when the device cannot be opened, so the resulting exception
            // from claimInterface also lands here and its message goes to the listener.
            if (mUsbDeviceConnection != null) {
                mUsbDeviceConnection.close();
            }
            if (mUsbCallbackListener != null) {
                mUsbCallbackListener.connectionFailed(e.getMessage());
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 循环接收数据
     *
     * @param usbDeviceConnection
     */
    private void receiveData(UsbDeviceConnection usbDeviceConnection) {
        // Each connect makes new runnables and overwrites these references, so stop() reaches only
        // the latest pair.
        mReceiveDataRunnable = new ReceiveDataRunnable(usbDeviceConnection);
        mOutputDataRunnable = new OutputDataRunnable();
        mThreadPool.execute(mReceiveDataRunnable);
        mThreadPool.execute(mOutputDataRunnable);
    }

    /**
     * 获取端口，初始化端点
     *
     * @param usbInterface
     */
    private void getEndpoints(UsbInterface usbInterface) {
        BLELogUtil.i(TAG, "getEndpoints: " + usbInterface.getEndpointCount());
        if (usbInterface != null) {
            int count = usbInterface.getEndpointCount();
            // Two or more endpoints select the first pen type and take the interrupt IN and OUT
            // endpoints; a single endpoint selects the other type, which gets only an IN endpoint
            // and therefore sends by control transfer. Non-interrupt endpoints are skipped, and if
            // several share a direction the last one wins.
            if (count > 1) {
                penType = "130-T41A";
                for (int i = 0; i < count; i++) {
                    UsbEndpoint ep = usbInterface.getEndpoint(i);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                            mUsbEndpointIn = ep;
                            boolean initialize = mUsbRequestIn.initialize(mUsbDeviceConnection, ep);
                            BLELogUtil.i(TAG, penType + " ep.getDirection() == UsbConstants.USB_DIR_IN initialize = " + initialize);
                        } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            mUsbEndpointOut = ep;
                            boolean initialize = mUsbRequestOut.initialize(mUsbDeviceConnection, ep);
                            BLELogUtil.i(TAG, penType + " ep.getDirection() == UsbConstants.USB_DIR_OUT initialize = " + initialize);
                        }
                    }
                }
            } else {
                penType = "TQL-Q01";
                UsbEndpoint ep0 = usbInterface.getEndpoint(0);
                if (ep0.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (ep0.getDirection() == UsbConstants.USB_DIR_IN) {
                        mUsbEndpointIn = ep0;
                        boolean initialize = mUsbRequestIn.initialize(mUsbDeviceConnection, ep0);
                        BLELogUtil.i(TAG, penType + " ep.getDirection() == UsbConstants.USB_DIR_IN initialize = " + initialize);
                    }
                }
            }
        }
    }

    /**
     * Each call starts another loop and replaces the stored reference, so stop() can end only the
     * most recent heartbeat.
     */
    public void startHeartbeat(byte[] bytes) {
        mHeartbeatRunnable = new HeartbeatRunnable(bytes);
        mThreadPool.execute(mHeartbeatRunnable);
    }

    /**
     * Each loop ends at its next flag check rather than at once; clearing the queue drops packets
     * that were received but not yet delivered.
     */
    public void stop() {
        Log.i(TAG, "close USB Connection");
        if (mReceiveDataRunnable != null) {
            mReceiveDataRunnable.stopMe();
        }
        if (mHeartbeatRunnable != null) {
            mHeartbeatRunnable.stopMe();
        }
        if (mOutputDataRunnable != null)
            mOutputDataRunnable.stopMe();
        if (queueOnLine != null) {
            if (!queueOnLine.isEmpty()) {
                queueOnLine.clear();
            }
        }
    }

    /**
     * Release and close happen only while an interface is held, and mUsbInterface is then cleared,
     * so a second close does no more than stop().
     */
    public void close() {
        stop();
        if (mUsbDeviceConnection != null) {
            if (mUsbInterface != null) {
                mUsbDeviceConnection.releaseInterface(mUsbInterface);
                mUsbDeviceConnection.close();
                mUsbInterface = null;
            }
        }
    }

    private class ReceiveDataRunnable implements Runnable {
        /**
         * stopMe() clears it. The flag is checked once per pass, so a thread blocked in requestWait
         * or put ends only after that call returns.
         */
        private volatile Boolean isRunning = true;
        private UsbDeviceConnection mUsbDeviceConnection;

        public ReceiveDataRunnable(UsbDeviceConnection usbDeviceConnection) {
            this.mUsbDeviceConnection = usbDeviceConnection;
        }

        public void stopMe() {
            isRunning = false;
        }

        @Override
        public void run() {
            try {
                while (isRunning) {
                    // A new buffer per pass, sized to the endpoint's largest packet, lets each
                    // queued packet keep its own array after put.
                    Thread.sleep(1);
                    ByteBuffer data = ByteBuffer.allocate(mUsbEndpointIn.getMaxPacketSize());
                    mUsbRequestIn.queue(data, data.capacity());
                    // requestWait blocks until a queued request on this connection completes; the
                    // buffer is read only when the completed request is the IN request.
                    if (mUsbDeviceConnection.requestWait() == mUsbRequestIn) {
                        byte[] bytes = data.array();
                        // & 0xff turns the signed byte into 0 to 255 before the match: a first
                        // byte of -47 becomes 0xd1 and the packet is queued, while 0x00 is
                        // dropped. The whole array is queued, so its length is the largest packet
                        // size even when fewer bytes arrived.
                        int i = bytes[0] & 0xff;
                        if (i == 0xd0 || i == 0xd1 || i == 0xd2) {
                            queueOnLine.put(bytes);
                        }
                    }

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class OutputDataRunnable implements Runnable {
        private volatile Boolean isRunning = true;

        public void stopMe() {
            isRunning = false;
        }

        @Override
        public void run() {
            byte[] bytes;

            try {
                while (isRunning) {
                    Thread.sleep(5);
                    // The inner loop hands over every queued packet before the flag is checked
                    // again, so stopMe takes effect only once the queue is seen empty.
                    while (!queueOnLine.isEmpty()) {
                        bytes = (byte[]) queueOnLine.take();
                        if (bytes != null) {
                            synchronized (bytes) {
                                if (bytes != null && mUsbCallbackListener != null) {
                                    // receiveData runs on this pool thread, so a listener that
                                    // touches the UI has to move to the main thread itself.
                                    mUsbCallbackListener.receiveData(bytes);
                                }
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class HeartbeatRunnable implements Runnable {
        private volatile Boolean isRunning = true;
        private byte[] mBytes;

        public HeartbeatRunnable(byte[] bytes) {
            this.mBytes = bytes;
        }

        public void stopMe() {
            isRunning = false;
        }

        @Override
        public void run() {

            try {
                while (isRunning) {
                    // The wait comes before each send, so the first heartbeat goes out about 2
                    // seconds after startHeartbeat.
                    Thread.sleep(2000);
                    // The single-endpoint type has no OUT endpoint, so its heartbeat is a control
                    // transfer, and the mUsbEndpointIn check only confirms that endpoints were set
                    // up. Both branches time out after 2000 ms; a result of 0 or less is logged as
                    // a failure and the loop keeps going.
                    if (penType.equals("TQL-Q01")) {
                        if (mUsbDeviceConnection != null && mUsbEndpointIn != null && mBytes != null) {
                            int result = mUsbDeviceConnection.controlTransfer(0x21, 0x09, 0x200, 0, mBytes, mBytes.length, 2000);
                            BLELogUtil.i(TAG, result <= 0 ? "发送心跳失败" : "发送心跳成功");
                        }
                    } else {
                        if (penType.equals("130-T41A") && mUsbDeviceConnection != null && mUsbEndpointOut != null) {
                            BLELogUtil.i(TAG, "发送心跳");
                            if (mBytes != null) {
                                int result = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, mBytes, mBytes.length, 2000);
                                BLELogUtil.i(TAG, result <= 0 ? "发送心跳失败" : "发送心跳成功");
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private class SendCommandRunnable implements Runnable {

        private byte[] bytes;

        public SendCommandRunnable(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public void run() {
            // Uses the same choice of transfer as the heartbeat, but a timeout of 0 sets no time
            // limit, so a transfer the device never completes keeps this pool thread waiting.
            if (penType.equals("130-T41A")) {
                if (mUsbDeviceConnection != null && mUsbEndpointOut != null && bytes != null) {
                    int result = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, bytes, bytes.length, 0);
                    BLELogUtil.i(TAG, result <= 0 ? "发送指令失败" : "发送指令成功");
                }
            } else {
                if (penType.equals("TQL-Q01")) {
                    if (mUsbDeviceConnection != null && mUsbEndpointIn != null && bytes != null) {
                        int result = mUsbDeviceConnection.controlTransfer(0x21, 0x09, 0x200, 0, bytes, bytes.length, 0);
                        BLELogUtil.i(TAG, result <= 0 ? "发送指令失败" : "发送指令成功");
                    }
                }
            }
        }
    }

    /**
     * The connection callbacks run on the thread that calls connect, connectUsbDevice or
     * disconnectionUsbDevice, while receiveData runs on the output loop's pool thread.
     */
    public interface UsbCallbackListener {
        /**
         * connection successful
         *
         * @param penType
         */
        void connectionSuccess(String penType);

        /**
         * connection failed
         *
         * @param errorMes
         */
        void connectionFailed(String errorMes);

        /**
         * disconnection
         */
        void disconnection();

        /**
         * received data
         */
        void receiveData(byte[] data);
    }


}
