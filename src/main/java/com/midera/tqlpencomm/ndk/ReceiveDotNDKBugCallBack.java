/*
 * Declares one callback that receives a text description of a bug.
 */
package com.midera.tqlpencomm.ndk;

public interface ReceiveDotNDKBugCallBack {
    void onReceiveBug(String bugDesc);
}
