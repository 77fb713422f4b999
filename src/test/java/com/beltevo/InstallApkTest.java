/*
 * Drives InstallApkModule through each of its answers on one activity and collects the first
 * argument of every callback in order.
 */
package com.beltevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallApkTest {
    // JS calls NativeModules.InstallApk.checkAndInstallApk on the module the host created.
    @Test
    public void checkAndInstallApkAnswersEachPath() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReactApplicationContext ctx = MainApplication.getMyApp().getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
        InstallApkModule m = (InstallApkModule) ctx.getNativeModule("InstallApk");
        List<Object> answers = new ArrayList<>();
        Callback cb = args -> answers.add(args[0]);
        ShadowActivity sa = shadowOf(a);

        // Without install permission, the module opens the unknown-sources settings page for this
        // package and answers that the user must grant it by hand.
        m.checkAndInstallApk("/none.apk", cb);
        Intent grant = sa.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.getAction());
        assertEquals("package:com.beltevo", grant.getDataString());

        // From here on, installs are allowed.
        shadowOf(ctx.getPackageManager()).setCanRequestPackageInstalls(true);
        File missing = new File(ctx.getFilesDir(), "missing.apk");
        // A path that does not exist is answered with the file-not-found message plus the path,
        // and no activity is started.
        m.checkAndInstallApk(missing.getPath(), cb);
        File apk = new File(ctx.getFilesDir(), "app.apk");
        assertTrue(apk.createNewFile());
        m.checkAndInstallApk(apk.getPath(), cb);
        Intent install = sa.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Inside the files directory, the file is shared through the FileProvider as a content
        // URI.
        assertEquals("content://com.beltevo.fileprovider/files/app.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A file outside the FileProvider's paths cannot be shared.
        File outside = new File(ctx.getFilesDir().getParentFile(), "outside.apk");
        assertTrue(outside.createNewFile());
        m.checkAndInstallApk(outside.getPath(), cb);
        // With no current activity, the module answers "Activity is null".
        ctx.setCurrentActivity(null);
        m.checkAndInstallApk(apk.getPath(), cb);

        // The first three answers arrive in call order. The outside file's answer starts with the
        // failure prefix, and its exception text follows.
        assertEquals(List.of("需要手动授权安装权限", "文件不存在：" + missing.getPath(), "安装成功"), answers.subList(0, 3));
        assertTrue(answers.get(3).toString().startsWith("安装失败: "));
        assertEquals("Activity is null", answers.get(4));
    }
}
