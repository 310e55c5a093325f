/*
 * Logback file appender that writes to a per-day log file in a fixed directory on external
 * storage, appending by default. getFile picks and caches the path, and openFile opens a
 * ResilientFileOutputStream for it, writes a start banner, and hands the stream to the
 * FileAppender base class for later writes.
 */
package com.elderix.intandroid.utils;

import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.recovery.ResilientFileOutputStream;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.StringUtils;

public class LogFileAppender<E> extends FileAppender<E> {

    private String fileName;

    public LogFileAppender() {
        setAppend(true); // by default, we start w/ append == true.
    }

    @Override
    public String getFile() {
        if (fileName != null) {
            return fileName;
        }
        final File baseDir = new File("/sdcard/elderix-log/");
        if (!baseDir.exists() || !baseDir.isDirectory()) {
            // Returning null without caching lets a later call retry once the directory exists.
            return null;
        }
        // The name is computed once and cached, so a process running past midnight keeps writing
        // to the first day's file, e.g. elderix-2020-01-01.log.
        final String time = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        fileName = new File(baseDir, "elderix-" + time + ".log").getAbsolutePath();
        return fileName;
    }

    @Override
    public void openFile(String file_name) throws IOException {
        System.out.println("LogFileAppender: trying to open " + file_name + " append? " + append);
        synchronized (lock) {
            File file = new File(file_name);
            // This is true only when the file has a parent directory that does not exist; in that
            // case no stream is set and nothing is written.
            boolean result = file.getParentFile() != null && !file.getParentFile().exists();

            if (result) {
                System.out.println("LogFileAppender: Cannot create parent folder for elderix.log");
                return;
            }
            ResilientFileOutputStream ros = new ResilientFileOutputStream(file, append, DEFAULT_BUFFER_SIZE);
            ros.setContext(context);
            // The banner is written before the stream is handed over, so each process start is
            // marked inside an appended day file.
            ros.write(StringUtils.toBytes("\n\n\n--------- Starting Elderix at "+new Date()+" ----------\n\n\n"));
            setOutputStream(ros);
        }
    }
}
