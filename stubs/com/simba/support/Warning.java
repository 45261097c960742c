// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support;

public class Warning
{
    private final String m_sqlState;
    private final String m_message;

    public Warning(String sqlState, String message)
    {
        m_sqlState = sqlState;
        m_message = message;
    }

    public String getSqlState() { return m_sqlState; }
    public String getMessage()  { return m_message; }
}
