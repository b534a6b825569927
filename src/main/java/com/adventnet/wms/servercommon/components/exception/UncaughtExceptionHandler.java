/*
 * Installs itself as the JVM-wide default handler of uncaught exceptions. Besides logging each
 * throwable, it builds an alert section from the thread name, the throwable and its top stack
 * frames. Two volatile switches, one for Error and one for every other Throwable, let either kind
 * be silenced without affecting the other.
 */
package com.adventnet.wms.servercommon.components.exception;

import com.adventnet.wms.servercommon.builder.cliq.MessageBuilder;
import com.adventnet.wms.servercommon.builder.cliq.TextBuilder;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadMessageBuilder;
import com.adventnet.wms.servercommon.components.threadinfo.ThreadsMonitor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JVM's default handler of uncaught exceptions: each is logged and, while monitoring of its
 * kind (exceptions or errors) is on, posted as an alert.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = Logger.getLogger(UncaughtExceptionHandler.class.getName());
    /**
     * Volatile, so a switch flipped on one thread is seen at once by the next thread that dies;
     * both switches start on.
     */
    private static volatile boolean expMonitoring = true;
    private static volatile boolean errorMonitoring = true;

    public static void initialize() {
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
    }

    public static void enableExpMonitoring() {
        expMonitoring = true;
    }

    public static void disableExpMonitoring() {
        expMonitoring = false;
    }

    public static void enableErrorMonitoring() {
        errorMonitoring = true;
    }

    public static void disableErrorMonitoring() {
        errorMonitoring = false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        LOGGER.log(Level.SEVERE, "Uncaught exception in thread " + thread.getName(), throwable);
        // An Error such as OutOfMemoryError checks errorMonitoring, and anything else, such as a
        // NullPointerException, checks expMonitoring; the logging above happens either way.
        if (throwable instanceof Error ? errorMonitoring : expMonitoring) {
            MessageBuilder mb = ThreadMessageBuilder.getMessageBuilder();
            if (mb != null) {
                TextBuilder text = new TextBuilder();
                // The stack trace is requested with a limit of 10 frames.
                text.setText("Thread : " + thread.getName() + "\n" + throwable + "\n" + ThreadsMonitor.getStackTraceAsString(throwable.getStackTrace(), 10));
                // The section title reads "__Uncaught Error__" or "__Uncaught Exception__".
                mb.add("__Uncaught " + (throwable instanceof Error ? "Error" : "Exception") + "__", text);
            }
            ThreadMessageBuilder.postException(mb);
        }
    }
}
