/*
 * Starts the real MainActivity under Robolectric, then looks the native modules up by their JS
 * names in the live React context.
 */
package com.beltevo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ReactApplicationContext;
import com.midera.tqlpencomm.PenCommAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    // Once MainActivity has started, the React context holds the app's modules by their JS names.
    @Test
    public void startedReactContextHoldsTheAppModules() {
        Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext ctx = MainApplication.getMyApp().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        // The cast fails if another class is registered under that name.
        BLECBModule m = (BLECBModule) ctx.getNativeModule("BLECBModule");
        assertTrue(ctx.getNativeModule("InstallApk") instanceof InstallApkModule);
        // GetInstance keys on the application context, so the same Application must give back the
        // very agent the module holds.
        assertSame(PenCommAgent.GetInstance(MainApplication.getMyApp()), ReflectionHelpers.getField(m, "mPenAgent"));
    }
}
