// The start, a stand-in for a phone and its user: it launches the app under Robolectric (its
// Android host) as Android would, with the stand-in pen in range, plays the JS side through the
// React Native stand-in's host part, and prints each event that JS receives.
package com.beltevo.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Looper;

import com.beltevo.BLECBModule;
import com.beltevo.R;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.midera.tqlpencomm.pen.stub.StubPen;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final String PEN_MAC = "C0:FF:EE:00:12:AB";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user has granted location and Bluetooth, and Bluetooth is on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        StubPen pen = new StubPen("TQL-Pen", PEN_MAC);

        Activity launcher = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("screen: " + launcher.getClass().getSimpleName() + ", dialog 温馨提示, tap 同意");
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        Activity main = launch(shadowOf(launcher).getNextStartedActivity());
        System.out.println("screen: " + main.getClass().getSimpleName());

        ReactApplicationContext js = ((ReactApplication) app).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        js.addJSEventListener((name, payload) -> System.out.println("JS event " + name + ": " + payload));
        BLECBModule pens = js.getNativeModule(BLECBModule.class);
        System.out.println("JS: initBluetooth, startScan");
        pens.initBluetooth();
        pens.startScan();
        pen.advertise(-48);
        pens.stopScanDevice();
        System.out.println("JS: connectToDevice " + PEN_MAC);
        pens.connectToDevice(PEN_MAC);
        idle();
        System.out.println("pen: one stroke");
        pen.sendStroke();
        idle();
        System.out.println("JS: disconnectDevice");
        pens.disconnectDevice();
        idle();
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
