package com.midera.tqlpencomm.listener;

/**
 * Receives each decoded text line of the pen's dot packets (set through
 * PenData.setOnTestDataListener).
 */
public interface OnTestDataListener {
    void onTestData(String text);
}
