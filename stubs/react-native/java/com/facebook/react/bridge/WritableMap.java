// Stand-in for React Native (react-android): its core is JNI built for Android's own libc and cannot
// load on the JVM under Robolectric, so this plain class carries only the members the app calls.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
    void putString(String key, String value);

    void putInt(String key, int value);

    void putArray(String key, WritableArray value);

    void putMap(String key, WritableMap value);

    boolean hasKey(String name);

    String getString(String name);

    int getInt(String name);

    WritableArray getArray(String name);

    WritableMap getMap(String name);

    HashMap<String, Object> toHashMap();
}
