/*
 * Lets JavaScript install an APK from a file path. On Android 8.0 and above, it first checks
 * whether the app may install packages. If not, it opens the system settings screen and reports
 * that manual permission is needed. Otherwise it shares the file through a FileProvider and starts
 * the system installer, reporting each outcome to JS as a single string through the callback.
 */
package com.beltevo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;

public class InstallApkModule extends ReactContextBaseJavaModule {
    private static final String TAG = "InstallApkModule";
    private final ReactApplicationContext reactContext;
    /**
     * The result of this settings request is not handled here; after the user grants permission,
     * JS must call checkAndInstallApk again.
     */
    private static final int REQUEST_CODE_INSTALL = 1001;

    public InstallApkModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "InstallApk"; // 这个名字会在 JavaScript 中使用
    }

    @ReactMethod
    public void checkAndInstallApk(String filePath, Callback callback) {
        Activity activity = getCurrentActivity();
        // An Activity is needed to open the settings screen with startActivityForResult, so the
        // call stops early without one.
        if (activity == null) {
            callback.invoke("Activity is null");
            return;
        }
 
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!reactContext.getPackageManager().canRequestPackageInstalls()) {
                // 请求安装权限
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
					.setData(Uri.parse("package:" + reactContext.getPackageName()));
				activity.startActivityForResult(intent, REQUEST_CODE_INSTALL);
				callback.invoke("需要手动授权安装权限");
				return;
            }
        }
		installApk(filePath, callback);
    }
 

    private void installApk(String filePath, Callback callback) {
		try {
            File apkFile = new File(filePath);
            if (!apkFile.exists()) {
                callback.invoke("文件不存在：" + filePath);
                return;
            }
    
            // The authority must match a provider declared in the manifest as the package name
            // plus .fileprovider, with a path covering the file. Otherwise getUriForFile throws
            // IllegalArgumentException, which the catch below reports.
            Uri apkUri = FileProvider.getUriForFile(
                reactContext,
                reactContext.getPackageName() + ".fileprovider",
                apkFile
            );
    
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is required because the installer is started from the application context
            // rather than an Activity. READ_URI lets the installer open the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    
            reactContext.startActivity(intent);
            // Reported as soon as the installer screen is started; the user can still cancel the
            // install there.
            callback.invoke("安装成功");
        } catch (Exception e) {
            Log.e(TAG, "安装失败: " + e.getMessage());
            callback.invoke("安装失败: " + e.getMessage());
        }
    }
}
