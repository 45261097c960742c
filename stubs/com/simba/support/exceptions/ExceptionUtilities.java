// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support.exceptions;

public class ExceptionUtilities
{
    public static String getPackageName(Class<?> c)
    {
        return c.getPackage().getName();
    }
}
