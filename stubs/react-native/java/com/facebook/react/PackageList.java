// Stand-in for React Native's autolinking output: a real build generates PackageList from the
// installed native libraries; none is installed here, so the list is empty (and mutable).
package com.facebook.react;

import java.util.ArrayList;

public class PackageList {
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>();
    }
}
