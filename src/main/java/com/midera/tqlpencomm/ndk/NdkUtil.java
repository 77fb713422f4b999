/*
 * Declares an empty interface that has no methods and adds no behaviour.
 */
package com.midera.tqlpencomm.ndk;

public interface NdkUtil {
}
