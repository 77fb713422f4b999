package com.midera.tqlpencomm.bean;

/**
 * An element code read by the pen: a 16-bit index and the four 8-bit fields SA to SD, filled by
 * PenCommandNotify.checkElementCode.
 */
public class ElementCode {

    public int index;

    public int SA;

    public int SB;

    public int SC;

    public int SD;

    @Override
    public String toString() {
        return "{index:" + index + ", SA:" + SA + ", SB:" + SB + ", SC:" + SC + ", SD:" + SD + "}";
    }
}
