// Stand-in for React Native (react-android): its core is JNI built for Android's own libc and cannot
// load on the JVM under Robolectric, so this plain class carries only the members the app calls.
package com.facebook.react;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final ReactActivity mActivity;
    private final String mMainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
        mMainComponentName = mainComponentName;
    }

    /** Starts the React context; there is no renderer, so the root view stays empty. */
    protected void onCreate(Bundle savedInstanceState) {
        ((ReactApplication) mActivity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().onHostCreate(mActivity);
        mActivity.setContentView(new FrameLayout(mActivity));
        Log.i("ReactNative", "Running \"" + mMainComponentName + "\"");
    }
}
