/*
 * Statement object that ties a KiConnection to a new KiDataEngine for each request, logging
 * through the connection's log.
 */
package com.talrotix.jdbc.core;

import com.talrotix.jdbc.dataengine.KiDataEngine;
import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.core.interfaces.IStatement;
import com.simba.dsi.dataengine.impl.DSIDataEngine;
import com.simba.support.LogUtilities;

/**
 * <p>
 * Provides the implementation for the <i>Talrotix</i> Statement object: its data engine is a
 * KiDataEngine.
 * </p>
 */
public class KiStatement implements IStatement
{
    /**
     * Parent connection, set once in the constructor and returned as-is by getParentConnection.
     */
    private KiConnection m_connection;

    public KiStatement(KiConnection connection)
    {
        // The connection is used here before it is stored, so a null connection fails on
        // getConnectionLog.
        LogUtilities.logFunctionEntrance(connection.getConnectionLog(), connection);
        m_connection = connection;
    }

    @Override
    public IConnection getParentConnection()
    {
        return m_connection;
    }

    @Override
    public DSIDataEngine createDataEngine()
    {
        LogUtilities.logFunctionEntrance(m_connection.getConnectionLog());
        // Each call returns a separate engine bound to this statement.
        return new KiDataEngine(this);
    }
}
