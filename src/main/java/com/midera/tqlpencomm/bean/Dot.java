/*
 * Holds one sampled pen point: raw coordinates x/y with hundredths parts fx/fy, position
 * identifiers, time, force, angle and a down/move/up type, plus drawing attributes. The full
 * constructor derives ab_x and ab_y through toAbsoluteAB, while the no-argument constructor and
 * copyDot leave them at 0. SmoothAlgorithm later overwrites ab_x and ab_y on these same objects.
 */
package com.midera.tqlpencomm.bean;

import android.graphics.Color;

import java.io.Serializable;

/**
 * 笔记点信息实体类
 */

public class Dot implements Serializable, Cloneable{
    /**
     * Marks a dot as start, middle or end of a stroke; setValue changes the shared enum constant,
     * so every dot using it sees the new value.
     */
    public enum DotType{
        PEN_DOWN(0), PEN_MOVE(1), PEN_UP(2);
        private int value;

        DotType(int value){
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }


    public int Counter;

    public int SectionID;

    public int OwnerID;

    public int BookID;

    public int PageID;

    /**
     * toString prints this plus a fixed offset, so the logged number is not the stored one.
     */
    public long timelong;

    public int x;

    public int y;

    public int fx;

    public int fy;

    public int force;

    /** 起始点， 移动点， 结束点 */
    public DotType type;

    public int angle;

    /**
     * Set by the full constructor to x + fx / 100; otherwise stays 0 until assigned.
     */
    public float ab_x = 0;
    public float ab_y = 0;

    public int color = Color.BLACK;

    public float width = 0;

    public int penModel = 1;

    public Dot(int counter,  int sectionID, int ownerID,
               int bookID, int pageID, long timelong, int x, int y,
               int fx, int fy, int force, int angle, DotType type) {

        Counter = counter;
        SectionID = sectionID;
        OwnerID = ownerID;
        BookID = bookID;
        PageID = pageID;

        this.timelong = timelong;

        this.x = x;
        this.y = y;
        this.fx = fx;
        this.fy = fy;
        this.force = force;
        this.angle = angle;
        this.type = type;

        //计算真实坐标
        ab_x = toAbsoluteAB(x, fx);
        ab_y = toAbsoluteAB(y, fy);
    }

    public Dot() {
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "{" +
                "Counter:" + Counter +
                ", SectionID:" + SectionID +
                ", OwnerID:" + OwnerID +
                ", BookID:" + BookID +
                ", PageID:" + PageID +
                ", timelong:" + (timelong + 1262275200000L) +
                ", x:" + x +
                ", y:" + y +
                ", fx:" + fx +
                ", fy:" + fy +
                ", ab_x:" + ab_x +
                ", ab_y:" + ab_y +
                ", force:" + force +
                ", type:" + type +
                ", angle:" + angle +
                '}';
    }

    /**
     * Ignores this and builds a new Dot from the argument's raw and identifying fields. It resets
     * ab_x, ab_y, color, width and penModel to their defaults rather than copying or recomputing
     * them.
     */
    public Dot copyDot(Dot dot) {
        Dot newDot = new Dot();

        newDot.Counter = dot.Counter;
        newDot.SectionID = dot.SectionID;
        newDot.OwnerID = dot.OwnerID;
        newDot.BookID = dot.BookID;
        newDot.PageID = dot.PageID;

        newDot.timelong = dot.timelong;

        newDot.x = dot.x;
        newDot.y = dot.y;
        newDot.fx = dot.fx;
        newDot.fy = dot.fy;
        newDot.force = dot.force;
        newDot.angle = dot.angle;
        newDot.type = dot.type;

        newDot.ab_x = 0;
        newDot.ab_y = 0;

        newDot.color = Color.BLACK;
        newDot.width = 0;
        newDot.penModel = 1;

        return newDot;
    }

    /**
     * toAbsoluteAB scaled by 15: x = 12, fx = 34 gives 12.34 * 15 = 185.1.
     */
    public static float toAbsolute(int x, int fx) {
        return (x + fx / 100.0F) * 15.0F;
    }

    /**
     * x = 12, fx = 34 gives 12.34; a negative fx lowers the value.
     */
    public static float toAbsoluteAB(int x, int fx) {
        return x + fx / 100.0F;
    }


    /** 起始点  移动点 结束点 */
    public String getTypeStr() {
        // Returns the enum's number as text, or an empty string when type is null.
        return type == DotType.PEN_DOWN ? "0" : type == DotType.PEN_MOVE ? "1" : type == DotType.PEN_UP ? "2" : "";
    }

    /**
     * Shallow copy through Object.clone. The class implements Cloneable, so the catch is not
     * expected to run; if it did, null would be returned.
     */
    @Override
    protected Object clone() {
        Dot clone = null;
        try {
            clone = (Dot) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return clone;
    }
}
