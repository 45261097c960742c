// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import java.sql.Types;

/** Type classes after the ODBC rules. */
public class TypeUtilities
{
    private static boolean isDatetime(int type)
    {
        return Types.DATE == type || Types.TIME == type || Types.TIMESTAMP == type;
    }

    /** 9, the datetime verbose type, for DATE, TIME and TIMESTAMP; else the type itself. */
    public static short getVerboseTypeFromConciseType(int type)
    {
        return (short) (isDatetime(type) ? 9 : type);
    }

    /** 1, 2, 3 for DATE, TIME, TIMESTAMP; else 0. */
    public static short getIntervalCodeFromConciseType(int type)
    {
        return (short) (Types.DATE == type ? 1 : Types.TIME == type ? 2 : Types.TIMESTAMP == type ? 3 : 0);
    }

    public static boolean isCharacterOrBinaryType(int type)
    {
        switch (type)
        {
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
                return true;
            default:
                return false;
        }
    }

    public static boolean isExactNumericType(int type)
    {
        return Types.NUMERIC == type || Types.DECIMAL == type;
    }

    public static boolean isApproximateNumericType(int type)
    {
        return Types.REAL == type || Types.FLOAT == type || Types.DOUBLE == type;
    }

    public static boolean isIntegerType(int type)
    {
        return Types.TINYINT == type || Types.SMALLINT == type || Types.INTEGER == type || Types.BIGINT == type;
    }
}
