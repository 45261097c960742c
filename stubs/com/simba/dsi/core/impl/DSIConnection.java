// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.impl;

import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.core.interfaces.IEnvironment;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.ConnSettingResponseMap;
import com.simba.dsi.core.utilities.ConnectionSettingInfo;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A DSI connection: its properties by number and the settings it knows. */
public abstract class DSIConnection implements IConnection
{
    protected Map<Long, ConnectionSettingInfo> m_connectionSettingInfo = new HashMap<>();
    private final Map<Integer, Variant> m_properties = new HashMap<>();

    protected DSIConnection(IEnvironment environment)
    {
    }

    public void setProperty(int key, Variant value) throws ErrorException
    {
        m_properties.put(key, value);
    }

    @Override
    public Variant getProperty(int key)
    {
        return m_properties.get(key);
    }

    public Locale getLocale()
    {
        return Locale.getDefault();
    }

    protected abstract void doReset() throws ErrorException;

    /** An optional setting that the request lacks is listed in the response. */
    protected void verifyOptionalSetting(String key, ConnSettingRequestMap requestMap,
            ConnSettingResponseMap responseMap)
    {
        if (null == requestMap.getProperty(key))
        {
            responseMap.setProperty(key, new ConnectionSettingInfo(key, 0));
        }
    }
}
