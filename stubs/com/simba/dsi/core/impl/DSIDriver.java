// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.impl;

import com.simba.dsi.core.interfaces.IEnvironment;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

public abstract class DSIDriver
{
    protected DSIMessageSource m_msgSrc = new DSIMessageSource();
    private final Map<Integer, Variant> m_properties = new HashMap<>();

    public abstract IEnvironment createEnvironment() throws ErrorException;

    public abstract ILogger getDriverLog();

    public void setProperty(int key, Variant value) throws ErrorException
    {
        m_properties.put(key, value);
    }
}
