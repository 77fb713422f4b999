package com.midera.tqlpencomm;

import java.util.UUID;

/**
 * Pen SDK constants: the code-unit size and the pen's GATT service, characteristics and request codes.
 */
public class Constants {

    /**
     * Set by PenCommandNotify from the pen's dot type (-25 reply): true for the code types with the
     * larger code unit.
     */
    public static boolean isLargeXdistPerunit = false;

    /**
     * Length of one code unit along X, in millimetres.
     */
    public static double getXdistPerunit() {
        return isLargeXdistPerunit ? 2.0 : 1.5;
    }

    /**
     * Length of one code unit along Y, in millimetres.
     */
    public static double getYdistPerunit() {
        return isLargeXdistPerunit ? 2.0 : 1.5;
    }

    // 笔的 GATT 服务与特征值：写请求、实时通知(回复与点)、离线数据
    public static final UUID PEN_SERVICE_UUID = UUID.fromString("0000fa00-0000-1000-8000-00805f9b34fb");
    public static final UUID PEN_WRITE_UUID = UUID.fromString("0000fa01-0000-1000-8000-00805f9b34fb");
    public static final UUID PEN_NOTIFY_UUID = UUID.fromString("0000fa02-0000-1000-8000-00805f9b34fb");
    public static final UUID PEN_OFFLINE_UUID = UUID.fromString("0000fa03-0000-1000-8000-00805f9b34fb");
    // Client Characteristic Configuration descriptor, written to turn notifications on
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // 请求码：回复码为请求码加一
    public static final byte REQ_MCU_FIRMWARE = (byte) 0xDA;
    public static final byte REQ_OFFLINE_LIST = (byte) 0xC0;
    public static final byte REQ_TEST_MCU_VERSION = (byte) 0x49;
}
