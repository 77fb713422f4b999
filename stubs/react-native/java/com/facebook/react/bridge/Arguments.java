// Stand-in for React Native (react-android): its core is JNI built for Android's own libc and cannot
// load on the JVM under Robolectric, so this plain class carries only the members the app calls.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * createMap and createArray here return plain HashMap- and ArrayList-backed objects, where React
 * Native's Arguments returns the native-backed WritableNativeMap and WritableNativeArray.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    private static class JavaOnlyMap implements WritableMap {
        private final HashMap<String, Object> mMap = new HashMap<>();

        @Override public void putString(String key, String value) { mMap.put(key, value); }
        @Override public void putInt(String key, int value) { mMap.put(key, value); }
        @Override public void putArray(String key, WritableArray value) { mMap.put(key, value); }
        @Override public void putMap(String key, WritableMap value) { mMap.put(key, value); }
        @Override public boolean hasKey(String name) { return mMap.containsKey(name); }
        @Override public String getString(String name) { return (String) mMap.get(name); }
        @Override public int getInt(String name) { return (Integer) mMap.get(name); }
        @Override public WritableArray getArray(String name) { return (WritableArray) mMap.get(name); }
        @Override public WritableMap getMap(String name) { return (WritableMap) mMap.get(name); }
        @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(mMap); }
        @Override public String toString() { return mMap.toString(); }
    }

    private static class JavaOnlyArray implements WritableArray {
        private final ArrayList<Object> mList = new ArrayList<>();

        @Override public void pushMap(WritableMap map) { mList.add(map); }
        @Override public int size() { return mList.size(); }
        @Override public WritableMap getMap(int index) { return (WritableMap) mList.get(index); }
        @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(mList); }
        @Override public String toString() { return mList.toString(); }
    }
}
