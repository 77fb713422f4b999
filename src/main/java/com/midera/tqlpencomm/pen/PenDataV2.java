package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.bean.Dot;
import com.midera.tqlpencomm.filter.SmoothAlgorithm;
import com.midera.tqlpencomm.listener.TQLPenSignal;
import com.midera.tqlpencomm.util.SplitUtil;

import java.util.List;

/**
 * Turns dot packets into Dots for the TQLPenSignal. Each packet is decoded by SplitUtil, one for
 * online and one for offline packets, since SplitUtil carries state from packet to packet. A
 * packet that completes a record gives one Dot: the first after a pen-up (or the first ever) is
 * PEN_DOWN, force 0 is PEN_UP, the rest are PEN_MOVE.
 */
public class PenDataV2 {

    /** Dot.toString adds this back: the pen counts time from 2010-01-01 00:00 UTC. */
    private static final long PEN_TIME_BASE = 1262275200000L;

    private static PenDataV2 instance;

    private TQLPenSignal penSignal;
    private boolean isSplitFiltration = false;
    private final SplitUtil onlineSplit = new SplitUtil();
    private final SplitUtil offlineSplit = new SplitUtil();
    private boolean onlinePenUp = true;
    private boolean offlinePenUp = true;
    private final SmoothAlgorithm smoothAlgorithm = new SmoothAlgorithm();
    private final SmoothAlgorithm.SmoothAlgorithmCall smoothCall = new SmoothAlgorithm.SmoothAlgorithmCall() {
        @Override
        public void smoothAlgorithmCallBack(Dot currDot, boolean fast, boolean isTown) {
            if (penSignal != null) {
                penSignal.onReceiveDot(currDot);
            }
        }
    };

    public static synchronized PenDataV2 getInstance() {
        if (instance == null) {
            instance = new PenDataV2();
        }
        return instance;
    }

    public void setPenSignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     * While on, online dots pass through SmoothAlgorithm.smooth5Algorithm before they are sent.
     */
    public void setSplitFiltration(boolean isFiltration) {
        isSplitFiltration = isFiltration;
    }

    public void analysisDot(byte[] packet, boolean isOnline) {
        SplitUtil splitUtil = isOnline ? onlineSplit : offlineSplit;
        String text = splitUtil.getText(packet);
        // An empty text means the packet completed no record.
        if (text.isEmpty()) {
            return;
        }
        TextDataUtil.getInstance().sendText(text);
        Dot dot = toDot(splitUtil.getData(), isOnline);
        if (penSignal == null) {
            return;
        }
        if (!isOnline) {
            penSignal.onReceiveOfflineStrokes(dot);
        } else if (isSplitFiltration) {
            smoothAlgorithm.smooth5Algorithm(dot, true, smoothCall);
        } else {
            penSignal.onReceiveDot(dot);
        }
    }

    /**
     * The record holds counter, x, y, force, section, owner, book and page ids and angle.
     */
    private Dot toDot(List<Float> data, boolean isOnline) {
        int force = data.get(3).intValue();
        boolean penUp = isOnline ? onlinePenUp : offlinePenUp;
        Dot.DotType type;
        if (force == 0) {
            type = Dot.DotType.PEN_UP;
        } else if (penUp) {
            type = Dot.DotType.PEN_DOWN;
        } else {
            type = Dot.DotType.PEN_MOVE;
        }
        if (isOnline) {
            onlinePenUp = type == Dot.DotType.PEN_UP;
        } else {
            offlinePenUp = type == Dot.DotType.PEN_UP;
        }
        float x = data.get(1);
        float y = data.get(2);
        int ix = (int) x;
        int iy = (int) y;
        return new Dot(data.get(0).intValue(), data.get(4).intValue(), data.get(5).intValue(),
                data.get(6).intValue(), data.get(7).intValue(), System.currentTimeMillis() - PEN_TIME_BASE,
                ix, iy, Math.round((x - ix) * 100), Math.round((y - iy) * 100),
                PenUtils.outputForce(PenUtils.mPenType, force), data.get(8).intValue(), type);
    }
}
