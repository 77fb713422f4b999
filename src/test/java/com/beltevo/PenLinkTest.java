/*
 * Tests the Bluetooth side of BLECBModule against StubPen. It covers permission checks in
 * initBluetooth and startScan, the pen list built from scan results, connect and disconnect, the
 * requests a type-8 pen answers after connecting, and MyTqlListener installed on PenCommAgent.
 * Every test first calls start(), which switches the adapter on, builds MainActivity and records
 * every JS event in names and payloads at the same index, a pairing that last() depends on.
 * StubPen's posted actions run only when the main looper is idled.
 */
package com.beltevo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.midera.tqlpencomm.BLEException;
import com.midera.tqlpencomm.PenCommAgent;
import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.pen.stub.StubPen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PenLinkTest {
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * Kept in this order because initBluetoothNeedsPermissions compares it element by element with
     * the permissions MainActivity requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
    /**
     * Same index as payloads: names.get(i) is the event whose data is payloads.get(i).
     */
    private final List<String> names = new ArrayList<>();
    private final List<Object> payloads = new ArrayList<>();
    /**
     * What the MyTqlListener override in myTqlListenerLogsConnectionAndTimeout receives.
     */
    private final List<String> heard = new ArrayList<>();
    private MainActivity activity;
    private BLECBModule m;

    /**
     * With granted false, no permission is granted, so initBluetooth asks for them and leaves the
     * agent unstarted.
     */
    private void start(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        shadowOf(adapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext ctx = MainApplication.getMyApp().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        ctx.addJSEventListener((name, payload) -> {
            names.add(name);
            payloads.add(payload);
        });
        m = ctx.getNativeModule(BLECBModule.class);
    }

    private BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * The payload of the most recent event with this name. If no such event was sent, lastIndexOf
     * gives -1 and get throws.
     */
    private WritableMap last(String name) {
        return (WritableMap) payloads.get(names.lastIndexOf(name));
    }

    // Without permissions initBluetooth asks MainActivity for them and leaves the agent unstarted.
    @Test
    public void initBluetoothNeedsPermissions() {
        start(false);
        m.initBluetooth();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Permissions exist now, but the agent was not started by the first initBluetooth, so the
        // scan fails.
        m.startScan();
        assertEquals("Bluetooth is not available", last("ScanFailed").getString("error"));
        // A second initBluetooth, now with permissions, starts the agent, and the scan registers
        // one callback.
        m.initBluetooth();
        m.startScan();
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());

        // Android 11 and older have no Bluetooth scan and connect permissions: location is enough.
        m.stopScanDevice();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // SDK_INT is set to R (API 30). The finally block puts it back to VANILLA_ICE_CREAM even
        // if startScan throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            m.startScan();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
        assertEquals(1, shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    // Only advertisements with the pen marker are listed, each pen once; Bluetooth off fails the scan.
    @Test
    public void scanListsPensOnce() {
        start(true);
        StubPen a = new StubPen("PenA", MAC);
        StubPen b = new StubPen("PenB", "AA:BB:CC:DD:EE:02");
        StubPen other = new StubPen("Watch", "AA:BB:CC:DD:EE:03");
        m.initBluetooth();
        m.startScan();
        // PenA advertises twice, at -50 and -55, and the device without the marker is advertised
        // between them.
        a.advertise(-50);
        other.advertiseWithoutMarker(-40);
        b.advertise(-60);
        a.advertise(-55);
        // One event per new pen. The unmarked device and PenA's second advertisement add none.
        assertEquals(2, names.size());
        // The first event lists PenA with the RSSI of its first advertisement.
        assertEquals(-50, ((WritableMap) payloads.get(0)).getArray("deviceList").getMap(0).getInt("RSSI"));
        WritableArray list = last("BluetoothDeviceFound").getArray("deviceList");
        assertEquals(2, list.size());
        assertEquals("PenA", list.getMap(0).getString("name"));
        assertEquals(MAC, list.getMap(0).getString("macAddress"));
        assertEquals("AA:BB:CC:DD:EE:02", list.getMap(1).getString("macAddress"));
        assertEquals(-60, list.getMap(1).getInt("RSSI"));
        m.stopScanDevice();
        // Stopping removes the scan callback.
        assertTrue(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        // With the adapter off, startScan reports a different error from the unstarted agent's.
        shadowOf(adapter()).setEnabled(false);
        m.startScan();
        assertEquals("Bluetooth is off", last("ScanFailed").getString("error"));
    }

    /**
     * The pen is made before connectToDevice so the connection reaches its interceptor. idle then
     * runs the connection, the MAC and type frames and the request replies.
     */
    private StubPen connectedPen() {
        start(true);
        StubPen pen = new StubPen("PenA", MAC);
        m.initBluetooth();
        m.connectToDevice(MAC);
        shadowOf(getMainLooper()).idle();
        return pen;
    }

    // Connect, name query and disconnect reach JS; a malformed address never connects.
    @Test
    public void connectAndDisconnect() {
        StubPen pen = connectedPen();
        assertEquals(MAC, last("DeviceConnected").getString("device"));
        List<Object> answer = new ArrayList<>();
        // The callback receives the connected MAC as its first argument.
        m.getDeviceName(args -> answer.add(args[0]));
        assertEquals(List.of(MAC), answer);
        m.disconnectDevice();
        assertEquals("deviceDidDisConnect", names.get(names.size() - 1));
        assertFalse(pen.isConnected());

        // Cleared so that only events caused by the malformed address are checked.
        names.clear();
        m.connectToDevice("not-a-mac");
        shadowOf(getMainLooper()).idle();
        assertFalse(names.contains("DeviceConnected"));
    }

    // A type-8 pen is asked its MCU version, then its test version; the shutdown notice disconnects.
    @Test
    public void replyChainAndShutdown() {
        StubPen pen = connectedPen();
        // Exactly two requests: the MCU version (0xDA) first, then the test version (0x49).
        assertEquals(2, pen.written().size());
        assertArrayEquals(new byte[]{(byte) 0xDA, 0}, pen.written().get(0));
        assertArrayEquals(new byte[]{0x49, 0}, pen.written().get(1));
        // PenStatus is reached through GetInstance and read after the replies are handled.
        PenStatus status = PenStatus.GetInstance();
        // From the pen's 0xE5 type frame, which carries StubPen's default type 8.
        assertEquals(8, status.mPenMold);
        assertEquals("V23.4", status.mPenMcuVersion);
        // The 0x4A reply's tail 7 is appended to the version from the 0xDB reply.
        assertEquals("23.4.7", status.mCurrentPenMcuVersion);
        // The shutdown notice alone ends the connection; no disconnect call is needed.
        pen.sendShutdown();
        assertEquals("deviceDidDisConnect", names.get(names.size() - 1));
    }

    // MyTqlListener as the agent's listener logs the connection; a request the pen does
    // not answer reports its timeout to that listener, and a flash type reply of 0x80 reads as type 1.
    @Test
    public void myTqlListenerLogsConnectionAndTimeout() {
        start(true);
        StubPen pen = new StubPen("PenA", MAC);
        // No requests are answered, so the MCU request runs into its timeout.
        pen.setAnswers(false);
        PenCommAgent agent = PenCommAgent.GetInstance(RuntimeEnvironment.getApplication());
        // Only these two methods are overridden, so the connection log still comes from
        // MyTqlListener itself.
        agent.setTQLPenSignalListener(new MyTqlListener() {
            @Override
            public void onException(BLEException e) {
                heard.add(e.getMessage());
            }

            @Override
            public void onReceivePenFlashType(int type, int value) {
                heard.add("flash " + type + " " + value);
            }
        });
        m.initBluetooth();
        m.connectToDevice(MAC);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("MyTqlListener").stream().anyMatch(l -> l.msg.equals("onConnected()..连接成功回调")));
        // Right after connecting, before any time passes, there is no exception yet.
        assertTrue(heard.isEmpty());
        // Ten seconds of main-looper time are enough for the request timeout to reach onException.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(List.of("pen MCU firmware request timeout"), heard);
        pen.sendNotify(new byte[]{0, 0x17, 0x63, 0, 0, (byte) 0x80});
        // Index 1, because the timeout message is already at index 0.
        assertEquals("flash 1 128", heard.get(1));
    }
}
