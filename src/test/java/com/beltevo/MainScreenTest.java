/*
 * Starts MainActivity under Robolectric with different location permission and Bluetooth states.
 * It checks the splash dialog, the toasts and the activities started for each case.
 */
package com.beltevo;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The main screen's splash, location permissions through XXPermissions, then Bluetooth.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Fine then coarse, the order the result arrays in answer follow.
     */
    private static final String[] LOCATION = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts MainActivity without the permissions and answers its request with the given results. */
    private MainActivity answer(int fine, int coarse) {
        MainActivity a = start();
        // The request MainActivity made on start. The permissions are not granted beforehand, so a
        // request is always there.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        // Sends the results back as though the system dialog had answered them.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {fine, coarse});
        return a;
    }

    @Test
    public void grantedWithBluetoothOffRequestsEnable() {
        shadowOf(app).grantPermissions(LOCATION);
        // The shadow adapter starts turned off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity a = start();
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        assertTrue(splash.isShowing());
        // The splash cannot be dismissed while the permission and Bluetooth steps run.
        assertFalse(shadowOf(splash).isCancelable());
        // Bluetooth off leads to the system enable request, started for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void grantedWithBluetoothOnSaysSo() {
        shadowOf(app).grantPermissions(LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        start();
        assertEquals("蓝牙已开启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noBluetoothAdapterSaysSo() {
        shadowOf(app).grantPermissions(LOCATION);
        // With no adapter at all, only the unsupported-Bluetooth toast is expected.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertEquals("设备不支持蓝牙", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void partlyGrantedThenDenied() {
        // With a rationale for coarse location, its denial counts as ordinary, not permanent.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_COARSE_LOCATION, true);
        answer(PERMISSION_GRANTED, PERMISSION_DENIED);
        // The partial-grant toast is shown first, and the denied toast comes last.
        assertTrue(ShadowToast.showedToast("部分权限已授予"));
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedForEverOpensTheSettings() {
        // No rationale is set here, so both denials count as permanent and the app's details
        // settings open.
        MainActivity a = answer(PERMISSION_DENIED, PERMISSION_DENIED);
        assertEquals("权限被永久拒绝，请手动开启权限", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.beltevo", settings.getDataString());
    }
}
