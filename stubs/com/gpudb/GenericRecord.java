// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

/** A record of a Type; each value put is converted to its column's class. */
public class GenericRecord implements Record
{
    private final Type m_type;
    private final Object[] m_values;

    public GenericRecord(Type type)
    {
        m_type = type;
        m_values = new Object[type.getColumnCount()];
    }

    /** Numbers to the column's number class, booleans as 1 and 0, anything else by its text for a String column. */
    public void put(int index, Object value)
    {
        Class<?> type = m_type.getColumn(index).getType();
        if (value instanceof Boolean)
        {
            value = (Boolean) value ? 1 : 0;
        }
        if (null == value || type.isInstance(value))
        {
            m_values[index] = value;
        }
        else if (String.class == type)
        {
            m_values[index] = value.toString();
        }
        else if (ByteBuffer.class == type)
        {
            m_values[index] = ByteBuffer.wrap((byte[]) value);
        }
        else
        {
            Number n = value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
            m_values[index] = Integer.class == type ? (Object) n.intValue() : Long.class == type ? (Object) n.longValue()
                : Float.class == type ? (Object) n.floatValue() : (Object) n.doubleValue();
        }
    }

    @Override
    public Type getType()                   { return m_type; }
    @Override
    public Object get(int index)            { return m_values[index]; }
    @Override
    public String getString(int index)      { return (String) m_values[index]; }
    @Override
    public Integer getInt(int index)        { return (Integer) m_values[index]; }
    @Override
    public Long getLong(int index)          { return (Long) m_values[index]; }
    @Override
    public Float getFloat(int index)        { return (Float) m_values[index]; }
    @Override
    public Double getDouble(int index)      { return (Double) m_values[index]; }
    @Override
    public ByteBuffer getBytes(int index)   { return (ByteBuffer) m_values[index]; }
}
