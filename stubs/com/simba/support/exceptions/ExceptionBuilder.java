// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support.exceptions;

import com.simba.dsi.core.impl.DSIMessageSource;

/** Builds ErrorExceptions from the message texts registered for one component. */
public class ExceptionBuilder
{
    private final int m_componentId;

    public ExceptionBuilder(int componentId)
    {
        m_componentId = componentId;
    }

    public ErrorException createGeneralException(String key)
    {
        return createGeneralException(key, new String[0]);
    }

    public ErrorException createGeneralException(String key, String param)
    {
        return createGeneralException(key, new String[] {param});
    }

    public ErrorException createGeneralException(String key, String[] params)
    {
        return new ErrorException(DSIMessageSource.getMessage(m_componentId, key, (Object[]) params));
    }

    public ErrorException createGeneralException(String key, Throwable cause)
    {
        return new ErrorException(DSIMessageSource.getMessage(m_componentId, key), cause);
    }
}
