// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support;

import java.util.Arrays;
import java.util.logging.Level;

/** Entrance, debug and info go below INFO, so a default JVM prints only warnings and errors. */
public class LogUtilities
{
    public static void logFunctionEntrance(ILogger log, Object... args)
    {
        String method = Thread.currentThread().getStackTrace()[2].getMethodName();
        log.log(Level.FINER, method + Arrays.deepToString(args));
    }

    public static void logDebug(String message, ILogger log)
    {
        log.log(Level.FINEST, message);
    }

    public static void logInfo(String message, ILogger log)
    {
        log.log(Level.FINE, message);
    }

    public static void logWarning(String message, ILogger log)
    {
        log.log(Level.WARNING, message);
    }

    public static void logError(String message, ILogger log)
    {
        log.log(Level.SEVERE, message);
    }

    public static void logError(Exception e, ILogger log)
    {
        log.log(Level.SEVERE, String.valueOf(e));
    }
}
