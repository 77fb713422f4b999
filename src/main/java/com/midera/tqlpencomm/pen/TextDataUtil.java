/*
 * Single holder of the OnTestDataListener. PenDataV2 passes each decoded line through sendText,
 * and each set replaces the listener; setting null stops delivery.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.listener.OnTestDataListener;

/**
 * Holds the OnTestDataListener and hands it each non-empty decoded text line.
 */
public class TextDataUtil {

    private static TextDataUtil instance;

    private OnTestDataListener onTestDataListener;

    public static synchronized TextDataUtil getInstance() {
        if (instance == null) {
            instance = new TextDataUtil();
        }
        return instance;
    }

    public void setOnTestDataListener(OnTestDataListener onTestDataListener) {
        this.onTestDataListener = onTestDataListener;
    }

    public void sendText(String text) {
        // Null and empty lines are dropped, as are all lines while no listener is set.
        if (onTestDataListener != null && text != null && !text.isEmpty()) {
            onTestDataListener.onTestData(text);
        }
    }
}
