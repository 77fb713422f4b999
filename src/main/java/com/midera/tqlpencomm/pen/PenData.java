/*
 * Provides a lazily created singleton that holds the listener and forwards raw pen bytes to the
 * PenDataV2 singleton, which parses them and fires the TQLPenSignal callbacks. Call setPenSignal
 * before splitNdk, because the listener is handed over on each call.
 */
package com.midera.tqlpencomm.pen;

import com.midera.tqlpencomm.listener.OnTestDataListener;
import com.midera.tqlpencomm.listener.TQLPenSignal;

public class PenData {

    private static final String TAG = "PenData";

    private static PenData mPenData = null;

    public static PenData getInstance(){
        if (mPenData == null) {
            // Locks on the TAG string constant; the inner null check stops a thread that was
            // waiting on the lock from creating a second instance.
            synchronized (TAG) {
                if (mPenData == null) {
                    mPenData = new PenData();
                }
            }
        }
        return mPenData;
    }
    /**
     * 设置测试数据的回调
     */
    public void setOnTestDataListener(OnTestDataListener onTestDataListener){
        TextDataUtil.getInstance().setOnTestDataListener(onTestDataListener);
    }

    private TQLPenSignal penSignal;
    private PenDataV2 penDataV2;
    private boolean isSplitFiltration = false;

    public void setPenSignal(TQLPenSignal penSignal) {
        this.penSignal = penSignal;
    }

    /**
     *  解析笔返回的点数据，同时会回调TQLPenSignal对应的回调接口
     * @param penData 笔外返回的点数据
     * @param isOnline 是否为在线点
     */
    public void splitNdk(byte[] penData, boolean isOnline) {
        if(penDataV2==null){
            penDataV2=PenDataV2.getInstance();
        }
        // Re-sent on every call, so a listener swapped in with setPenSignal takes effect on the
        // next batch; if none was set, null is passed.
        penDataV2.setPenSignal(penSignal);
        penDataV2.analysisDot(penData, isOnline);
    }

    /**
     * 是否将数据进行过滤，默认不过滤
     */
    public void setIsSplitFiltration(boolean isFiltration){
        if(penDataV2==null){
            penDataV2=PenDataV2.getInstance();
        }
        isSplitFiltration = isFiltration;
        penDataV2.setSplitFiltration(isFiltration);
    }

}
