/*
 * Supplies the startup hook MainApplication calls; its empty body initializes nothing.
 */
package com.beltevo;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

// Flipper 调试工具的初始化入口，此处不做任何初始化
public class ReactNativeFlipper {
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
