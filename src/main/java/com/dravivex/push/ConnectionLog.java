/*
 * Appends time-stamped lines to one file through a single BufferedWriter, which the constructor
 * opens in append mode. println is synchronized so lines from several threads never interleave.
 * After close, println throws IOException.
 */
package com.dravivex.push;

import com.dravivex.aside.common.Constants;
import com.dravivex.util.DirUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * The push service's debug log: push.log in the app's log folder, one time-stamped line per
 * message, appended across runs.
 */
public class ConnectionLog {
    private BufferedWriter mWriter;

    public ConnectionLog() throws IOException {
        File file = new File(DirUtil.getStoragePath(DirUtil.LOG_PATH), "push.log");
        mWriter = new BufferedWriter(new FileWriter(file, true));
    }

    /**
     * Written through at once, so the file is complete even if the service is killed.
     */
    public synchronized void println(String message) throws IOException {
        // No separator is added between the timestamp and the message, so any spacing must come
        // from TIMESTAMP_FMT's pattern.
        mWriter.write(Constants.TIMESTAMP_FMT.format(new Date()) + message);
        mWriter.newLine();
        mWriter.flush();
    }

    public void close() throws IOException {
        mWriter.close();
    }
}
