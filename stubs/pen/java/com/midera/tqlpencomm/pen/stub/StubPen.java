// Stand-in for the pen, a Bluetooth LE device: it advertises, connects and answers through
// Robolectric's Bluetooth shadows (test sources only).
package com.midera.tqlpencomm.pen.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.midera.tqlpencomm.Constants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A pen in range, for tests. Public methods:
 * <ul>
 * <li>{@code StubPen(String name, String mac)}: the pen, found by the adapter under mac; when the app
 * calls connectGatt on it, it offers Constants' service (write, notify and offline characteristics)
 * and connects.</li>
 * <li>{@code advertise(int rssi)}: hands a scan result, whose record holds FF31323334, to every
 * running LE scan; {@code advertiseWithoutMarker(int rssi)}: the same without the marker (a device
 * that is not a pen).</li>
 * <li>{@code setPenType(int)} (default 8), {@code setOfflineCount(int)} (raw count in the 0xC1
 * reply, default 20), {@code setAnswers(boolean)} (false: requests get no reply).</li>
 * <li>{@code sendNotify(byte[])}: a frame on the notify
 * characteristic; {@code sendOffline(byte[])}: a packet on the offline characteristic;
 * {@code sendStroke()}: the packets of {@code strokePackets()} on the notify characteristic;
 * {@code sendShutdown()}: the shutdown notice 0x45 0x00.</li>
 * <li>{@code written()}: every frame the app wrote to the write characteristic;
 * {@code isConnected()}; {@code device()}; {@code gatt()} (null until the app connects).</li>
 * </ul>
 * The send methods deliver at once. What the pen does by itself is posted on the main looper
 * (run it with {@code shadowOf(getMainLooper()).idle()}), as a device answers later: the connection,
 * then, once both notifications are on, its MAC (0xA5, 6, mac bytes) and pen type (0xE5, 1, type);
 * the replies to requests: 0xDA gives 0xDB 07 01 00 02 03 00 04 01 (MCU "V23.4", flash 0x01),
 * 0xC0 gives 0xC1 04 and the count little-endian, 0x49 gives 0x4A 04 00 07 01 02 (tail 7, boot "1.2"),
 * so a type-8 pen ends at onReceivePenMcuVersion("V23.4.7").
 */
public class StubPen {

    /**
     * One stroke as SplitUtil reads it: 0xfe 0x01 absolute (0xa0 layout: SID 1, OID 3, BID 5, PID 7,
     * x 100, y 200), 0xfe 0x02 pen down (raw force 500), two 0xfc moves (+10/+5 and +20/+10 from the
     * absolute point: x 110 y 205, x 120 y 210), and a 0xfc with force 0 (pen up at x 120 y 210).
     */
    public static byte[][] strokePackets() {
        return new byte[][]{
                bytes(0xfe, 0x01, 0xa0, 0x4c, 0xae, 0x64, 0x00, 0x00, 0x03, 0x20),
                bytes(0xfe, 0x02, 0x00, 0x01, 0xf4, 0x01, 0x00, 0x00, 0x00, 0x00),
                bytes(0xfc, 0x00, 0x64, 0x28, 0x04, 0x14, 0x00, 0x01, 0xf4, 0x02),
                bytes(0xfc, 0x00, 0x64, 0x50, 0x04, 0x28, 0x00, 0x01, 0xf4, 0x03),
                bytes(0xfc, 0x00, 0x64, 0x50, 0x04, 0x28, 0x00, 0x00, 0x00, 0x04)};
    }

    private final String name;
    private final String mac;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<byte[]> written = new ArrayList<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final BluetoothGattService service = new BluetoothGattService(Constants.PEN_SERVICE_UUID,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic write = characteristic(Constants.PEN_WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE);
    private final BluetoothGattCharacteristic notify = characteristic(Constants.PEN_NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic offline = characteristic(Constants.PEN_OFFLINE_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private int penType = 8;
    private int offlineCount = 20;
    private boolean answers = true;

    public StubPen(String name, String mac) {
        this.name = name;
        this.mac = mac;
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        service.addCharacteristic(offline);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onGatt);
    }

    public void advertise(int rssi) {
        advertise(rssi, true);
    }

    public void advertiseWithoutMarker(int rssi) {
        advertise(rssi, false);
    }

    public void setPenType(int type) {
        penType = type;
    }

    public void setOfflineCount(int count) {
        offlineCount = count;
    }

    public void setAnswers(boolean answer) {
        answers = answer;
    }

    public void sendNotify(byte[] frame) {
        send(notify, frame);
    }

    public void sendOffline(byte[] packet) {
        send(offline, packet);
    }

    public void sendStroke() {
        for (byte[] packet : strokePackets()) {
            send(notify, packet);
        }
    }

    public void sendShutdown() {
        send(notify, bytes(0x45, 0x00));
    }

    public List<byte[]> written() {
        return written;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    public BluetoothDevice device() {
        return device;
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    private void advertise(int rssi, boolean marker) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(2);
        record.write(0x01);
        record.write(0x06);
        // manufacturer data (AD type 0xFF): the pens carry 31 32 33 34
        byte[] maker = marker ? bytes(0x05, 0xff, 0x31, 0x32, 0x33, 0x34) : bytes(0x05, 0xff, 0x41, 0x42, 0x43, 0x44);
        record.write(maker, 0, maker.length);
        byte[] local = name.getBytes();
        record.write(local.length + 1);
        record.write(0x09);
        record.write(local, 0, local.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(offline);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        main.post(() -> shadow.notifyConnection(mac));
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    private void answer(byte[] request) {
        switch (request[0]) {
            case (byte) 0xDA:
                sendNotify(bytes(0xDB, 0x07, 0x01, 0x00, 0x02, 0x03, 0x00, 0x04, 0x01));
                break;
            case (byte) 0xC0:
                sendNotify(bytes(0xC1, 0x04, offlineCount & 0xff, (offlineCount >> 8) & 0xff,
                        (offlineCount >> 16) & 0xff, (offlineCount >>> 24)));
                break;
            case 0x49:
                sendNotify(bytes(0x4A, 0x04, 0x00, 0x07, 0x01, 0x02));
                break;
            default:
                break;
        }
    }

    /** Passes every GATT event on to the app and plays the pen's side. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
            if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    && notifying.add(descriptor.getCharacteristic().getUuid()) && notifying.size() == 2) {
                byte[] macFrame = new byte[8];
                macFrame[0] = (byte) 0xA5;
                macFrame[1] = 6;
                String[] parts = mac.split(":");
                for (int i = 0; i < 6; i++) {
                    macFrame[2 + i] = (byte) Integer.parseInt(parts[i], 16);
                }
                main.post(() -> sendNotify(macFrame));
                main.post(() -> sendNotify(bytes(0xE5, 0x01, penType)));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] request = characteristic.getValue().clone();
            written.add(request);
            app.onCharacteristicWrite(g, characteristic, status);
            if (answers) {
                main.post(() -> answer(request));
            }
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, property,
                BluetoothGattCharacteristic.PERMISSION_WRITE | BluetoothGattCharacteristic.PERMISSION_READ);
        if (property == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
            c.addDescriptor(new BluetoothGattDescriptor(Constants.CLIENT_CONFIG_UUID,
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        }
        return c;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (byte) values[i];
        }
        return out;
    }
}
