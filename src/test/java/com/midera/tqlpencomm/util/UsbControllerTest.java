/*
 * Tests UsbController against Robolectric's UsbManager shadow. attachPen registers a device with
 * one interface and two interrupt endpoints, with or without permission. controller() routes the
 * four callbacks into blocking queues, so the tests can wait on reports that arrive after
 * connectUsbDevice returns. connectUsbDevice picks the device by vendor and product id. Once
 * connected, incoming reports pass through the connection shadow to receiveData, and sendCommand
 * writes to the OUT endpoint.
 */
package com.midera.tqlpencomm.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UsbControllerTest {

    /**
     * Connection events as text, for example "success 130-T41A" or "failed usb device id error".
     */
    private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
    /**
     * Raw reports passed to receiveData.
     */
    private final BlockingQueue<byte[]> reports = new LinkedBlockingQueue<>();

    private UsbController controller() {
        UsbController controller = new UsbController(RuntimeEnvironment.getApplication());
        controller.setUsbCallbackListener(new UsbController.UsbCallbackListener() {
            public void connectionSuccess(String penType) { calls.add("success " + penType); }
            public void connectionFailed(String errorMes) { calls.add("failed " + errorMes); }
            public void disconnection() { calls.add("disconnection"); }
            public void receiveData(byte[] data) { reports.add(data); }
        });
        return controller;
    }

    /** A USB pen whose first interface has an interrupt OUT and an interrupt IN endpoint (4-byte reports). */
    private static void attachPen(int vid, int pid, boolean granted) {
        // Interface class 3 is the USB HID class.
        UsbInterface usbInterface = new UsbInterface(0, 0, "pen", 3, 0, 0);
        // Bit 7 of the endpoint address gives the direction, so 0x01 is OUT and 0x81 is IN. Both
        // take 4-byte packets.
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 4, 1),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 4, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vid, pid, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{configuration}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // granted decides whether the app already holds permission for this device.
        shadowOf(manager).addOrUpdateUsbDevice(device, granted);
    }

    @Test
    public void connectedPenReportsAndTakesCommands() throws Exception {
        attachPen(0x0C45, 0x7099, true);
        UsbController controller = controller();
        controller.connectUsbDevice(0x0C45, 0x7099);
        // This vendor and product pair is reported as pen type "130-T41A".
        assertEquals("success 130-T41A", calls.poll());

        // The connection is a private field, read through reflection so the test can feed it data
        // and read what was sent.
        UsbDeviceConnection connection = ReflectionHelpers.getField(controller, "mUsbDeviceConnection");
        shadowOf(connection).writeIncomingData(new byte[]{0x55, 1, 2, 3});
        shadowOf(connection).writeIncomingData(new byte[]{(byte) 0xd0, 4, 5, 6});
        // The report starting 0x55 is not passed on, and only the 0xd0 report arrives. The poll
        // waits up to 10 s.
        assertArrayEquals(new byte[]{(byte) 0xd0, 4, 5, 6}, reports.poll(10, TimeUnit.SECONDS));

        controller.sendCommand(new byte[]{0x30, 0x31});
        byte[] sent = new byte[2];
        // The bytes sent on the OUT endpoint match the command exactly.
        shadowOf(connection).readOutgoingData(sent);
        assertArrayEquals(new byte[]{0x30, 0x31}, sent);
        // Sending a command produces no report.
        assertNull(reports.poll());
        controller.close();
    }

    @Test
    public void idsOfNoAttachedDeviceFail() {
        attachPen(0x0C45, 0x7099, true);
        controller().connectUsbDevice(0x1234, 0x5678);
        // No attached device has these ids, so the controller reports the id error.
        assertEquals("failed usb device id error", calls.poll());
    }

    // Without permission the request's answer can reach only this app, and the system can still fill it in.
    @Test
    public void permissionRequestGoesToThisAppOnly() {
        attachPen(0x0C45, 0x7099, false);
        controller().connectUsbDevice(0x0C45, 0x7099);
        Context app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns only an existing matching PendingIntent, so a non-null result
        // shows the controller made a broadcast for this action limited to this package.
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent(UsbController.ACTION_USB_PERMISSION)
                .setPackage(app.getPackageName()), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(request);
        // The request is mutable, so the system can add the permission result to it.
        assertFalse(shadowOf(request).isImmutable());
        // No callback fires while the permission answer is still pending.
        assertNull(calls.poll());
    }
}
