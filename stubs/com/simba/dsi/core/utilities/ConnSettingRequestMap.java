// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.utilities;

import java.util.HashMap;
import java.util.Map;

/** The connection settings, key to value. */
public class ConnSettingRequestMap
{
    private final Map<String, Variant> m_settings = new HashMap<>();

    public void setProperty(String key, Variant value)
    {
        m_settings.put(key, value);
    }

    public Variant getProperty(String key)
    {
        return m_settings.get(key);
    }
}
