/*
 * Smooths a live stroke by buffering dots and emitting weighted averages of their ab_x/ab_y
 * through a listener. PEN_DOWN starts a new buffer. When PEN_MOVE first fills it to five, the down
 * dot and a smoothed first move go out. Each later fill emits the middle dot set to the mean of
 * all five, then drops the oldest, so the buffer returns to four. PEN_UP flushes the tail with end
 * weightings, or passes the buffered dots through unchanged when fewer than five exist. Emitted
 * dots are the caller's own objects with ab_x/ab_y overwritten.
 */
package com.midera.tqlpencomm.filter;

import com.midera.tqlpencomm.bean.Dot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 加权平均法处理实时点的算法
 */
public class SmoothAlgorithm {
    //回调监听
    private SmoothAlgorithmCall mSmoothAlgorithmCall;

    /**
     * Needs a PEN_DOWN first, since only that branch creates points. The listener is replaced on
     * each call, so emissions for earlier buffered dots go to the callback given with the latest
     * dot.
     */
    public void smooth5Algorithm(Dot curDot, boolean fast, SmoothAlgorithmCall call) {
        mSmoothAlgorithmCall = call;
        if (curDot.type == Dot.DotType.PEN_DOWN) {
            points = new CopyOnWriteArrayList<>();
            points.add(curDot);
            downSend = false;
        } else if (curDot.type == Dot.DotType.PEN_MOVE) {
            points.add(curDot);
            // Works as an equality test because each emission removes one dot, so the buffer
            // cycles between four and five.
            if (points.size() == 5) {
                if (downSend) {
                    sendSmoothMove(points, fast);
                } else {
                    sendDownAndOneMove(points, fast);
                }
            }
        } else if (curDot.type == Dot.DotType.PEN_UP) {
            points.add(curDot);
            // Size five happens after at least one smoothing pass, when the buffer held four, or
            // with exactly three moves after the down and nothing emitted yet.
            if (points.size() == 5) {
                Dot firstDot = points.get(0);
                Dot twoDot = points.get(1);
                Dot centerDot = points.get(2);
                Dot fourthDot = points.get(3);
                Dot fivesDot = points.get(4);
                if (downSend) {
                    //收尾的点处理
                    double endX1 = (fivesDot.ab_x * 4.0 + fourthDot.ab_x * 3.0 + centerDot.ab_x * 2.0F + twoDot.ab_x) / 10.0;
                    double endY1 = (fivesDot.ab_y * 4.0 + fourthDot.ab_y * 3.0 + centerDot.ab_y * 2.0F + twoDot.ab_y) / 10.0;
                    // copyDot writes into fourthDot itself, so the endX line and the
                    // sendSmoothMove below read its updated ab_x and ab_y.
                    Dot endDot1 = copyDot(fourthDot, endX1, endY1);
                    // Weights 3, 2, 1, -1 sum to 5: all ab_x equal to 10 gives (30 + 20 + 10 - 10)
                    // / 5 = 10.
                    double endX = (fivesDot.ab_x * 3.0 + fourthDot.ab_x * 2.0 + centerDot.ab_x - firstDot.ab_x) / 5.0;
                    double endY = (fivesDot.ab_y * 3.0 + fourthDot.ab_y * 2.0 + centerDot.ab_y - firstDot.ab_y) / 5.0;
                    Dot endDot = copyDot(fivesDot, endX, endY);

                    // With five buffered dots the bounds are 2 and 3, so one averaged middle dot
                    // is emitted.
                    for (int i = 2; i < points.size() - 2; i++) {
                        sendSmoothMove(points, fast);
                    }
                    threePointCenter(endDot1, fast);
                    threePointCenter(endDot, fast);
                    isTown = false;
                } else {//处理只点的情况
                    double endX1 = (fivesDot.ab_x * 4.0 + fourthDot.ab_x * 3.0 + centerDot.ab_x * 2.0F + twoDot.ab_x) / 10.0;
                    double endY1 = (fivesDot.ab_y * 4.0 + fourthDot.ab_y * 3.0 + centerDot.ab_y * 2.0F + twoDot.ab_y) / 10.0;
                    Dot endDot1 = copyDot(fourthDot, endX1, endY1);
                    double endX = (fivesDot.ab_x * 3.0 + fourthDot.ab_x * 2.0 + centerDot.ab_x - firstDot.ab_x) / 5.0;
                    double endY = (fivesDot.ab_y * 3.0 + fourthDot.ab_y * 2.0 + centerDot.ab_y - firstDot.ab_y) / 5.0;
                    Dot endDot = copyDot(fivesDot, endX, endY);

                    // Emits the down dot, the smoothed first move and one averaged middle dot,
                    // reading the fourth and fifth dots already overwritten above.
                    sendDownAndOneMove(points, fast);
                    threePointCenter(endDot1, fast);
                    threePointCenter(endDot, fast);
                    isTown = false;
                }
            } else {//处理不能成为5个的时候的情况处理
                // With fewer than five, none was emitted before, because a completed first
                // emission keeps the buffer at four until the up adds a fifth.
                for (Dot d : points) {
                    threePointCenter(d, fast);
                }
            }
        }
    }

    List<Dot> points = null;
    boolean downSend;

    private void sendSmoothMove(List<Dot> points, boolean fast) {
        // Plain mean of all five; only index 2 is emitted, then the oldest is removed so the
        // window slides by one.
        double newX = (points.get(0).ab_x + points.get(1).ab_x + points.get(2).ab_x + points.get(3).ab_x + points.get(4).ab_x) / 5.0;
        double newY = (points.get(0).ab_y + points.get(1).ab_y + points.get(2).ab_y + points.get(3).ab_y + points.get(4).ab_y) / 5.0;
        Dot dot = points.get(2);
        dot = copyDot(dot, newX, newY);
        threePointCenter(dot, fast);
        points.remove(0);
    }


    /**
     * Overwrites the given dot's ab_x/ab_y, narrowed to float, and returns that same object rather
     * than a copy.
     */
    private Dot copyDot(Dot dot, double newX, double newY) {
        dot.ab_x = (float) newX;
        dot.ab_y = (float) newY;
        return dot;
    }

    /**
     * 发送Down 和第一个Move
     */
    private void sendDownAndOneMove(List<Dot> points, boolean fast) {
        Dot dot1 = points.get(0);
        Dot dot2 = points.get(1);
        Dot dot3 = points.get(2);
        Dot dot4 = points.get(3);

        // Weighted toward the down dot: 4, 3, 2, 1 over dots one to four, divided by 10, and
        // assigned to the second dot.
        double newX = (dot1.ab_x * 4.0 + dot2.ab_x * 3.0 + dot3.ab_x * 2.0F + dot4.ab_x) / 10.0;
        double newY = (dot1.ab_y * 4.0 + dot2.ab_y * 3.0 + dot3.ab_y * 2.0F + dot4.ab_y) / 10.0;

        //处理第一个Down点
        Dot DotFirst = points.get(0);
        // Writes back the dot's own coordinates, so the down dot goes out unchanged.
        DotFirst = copyDot(DotFirst, DotFirst.ab_x, DotFirst.ab_y);
        threePointCenter(DotFirst, fast);

        //处理第一个Move点
        Dot DotMove = points.get(1);
        DotMove = copyDot(DotMove, newX, newY);
        threePointCenter(DotMove, fast);

        //处理剩下的5个点一个计算
        sendSmoothMove(points, fast);

        // Set after emitting so that later fills take the sendSmoothMove path.
        downSend = true;
    }

    /**
     * Passed to every callback; reset to false after each PEN_UP flush of five dots.
     */
    private boolean isTown;

    private void threePointCenter(Dot currDot, boolean fast) {
        if (mSmoothAlgorithmCall != null) {
            mSmoothAlgorithmCall.smoothAlgorithmCallBack(currDot, fast, isTown);
        }
    }

    //两点的距离
    private double getSqrt(Dot dot, Dot dot2) {
        // Euclidean distance between the two ab_x/ab_y positions.
        return Math.sqrt(((dot.ab_x - dot2.ab_x) * (dot.ab_x - dot2.ab_x) +
                (dot.ab_y - dot2.ab_y) * (dot.ab_y - dot2.ab_y)));
    }

    //回调监听
    public interface SmoothAlgorithmCall {
        /**
         * Receives each emitted dot with the fast flag given to smooth5Algorithm and the current
         * isTown value.
         */
        void smoothAlgorithmCallBack(Dot currDot, boolean fast, boolean isTown);
    }

}
