/*
 * Hosts the React Native root component BelteVo. At startup it shows the splash screen, asks for
 * location permissions through XXPermissions, and then checks that Bluetooth is on. Only when both
 * location permissions are granted does it go on to requestBluetoothEnable, which either opens the
 * system enable-Bluetooth prompt or shows a toast. A partial or refused grant ends with a toast,
 * and a permanent refusal also opens the app's permission settings. Bluetooth scan and connect
 * permissions are not requested here; BLECBModule asks for those itself.
 */
package com.beltevo;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.util.List;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1;
    /**
     * Registered in onCreate, before requestPermissions can launch it; the result it delivers is
     * ignored.
     */
    private ActivityResultLauncher<Intent> enableBtLauncher;

    /**
     * Creates the delegate that renders the main component registered from JavaScript.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(
                this,
                getMainComponentName(),
                // If you opted-in for the New Architecture, we enable the Fabric Renderer.
                DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //To allow SplashScreen show
        SplashScreen.show(this);
        super.onCreate(savedInstanceState);
        // registerForActivityResult must be called before the activity reaches STARTED, so it
        // comes ahead of requestPermissions, which may launch the Bluetooth prompt straight away.
        enableBtLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {});
        requestPermissions();
    }

    private void requestPermissions() {
        // 检查是否已经拥有位置权限，如果没有则请求权限
        if (XXPermissions.isGranted(this, Permission.ACCESS_FINE_LOCATION) &&
            XXPermissions.isGranted(this, Permission.ACCESS_COARSE_LOCATION)) {
            // 如果已经授予权限，执行后续操作
            onPermissionGranted();
        } else {
            // 请求位置权限
            XXPermissions.with(this)
                    .permission(Permission.ACCESS_FINE_LOCATION, Permission.ACCESS_COARSE_LOCATION)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(List<String> permissions, boolean all) {
                            // all is true only when every requested permission was granted;
                            // otherwise only part of the list was granted.
                            if (all) {
                                // 所有权限已授予，执行后续操作
                                onPermissionGranted();
                            } else {
                                // 部分权限授予，但不是所有权限
                                onPermissionPartiallyGranted(permissions);
                            }
                        }

                        @Override
                        public void onDenied(List<String> permissions, boolean never) {
                            // never is true when the user chose not to be asked again, so no
                            // in-app request can succeed.
                            if (never) {
                                // 权限被永久拒绝，提示用户手动开启权限
                                onPermissionDeniedForever(permissions);
                            } else {
                                // 权限被拒绝，但没有永久拒绝
                                onPermissionDenied(permissions);
                            }
                        }
                    });
        }
    }

    // 请求开启蓝牙的方法
    private void requestBluetoothEnable() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A null default adapter means the device has no Bluetooth hardware.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!bluetoothAdapter.isEnabled()) {
            // 如果蓝牙未开启，引导用户开启蓝牙
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The empty launcher callback ignores the result, so declining leaves Bluetooth off
            // with no further prompt.
            enableBtLauncher.launch(enableBtIntent);
        } else {
            Toast.makeText(this, "蓝牙已开启", Toast.LENGTH_SHORT).show();
        }
    }

    // 在权限授予后执行后续操作
    private void onPermissionGranted() {
        requestBluetoothEnable();
    }

    // 处理部分权限授予的情况
    private void onPermissionPartiallyGranted(List<String> grantedPermissions) {
        Toast.makeText(this, "部分权限已授予", Toast.LENGTH_SHORT).show();
    }

    // 处理权限被拒绝的情况
    private void onPermissionDenied(List<String> deniedPermissions) {
        // 如果权限被拒绝，提示用户
        Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show();
    }

    // 处理权限被永久拒绝的情况
    private void onPermissionDeniedForever(List<String> deniedPermissions) {
        // 如果权限被永久拒绝，引导用户去设置页面手动授予权限
        Toast.makeText(this, "权限被永久拒绝，请手动开启权限", Toast.LENGTH_LONG).show();
        // Opens the app's permission settings; the permissions are not checked again here when the
        // user comes back.
        XXPermissions.startPermissionActivity(this);  // 跳转到设置界面
    }

    @Override
    protected String getMainComponentName() {
        // Must match the name the JavaScript entry registers with AppRegistry.registerComponent,
        // or no root component is rendered.
        return "BelteVo";
    }
}
