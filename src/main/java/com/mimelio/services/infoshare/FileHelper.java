/*
 * Reads, writes and deletes UTF-8 text files at paths relative to the app's private files
 * directory. Read and Write log I/O failures instead of throwing, so callers see only the fallback
 * value or a skipped write.
 */
package com.mimelio.services.infoshare;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Scanner;

public class FileHelper {

    private static final String charset = "UTF-8";

    /**
     * Returns the whole file as one string, the fallback when the path is missing, is a folder or
     * reading throws, and an empty string for an existing empty file. The \A delimiter matches
     * only at the start of input, so next() returns the entire content as one token.
     */
    public static String Read(Context context, String path, String fallback) {
        try {
            File file = new File (context.getFilesDir(), path);
            if (!file.exists() || !file.isFile()) return fallback;
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            Scanner scanner = new Scanner(bis,charset).useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            bis.close();
            return text;
        } catch (IOException e) {
            Log.e ("INFOSHARE",e.getMessage());
            e.printStackTrace();
        }
        return fallback;
    }

    public static void Write(Context context, String path, String text, boolean append) {
        // A null text is written as an empty string, so with append false the file is truncated to
        // empty.
        if (text == null) text = "";
        try {
            File file = new File (context.getFilesDir(), path);
            File parent = file.getParentFile();
            // Parent folders are created first so nested paths, such as one folder per package,
            // can be written on first use.
            if (parent!=null && !parent.exists()) parent.mkdirs();
            FileOutputStream fos = new FileOutputStream(file, append);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            OutputStreamWriter osw = new OutputStreamWriter(bos,charset);
            osw.write(text);
            osw.close();
        } catch (IOException e) {
            Log.e ("INFOSHARE",e.getMessage());
            e.printStackTrace();
        }
    }

    public static boolean Delete(Context context, String path) {
        File file = new File (context.getFilesDir(), path);
        // Returns false when nothing was deleted, for example a missing file or a folder that
        // still has entries.
        return file.delete();
    }
}
