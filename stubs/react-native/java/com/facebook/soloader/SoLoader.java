// Stand-in for React Native's SoLoader: the native libraries it would load are JNI built for
// Android's own libc, which cannot load on the JVM, so there is nothing to load.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
