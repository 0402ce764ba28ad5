/*
 * Static logging helpers that forward to one IntelliJ Logger named "#com.almworks".
 */
package com.almworks.util;

import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NonNls;

@NonNls
public class Log {
    private static final Logger LOG = Logger.getInstance("#com.almworks");

    public static void error(Exception e) {
		    LOG.error(e);
    }

    public static void error(@NonNls String message) {
        LOG.error(message);
    }

    @SuppressWarnings("UnusedDeclaration")
    private static void error(String message, Throwable e) {
        LOG.error(message, e);
    }

    /**
     * Warnings are written at info level, not at a warning level.
     */
    public static void warn(@NonNls String message, Throwable e) {
        LOG.info(message, e);
    }

    public static void warn(@NonNls String message) {
        LOG.info(message);
    }

    public static void warn(Throwable e) {
        LOG.info(e);
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void debug(@NonNls String message) {
        LOG.debug(message);
    }
}
