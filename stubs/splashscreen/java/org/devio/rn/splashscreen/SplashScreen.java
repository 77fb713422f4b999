// Stand-in for react-native-splash-screen: the npm package is served, but its styles inherit
// Theme.AppCompat, which Debian's aapt cannot link without AppCompat's resources. It shows the
// app's launch_screen layout in a non-cancelable Dialog.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;

public class SplashScreen {
    public static void show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        // The layout belongs to the app, so it is found by name.
        dialog.setContentView(activity.getResources().getIdentifier("launch_screen", "layout", activity.getPackageName()));
        dialog.setCancelable(false);
        dialog.show();
    }
}
