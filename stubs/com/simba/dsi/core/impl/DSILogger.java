// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.impl;

import com.simba.support.ILogger;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A logger over java.util.logging. */
public class DSILogger implements ILogger
{
    private final Logger m_logger;

    public DSILogger(String name)
    {
        m_logger = Logger.getLogger(name);
    }

    @Override
    public void setLocale(Locale locale)
    {
    }

    @Override
    public void log(Level level, String message)
    {
        m_logger.log(level, message);
    }
}
