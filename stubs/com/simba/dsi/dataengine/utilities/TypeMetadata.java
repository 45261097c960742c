// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import java.sql.JDBCType;

/** The SQL type of a column or parameter, with its precision and scale. */
public class TypeMetadata
{
    private final int m_type;
    private short m_precision;
    private short m_scale;

    private TypeMetadata(int type)
    {
        m_type = type;
    }

    public static TypeMetadata createTypeMetadata(int type)
    {
        return new TypeMetadata(type);
    }

    public int getType()                      { return m_type; }
    public String getTypeName()               { return JDBCType.valueOf(m_type).getName(); }
    public void setPrecision(short precision) { m_precision = precision; }
    public short getScale()                   { return m_scale; }
    public void setScale(short scale)         { m_scale = scale; }
}
