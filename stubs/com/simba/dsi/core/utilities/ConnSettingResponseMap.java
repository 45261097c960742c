// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.utilities;

import java.util.HashMap;
import java.util.Map;

/** The settings that a connection still lacks. */
public class ConnSettingResponseMap
{
    private final Map<String, ConnectionSettingInfo> m_settings = new HashMap<>();

    public void setProperty(String key, ConnectionSettingInfo info)
    {
        m_settings.put(key, info);
    }
}
