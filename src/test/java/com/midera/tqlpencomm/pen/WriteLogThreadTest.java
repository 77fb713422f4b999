/*
 * Tests WriteLogThread, which writes queued packets on its own thread. It appends each packet as
 * uppercase hex bytes, separated by spaces and ending in CRLF, to a daily file in the TQL folder
 * on external storage. Online and offline packets go to separate files, and each file name starts
 * with the last two MAC octets in uppercase followed by the date. Because the writing happens on
 * another thread, the test waits for the file to appear before reading it.
 */
package com.midera.tqlpencomm.pen;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Process;

import com.midera.tqlpencomm.bean.PenStatus;
import com.midera.tqlpencomm.util.BLEFileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WriteLogThreadTest {

    /**
     * Polls up to 100 times, 100 ms apart (about 10 s). If the file never appears, readAllBytes
     * throws.
     */
    private static String waitFor(File file) throws Exception {
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void queuedPacketsGoAsHexLinesToTheDaysFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BLEFileUtil.mContext = app;
        app.getPackageManager().grantRuntimePermission(app.getPackageName(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Process.myUserHandle());
        // The file name uses the last two octets in uppercase: "5A6B".
        PenStatus.GetInstance().mPenMac = "11:22:33:44:5a:6b";
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File dir = new File(Environment.getExternalStorageDirectory(), "TQL");

        WriteLogThread thread = new WriteLogThread();
        thread.start();
        thread.addData(new byte[]{(byte) 0xe1, 0x01}, true);
        thread.addData(new byte[]{(byte) 0xfe, 0x02, 0x7f}, true);
        // The file holds only the 0xfe packet, so the 0xe1 packet is not written.
        assertEquals("FE 02 7F\r\n", waitFor(new File(dir, "5A6B" + day + "dataOnline.txt")));
        thread.addData(new byte[]{(byte) 0xfc, 0x00}, false);
        assertEquals("FC 00\r\n", waitFor(new File(dir, "5A6B" + day + "dataOffline.txt")));
        // Stops the thread's loop after the last write.
        thread.setThreadLive(false);
    }
}
