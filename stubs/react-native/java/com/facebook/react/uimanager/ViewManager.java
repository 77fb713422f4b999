// Stand-in for React Native (react-android): its core is JNI built for Android's own libc and cannot
// load on the JVM under Robolectric, so this plain class carries only the members the app calls.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
