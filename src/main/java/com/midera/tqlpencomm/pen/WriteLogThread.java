package com.midera.tqlpencomm.pen;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.util.BLEByteUtil;
import com.midera.tqlpencomm.util.BLEFileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Background writer that turns queued packets into hex lines and appends them to one file per day.
 * It stops once setThreadLive(false) is called or the thread is interrupted.
 */
public class WriteLogThread extends Thread {

    /**
     * Static field, so setFilePath changes the directory for every instance.
     */
    private static String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TQL/";
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private ConcurrentLinkedQueue tempQueue = new ConcurrentLinkedQueue();
    private volatile boolean isThreadLive = true;
    private int number;
    private String fileName;
    private String fileNameCache;
    StringBuffer sb = new StringBuffer();

    public boolean isThreadLive() {
        return isThreadLive;
    }

    public void setThreadLive(boolean threadLive) {
        isThreadLive = threadLive;
    }

    public void addData(byte[] data, boolean isOnline) {
        // 前缀为0xE1的数据不记录
        if (null != data && data.length > 0 && data[0] == (byte) 0xe1)
        {
            return;
        }
        DataLog dataLog = new DataLog(data, isOnline);
        tempQueue.add(dataLog);
    }

    public void setFilePath(String filePath) {
        path = filePath;
    }

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted() && isThreadLive) {
                while (!tempQueue.isEmpty()) {
                    // A backlog of more than five is written straight away. A smaller one waits
                    // until number passes 30. This counts passes of the inner loop, which does not
                    // sleep, and writeFile resets number to -10, so after a write 41 passes go by
                    // before the next one.
                    if (tempQueue.size() > 5) {
                        writeFile();
                    } else {
                        number++;
                        if (number > 30) {
                            writeFile();
                        }
                    }
                }
                Thread.sleep(1000);
            }
            // Reached only after the loop ends; the thread waits 10 s before it exits.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one entry into sb. The buffer is flushed when the queue is empty, sb exceeds 10,000
     * chars or the next entry's online flag differs, so each line goes to its own kind's file.
     */
    private void writeFile() {
        number = -10;
        DataLog poll = (DataLog) tempQueue.poll();
        sb.append(BLEByteUtil.bytesToHexString(poll.data) + "\r\n");
        if (tempQueue.isEmpty() || sb.length() > 10 * 1000 || ((DataLog) tempQueue.peek()).isOnline != poll.isOnline) {
            boolean flag = writeLogDataToFile(sb.toString(), poll.isOnline);
            // After a failed write sb is kept, so its lines are retried together with later
            // entries.
            if (flag) {
                sb = new StringBuffer();
                // The media-scan broadcast makes the new file visible to other apps; it is skipped
                // when there is no context.
                if (BLEFileUtil.mContext != null) {
                    Uri uri = Uri.fromFile(new File(path + fileName));
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                    BLEFileUtil.mContext.sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Returns false when there is no context or WRITE_EXTERNAL_STORAGE is not granted. File name:
     * last four MAC hex digits in upper case with colons removed, then yyyy-MM-dd, then
     * dataOnline.txt or dataOffline.txt. For example, a MAC ending 12:ab gives "12AB" plus the
     * date plus "dataOnline.txt".
     */
    private boolean writeLogDataToFile(String dataStr,boolean isOnline){
        if (null != BLEFileUtil.mContext && null == fileNameCache) {
            fileNameCache = BLEFileUtil.mContext.getExternalFilesDir("journal").getAbsolutePath() + "/TQL/";
        }
        int flag = PackageManager.PERMISSION_DENIED;
        if (null == BLEFileUtil.mContext) {
            return false;
        }
        flag = BLEFileUtil.mContext.getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                BLEFileUtil.mContext.getPackageName());

        if (flag == PackageManager.PERMISSION_GRANTED) {
            boolean isSuccess = false;
            String penMac = "";
            if(!TextUtils.isEmpty(PenStatus.GetInstance().mPenMac)){
                String replace = PenStatus.GetInstance().mPenMac.replace(":", "");
                penMac = replace.substring(replace.length() - 4, replace.length()).toUpperCase();
            }
            fileName = penMac +format.format(new Date(System.currentTimeMillis())).substring(0,10);//当前日期
            if (isOnline) {
                fileName += "dataOnline.txt";
            } else {
                fileName += "dataOffline.txt";
            }
            boolean existed = new File(path + fileName).exists();
            try {
                isSuccess = BLEFileUtil.writeFile(path + fileName, dataStr, true);
            } catch (Exception e) {
                // On an exception a file that this write created is deleted and false is returned;
                // an existing day file keeps its earlier records.
                File file = new File(path + fileName);
                if (!existed && file.exists()) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
            return isSuccess;
        }
        return false;
    }

    static class DataLog {
        public byte[] data;
        public boolean isOnline;

        public DataLog(byte[] data, boolean isOnline) {
            this.data = data;
            this.isOnline = isOnline;
        }
    }
}
