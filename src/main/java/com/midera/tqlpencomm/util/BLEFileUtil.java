package com.midera.tqlpencomm.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * File output of the pen SDK. mContext is set by PenCommAgent.GetInstance.
 */
public class BLEFileUtil {

    public static Context mContext;

    /**
     * Writes text to the file at path, appending when append is set, and makes missing folders.
     * Answers true when the text was written.
     */
    public static boolean writeFile(String path, String text, boolean append) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file, append)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
