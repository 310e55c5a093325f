/*
 * Forwards logback events to Android logcat, but only at WARN or ERROR; events at lower levels are
 * dropped. Each logcat entry is tagged with the logger name, has its text prefixed with the thread
 * name, and carries the original Throwable when logback keeps one.
 */
package com.elderix.intandroid.utils;

import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.IThrowableProxy;
import ch.qos.logback.classic.spi.ThrowableProxy;
import ch.qos.logback.core.UnsynchronizedAppenderBase;

public class LogCatAppender extends UnsynchronizedAppenderBase<ILoggingEvent> {

    @Override
    protected void append(final ILoggingEvent event) {
        final Level level = event.getLevel();
        // For example, thread "main" and message "ready" give "[main] ready".
        final String line = "[" + event.getThreadName() + "] " + event.getFormattedMessage();
        final String tag = event.getLoggerName();

        final IThrowableProxy tp = event.getThrowableProxy();
        final Throwable throwable;
        // Only a ThrowableProxy holds the live Throwable; any other proxy kind leaves it null, so
        // logcat gets no stack trace for it.
        if (tp != null && tp instanceof ThrowableProxy) {
            throwable = ((ThrowableProxy) tp).getThrowable();
        } else {
            throwable = null;
        }
        // Levels are tested from most to least severe, so an ERROR event matches only the first
        // branch.
        if (level.isGreaterOrEqual(Level.ERROR)) {
            Log.e(tag, line, throwable);
        } else if (level.isGreaterOrEqual(Level.WARN)) {
            Log.w(tag, line, throwable);
        } else if (level.isGreaterOrEqual(Level.INFO)) {
            // INFO is not sent to logcat
        } else if (level.isGreaterOrEqual(Level.DEBUG)) {
            // DEBUG is not sent to logcat
        } else if (level.isGreaterOrEqual(Level.TRACE)) {
            // TRACE is not sent to logcat
        }
    }
}
