// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.impl;

/** A statement's failure, raised as an SQLException when the application reaches it. */
public class DSIErrorResult
{
    private final String m_message;
    private final int m_nativeError;
    private final String m_sqlState;

    public DSIErrorResult(String message, int nativeError, String sqlState)
    {
        m_message = message;
        m_nativeError = nativeError;
        m_sqlState = sqlState;
    }

    public String getMessage()  { return m_message; }
    public int getNativeError() { return m_nativeError; }
    public String getSqlState() { return m_sqlState; }
}
