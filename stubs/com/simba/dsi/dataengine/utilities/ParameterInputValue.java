// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

/** One parameter's value, with the type that the application's setter gave it. */
public class ParameterInputValue
{
    private final ParameterMetadata m_metadata;
    private final DataWrapper m_data;

    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data)
    {
        m_metadata = metadata;
        m_data = data;
    }

    public ParameterMetadata getMetadata() { return m_metadata; }
    public DataWrapper getData()           { return m_data; }
    public boolean isNull()                { return null == m_data.getObject(); }
}
