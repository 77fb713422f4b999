/*
 * Starts the React Native runtime for the app: one host object supplies the native packages and
 * engine settings, onCreate loads native libraries and runs the debug-tool hook, and the created
 * application is kept in a static field for getMyApp.
 */
package com.beltevo;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.wechatlib.WeChatLibPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Assigned at the end of onCreate, so getMyApp returns null until the system has created the
     * application.
     */
    private static MainApplication myApp;

    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // 在这添加
                    packages.add(new BLECBPackage());
                    packages.add(new WeChatLibPackage());
                    packages.add(new InstallApkPackage());
                    return packages;
                }

                @Override
                protected Boolean isHermesEnabled() {
                    return true;
                }

                @Override
                protected String getJSMainModuleName() {
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    return false;
                }

                @Override
                protected boolean isNewArchEnabled() {
                    return false;
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Native libraries are loaded before the next line asks for the instance manager, which
        // the host creates on first request.
        SoLoader.init(this, false);
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        myApp = this;
    }

    public static MainApplication getMyApp(){
        return myApp;
    }
}
