// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

public class ParameterMetadata
{
    private final int m_index;
    private final ParameterType m_parameterType;
    private final TypeMetadata m_typeMetadata;

    public ParameterMetadata(int index, ParameterType parameterType, int sqlType)
    {
        m_index = index;
        m_parameterType = parameterType;
        m_typeMetadata = TypeMetadata.createTypeMetadata(sqlType);
    }

    public TypeMetadata getTypeMetadata() { return m_typeMetadata; }
}
