// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.utilities;

import com.simba.dsi.exceptions.IncorrectTypeException;
import com.simba.dsi.exceptions.NumericOverflowException;

/** One setting or property value of any class, read as text or as an int. */
public class Variant
{
    private final int m_type;
    private final Object m_value;

    public Variant(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public String getString()
    {
        return String.valueOf(m_value);
    }

    public int getInt() throws IncorrectTypeException, NumericOverflowException
    {
        long value;
        try
        {
            value = m_value instanceof Number ? ((Number) m_value).longValue() : Long.parseLong(getString().trim());
        }
        catch (NumberFormatException e)
        {
            throw new IncorrectTypeException("Not a number: " + m_value);
        }
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
        {
            throw new NumericOverflowException("Out of the int range: " + m_value);
        }
        return (int) value;
    }
}
