/*
 * Tests what happens when a connected pen sends data. Each test runs connect() first, which builds
 * MainActivity, grabs BLECBModule from the live React context and hooks three sinks: JS events, a
 * proxy OnDataReceiveListener and PenData's test-data listener. This test instance is also
 * registered on EventBus, so its two on() methods collect element codes and errors. tearDown
 * unregisters it and turns split filtration back off, because PenData is reached through
 * getInstance() and filtrationSmoothsTheMoves turns it on for whoever comes next.
 */
package com.beltevo;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.beltevo.util.Events;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.pen.PenData;
import com.midera.tqlpencomm.pen.stub.StubPen;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// What the connected pen sends reaches JS, the module's listener and EventBus.
@RunWith(RobolectricTestRunner.class)
public class PenEventsTest {
    /**
     * The "dot" string of each onReceiveDot JS event, in arrival order.
     */
    private final List<String> jsDots = new ArrayList<>();
    /**
     * Listener calls whose first argument is not a Dot, kept as "methodName arg0", for example
     * "onReceivePenType 3".
     */
    private final List<String> calls = new ArrayList<>();
    private final List<Dot> dots = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();
    /**
     * Element codes as "code value" and error messages, in the order EventBus delivered them.
     */
    private final List<String> posted = new ArrayList<>();
    private StubPen pen;

    /** Starts the app and connects it to a pen of the given type through BLECBModule. */
    private void connect(int penType, boolean answers) {
        // Permissions are granted before the activity starts so that initBluetooth starts the
        // agent rather than asking MainActivity for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT);
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactApplicationContext ctx = MainApplication.getMyApp().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        BLECBModule m = ctx.getNativeModule(BLECBModule.class);
        ctx.addJSEventListener((name, data) -> {
            if (name.equals("onReceiveDot")) jsDots.add(((WritableMap) data).getString("dot"));
        });
        // One proxy handler serves every callback of the interface. Dots go to dots, everything
        // else to calls, and it reads args[0], so each callback it meets must have at least one
        // argument.
        m.setOnDataReceiveListener((BLECBModule.OnDataReceiveListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BLECBModule.OnDataReceiveListener.class}, (p, method, args) -> {
                    if (args[0] instanceof Dot) dots.add((Dot) args[0]);
                    else calls.add(method.getName() + " " + args[0]);
                    return null;
                }));
        PenData.getInstance().setOnTestDataListener(texts::add);
        EventBus.getDefault().register(this);
        // The pen must exist before connectToDevice, since its constructor puts the GATT
        // interceptor on the adapter's device for this address.
        pen = new StubPen("Pen", "AA:BB:CC:DD:EE:01");
        pen.setPenType(penType);
        pen.setAnswers(answers);
        m.initBluetooth();
        m.connectToDevice("AA:BB:CC:DD:EE:01");
        // Runs what the pen posted on the main looper: the connection, its MAC and type frames,
        // and the replies to the app's requests.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        PenData.getInstance().setIsSplitFiltration(false);
    }

    @Subscribe
    public void on(Events.ReceiveElementCode e) {
        posted.add(e.elementCode + " " + e.value);
    }

    @Subscribe
    public void on(Events.ReceiveError e) {
        posted.add(e.message);
    }

    /** A 0xfc move packet (0x60 layout) at dx, dy from the stroke's absolute point. */
    private static byte[] move(int dx, int dy, int force) {
        // dx and dy are shifted left by 2 into one byte each, so only 0 to 63 fit, and the force
        // is big-endian in bytes 7 and 8. For example, move(10, 0, 300) gives bytes 3 = 0x28, 5 =
        // 0, 7 = 0x01, 8 = 0x2c, the same layout as StubPen's own moves.
        return new byte[]{(byte) 0xfc, 0, 0x64, (byte) (dx << 2), 4, (byte) (dy << 2), 0, (byte) (force >> 8), (byte) force, 0};
    }

    /**
     * One line per dot, as "type x,y ids force". The four ids are joined with no separator, so
     * section 1, owner 3, book 5, page 7 read as "1357".
     */
    private List<String> summary() {
        List<String> out = new ArrayList<>();
        for (Dot d : dots) {
            out.add(d.type + " " + d.ab_x + "," + d.ab_y + " " + d.SectionID + d.OwnerID + d.BookID + d.PageID + " " + d.force);
        }
        return out;
    }

    @Test
    public void strokeReachesJsListenerAndTextListener() {
        connect(8, true);
        pen.sendStroke();
        assertEquals(Arrays.asList("PEN_DOWN 100.0,200.0 1357 500", "PEN_MOVE 110.0,205.0 1357 500",
                "PEN_MOVE 120.0,210.0 1357 500", "PEN_UP 120.0,210.0 1357 0"), summary());
        // The JS side got the same dots in the same order: each JS string equals that Dot's
        // toString.
        assertEquals(dots.toString(), "[" + String.join(", ", jsDots) + "]");
        assertEquals(4, texts.size());
        // Index 1 is the first move, the line for x 110, y 205.
        assertEquals(" Counter=2, X=110.0, Y=205.0, Force=500, Angle=0", texts.get(1));
    }

    // With filtration: the down dot as it was, the moves averaged by SmoothAlgorithm
    @Test
    public void filtrationSmoothsTheMoves() {
        connect(8, true);
        // Filtration is switched on only after connecting, so the connection itself runs
        // unfiltered.
        PenData.getInstance().setIsSplitFiltration(true);
        pen.sendNotify(StubPen.strokePackets()[0]);
        pen.sendNotify(StubPen.strokePackets()[1]);
        // Four raw moves with force 300, at x 110, 130, 120 and 140.
        for (int dx : new int[]{10, 30, 20, 40}) {
            pen.sendNotify(move(dx, 0, 300));
        }
        // The down dot comes out untouched, and the four moves yield only these two dots.
        assertEquals(Arrays.asList("PEN_DOWN 100.0,200.0 1357 500", "PEN_MOVE 111.0,200.0 1357 300",
                "PEN_MOVE 120.2,200.0 1357 300"), summary());
    }

    @Test
    public void offlineNotesReachTheListener() {
        // A type-3 pen, which the listener is told about as "onReceivePenType 3".
        connect(3, true);
        for (byte[] packet : StubPen.strokePackets()) {
            // The stroke goes over the offline characteristic instead of notify.
            pen.sendOffline(packet);
        }
        // Sent after all the offline packets. The expected calls end with onFinishedOfflineDown
        // true.
        pen.sendNotify(new byte[]{(byte) 0xC5, 1, 0});
        // 20 is StubPen's default offline count. Each of the five packets produces one progress
        // call, rising in steps of 5.
        assertEquals(Arrays.asList("onReceivePenType 3", "onOfflineDataNum 20", "onReceiveOfflineProgress 5",
                "onReceiveOfflineProgress 10", "onReceiveOfflineProgress 15", "onReceiveOfflineProgress 20", "onReceiveOfflineProgress 25",
                "onFinishedOfflineDown true"), calls);
        // The offline dots carry force 250 where the same packets read online give 500.
        assertEquals(Arrays.asList("PEN_DOWN 100.0,200.0 1357 250", "PEN_MOVE 110.0,205.0 1357 250",
                "PEN_MOVE 120.0,210.0 1357 250", "PEN_UP 120.0,210.0 1357 0"), summary());
        // Offline dots never reach JS.
        assertEquals(0, jsDots.size());
    }

    // Element codes (an OID2 index byte of 0x80 and an OID3 first byte of 0xC7 included) and a
    // request timeout reach EventBus
    @Test
    public void elementCodesAndErrorsReachEventBus() {
        // The pen does not answer, so the app's first request never gets a reply.
        connect(8, false);
        // Six seconds let that request time out, which shows up first in posted as the firmware
        // timeout message.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // The three frames map in order to the last three expected entries: an 8-byte code, a
        // 12-byte code ending 0x01 0x90, and a 12-byte code whose second half starts with 0xC7.
        pen.sendNotify(new byte[]{(byte) 0xE1, 8, 0, 0x00, 0x04, 0x08, 0x0c, 0x10, 0x00, 0x14, 0x00});
        pen.sendNotify(new byte[]{(byte) 0xE1, 12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x01, (byte) 0x90});
        pen.sendNotify(new byte[]{(byte) 0xE1, 12, 0, 1, 2, 3, 0x47, 4, 5, 6, (byte) 0xC7, (byte) 0x81, (byte) 0x82, (byte) 0x83});
        assertEquals(Arrays.asList("pen MCU firmware request timeout", "{index:5, SA:1, SB:2, SC:3, SD:4} 1108152156165",
                "{index:400, SA:0, SB:0, SC:0, SD:0} 400", "{index:33411, SA:0, SB:0, SC:192, SD:129} 3229713027"), posted);
    }
}
