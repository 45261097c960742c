// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/** Holds one value and its SQL type. */
public class DataWrapper
{
    private int m_type = Types.NULL;
    private Object m_value;

    private void set(int type, Object value)
    {
        m_type = type;
        m_value = value;
    }

    public void setNull(int type)                { set(type, null); }
    public void setBit(boolean value)            { set(Types.BIT, value); }
    public void setTinyInt(short value)          { set(Types.TINYINT, (int) value); }
    public void setSmallInt(int value)           { set(Types.SMALLINT, value); }
    public void setInteger(long value)           { set(Types.INTEGER, (int) value); }
    public void setBigInt(long value)            { set(Types.BIGINT, value); }
    public void setFloat(float value)            { set(Types.REAL, value); }
    public void setDouble(double value)          { set(Types.DOUBLE, value); }
    public void setNumeric(BigDecimal value)     { set(Types.DECIMAL, value); }
    public void setDate(Date value)              { set(Types.DATE, value); }
    public void setTime(Time value)              { set(Types.TIME, value); }
    public void setTimestamp(Timestamp value)    { set(Types.TIMESTAMP, value); }
    public void setBinary(byte[] value)          { set(Types.BINARY, value); }
    public void setVarChar(String value)         { set(Types.VARCHAR, value); }

    public Object getObject() { return m_value; }
    public int getType()      { return m_type; }
}
