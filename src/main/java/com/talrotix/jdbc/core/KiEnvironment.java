/*
 * Environment object that takes its logger from the driver and makes a KiConnection bound to
 * itself on each request.
 */
package com.talrotix.jdbc.core;

import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.core.interfaces.IEnvironment;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

/**
 * <p>
 * Provides the implementation for the <i>Talrotix</i> Environment object.
 * </p>
 */
public class KiEnvironment implements IEnvironment
{
    /**
     * Logger set once from the driver in the constructor and used for entry logging in every
     * method.
     */
    private ILogger m_log;

    public KiEnvironment(KiDriver driver)
    {
        m_log = driver.getDriverLog();
        LogUtilities.logFunctionEntrance(m_log, driver);
    }

    @Override
    public IConnection createConnection() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log);
        // Each call builds a new connection; nothing is cached or reused.
        return new KiConnection(this);
    }
}
