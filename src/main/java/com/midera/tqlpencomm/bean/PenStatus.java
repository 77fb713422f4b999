/*
 * Keeps the pen's reported settings and state (name, address, battery, memory, pressure
 * calibration, firmware strings and similar) in one process-wide instance. getInstance creates it
 * lazily with double-checked locking on the volatile status field and runs initialization before
 * publishing it; GetInstance just forwards. All fields are public and unsynchronized, so every
 * caller reads and writes the same object directly. initialization and setInitializing assign
 * identical values, and neither touches mPenLedConfig, mUsbStatus or mTail, which keep whatever
 * they last held.
 */
package com.midera.tqlpencomm.bean;

import java.io.Serializable;

/**
 * 笔的文档信息
 */

public class PenStatus implements Serializable{


    public String mPenName;

    public String mPenMac;
    /**
     * Printed by toString next to mPenType; -1 after initialization.
     */
    public int mPenMold;

    public boolean isOpenDeviation;

    public int mPenDotType;
    /**
     * 笔电量
     */
    public int mPenBattery = -1;
    /**
     * 笔使用内存大小
     */
    public int mPenMemory = -1;
    /**
     * 压感开机模式是否开启
     */
    public boolean mPenPowerOnMode = false;
    /**
     * 蜂鸣器是否开启
     */
    public boolean mPenBeep = false;
    /**
     * 笔自动关机时间
     */
    public int mPenAutoOffTime = -1;
    /**
     *  笔灵敏度
     */
    public int mPenSensitivity = -1;
    /**
     *  笔数据类型
     */
    public int mPenDataType;
    /**
     *  笔LED是否开启
     */
    public boolean mPenEnableLed = false;
    /**
     *  笔LEDConfig
     */
    public int mPenLedConfig;
    /**
     *  笔二十克压力校正值
     */
    public int mPenTwentyPressure;
    /**
     *  笔300克压力校正值
     */
    public int mPenThirdPressure;
    /**
     *  usb状态
     */
    public int mUsbStatus = -1;

    public String mTail;
    /**
     * 设备固件
     */
    public String mBtFirmware;
    /**
     *  笔MCU版本
     */
    public String mPenMcuVersion;

    public String mPenCustomer;
    /**
     *  笔时间戳
     */
    public long mPenTime;
    /**
     *  当前笔版本号
     */
    public String mCurrentPenMcuVersion;


    public String mPenType;

    /**
     * volatile so that a thread passing the unlocked null check sees a fully initialized instance.
     */
    static volatile PenStatus status;

    private static final String TAG = "PenStatus";

    public int mPenFlash;
    public String mPenBoot = "";

    /**
     * 不给直接调用构造函数
     */
    private PenStatus() {
    }

    @Deprecated
    public static PenStatus GetInstance() {
        return getInstance();
    }

    /**
     * 单例
     */
    public static PenStatus getInstance() {

        if (status == null) {
            // Locks on the TAG string literal; string literals are interned, so any code
            // synchronizing on an equal literal shares this lock.
            synchronized (TAG) {
                if (status == null) {
                    PenStatus newStatus = new PenStatus();
                    // Replaces the declaration defaults (0, null) with the unknown values: -1 for
                    // numbers and "" for strings, before other threads can see the instance.
                    newStatus.initialization();
                    status = newStatus;
                }
            }

        }
        return status;

    }

    /**
     * Multi-line dump for logging; it leaves out mUsbStatus, mTail, mPenFlash, mPenBoot and
     * mCurrentPenMcuVersion.
     */
    @Override
    public String toString() {
        String msg = " 笔的名称 = " + mPenName + "\n"+
                " 笔的地址 = " + mPenMac + "\n"+
                " 笔的蓝牙 = " + mBtFirmware + "\n"+
                " 笔的时间 = " + mPenTime + "\n"+
                " 笔的电量 = " + mPenBattery + "\n"+
                " 笔的使用内存 = " + mPenMemory + "\n"+
                " 笔的压感开机是否开启 = " + mPenPowerOnMode + "\n"+
                " 笔的蜂鸣器是否开启 = " + mPenBeep + "\n"+
                " 笔的自动关机时间 = " + mPenAutoOffTime + "\n"+
                " 笔的MCU版本 = " + mPenMcuVersion + "\n"+
                " 笔的客户ID = " + mPenCustomer + "\n"+
                " 笔的灵敏度 = " + mPenSensitivity + "\n"+
                " 笔的20克压力校正值 = " + mPenTwentyPressure + "\n"+
                " 笔的300克压力校正值 = " + mPenThirdPressure + "\n"+
                " 笔的数据类型 = " + mPenDataType + "\n"+
                " 笔的LED是否开启 = " + mPenEnableLed + "\n"+
                " 笔的LED颜色 = " + mPenLedConfig + "\n"+
                " ************************   \n"+
                " ******   笔的类型 = " + mPenMold +" ( "+ mPenType +" )\n"+
                " ******   笔的点码类型 = " + mPenDotType + "\n"+
                " ******   笔是否开偏移 = " + isOpenDeviation;
        return msg;
    }

    /**
     * Same assignments as initialization; the two must stay identical, so change them together.
     */
    @Deprecated
    public void setInitializing() {
            mPenName = "";
            mPenMac = "";
            mBtFirmware = "";
            mPenTime = -1;
            mPenBattery = -1;
            mPenMemory = -1;
            mPenPowerOnMode = false;
            mPenBeep = false;
            mPenAutoOffTime = -1;
            mPenMcuVersion = "";
            mCurrentPenMcuVersion = "";
            mPenCustomer = "";
            mPenSensitivity = -1;
            mPenTwentyPressure = -1;
            mPenThirdPressure = -1;
            mPenType = "";
            mPenMold = -1;
            mPenDotType = -1;
            mPenDataType = -1;
            mPenEnableLed = false;
            isOpenDeviation = false;
            mPenFlash = -1;
            mPenBoot = "";
    }

    /**
     * Sets -1 for numbers, "" for strings and false for flags. Calling it on the live singleton
     * clears the values for every holder, because all callers share the one instance.
     */
    public void initialization() {
        mPenName = "";
        mPenMac = "";
        mBtFirmware = "";
        mPenTime = -1;
        mPenBattery = -1;
        mPenMemory = -1;
        mPenPowerOnMode = false;
        mPenBeep = false;
        mPenAutoOffTime = -1;
        mPenMcuVersion = "";
        mCurrentPenMcuVersion = "";
        mPenCustomer = "";
        mPenSensitivity = -1;
        mPenTwentyPressure = -1;
        mPenThirdPressure = -1;
        mPenType = "";
        mPenMold = -1;
        mPenDotType = -1;
        mPenDataType = -1;
        mPenEnableLed = false;
        isOpenDeviation = false;
        mPenFlash = -1;
        mPenBoot = "";
    }
}
