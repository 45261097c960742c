// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import java.sql.Types;

public class DSITypeUtilities
{
    /** Stores the part of s from offset, at most maxSize characters; true when more remains. */
    public static boolean outputVarCharStringData(String s, DataWrapper data, long offset, long maxSize)
    {
        if (null == s)
        {
            data.setNull(Types.VARCHAR);
            return false;
        }
        int end = (int) Math.min(s.length(), offset + maxSize);
        data.setVarChar(s.substring((int) offset, end));
        return end < s.length();
    }
}
