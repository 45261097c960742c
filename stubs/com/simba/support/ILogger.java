// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support;

import java.util.Locale;
import java.util.logging.Level;

public interface ILogger
{
    void setLocale(Locale locale);

    void log(Level level, String message);
}
