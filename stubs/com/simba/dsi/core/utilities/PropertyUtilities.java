// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.utilities;

import com.simba.dsi.core.impl.DSIConnection;
import com.simba.support.exceptions.ErrorException;

/** Sets the connection properties that tell what the data source supports. */
public class PropertyUtilities
{
    public static final int CATALOG_SUPPORT = 1;
    public static final int SCHEMA_SUPPORT = 2;
    public static final int STORED_PROCEDURE_SUPPORT = 3;

    public static void setCatalogSupport(DSIConnection connection, boolean supported) throws ErrorException
    {
        connection.setProperty(CATALOG_SUPPORT, new Variant(0, supported));
    }

    public static void setSchemaSupport(DSIConnection connection, boolean supported) throws ErrorException
    {
        connection.setProperty(SCHEMA_SUPPORT, new Variant(0, supported));
    }

    public static void setStoredProcedureSupport(DSIConnection connection, boolean supported) throws ErrorException
    {
        connection.setProperty(STORED_PROCEDURE_SUPPORT, new Variant(0, supported));
    }
}
