// Stand-in for React Native (react-android): its core is JNI built for Android's own libc and cannot
// load on the JVM under Robolectric, so this plain class carries only the members the app calls.
// The JS side is played by whoever holds this context: it calls modules found through
// getNativeModule and hears device events through addJSEventListener.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
    private Activity mCurrentActivity;
    private List<NativeModule> mNativeModules = new ArrayList<>();
    private final List<BiConsumer<String, Object>> mJSEventListeners = new ArrayList<>();
    private final DeviceEventManagerModule.RCTDeviceEventEmitter mEmitter = (eventName, data) -> {
        Log.i("ReactNativeJS", "event " + eventName + ": " + data);
        for (BiConsumer<String, Object> listener : mJSEventListeners) {
            listener.accept(eventName, data);
        }
    };

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void setNativeModules(List<NativeModule> modules) {
        mNativeModules = modules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        return null;
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : mNativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    /** Only RCTDeviceEventEmitter is served. */
    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mEmitter);
    }

    public void addJSEventListener(BiConsumer<String, Object> listener) {
        mJSEventListeners.add(listener);
    }
}
