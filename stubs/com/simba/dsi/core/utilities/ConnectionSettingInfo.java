// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.utilities;

public class ConnectionSettingInfo
{
    private final String m_key;
    private final int m_type;
    private boolean m_isRequired;

    public ConnectionSettingInfo(String key, int type)
    {
        m_key = key;
        m_type = type;
    }

    public void setIsRequired(boolean isRequired)
    {
        m_isRequired = isRequired;
    }
}
