// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

/** The catalog requests. */
public enum MetadataSourceID
{
    TYPE_INFO, CATALOG_ONLY, SCHEMA_ONLY, CATALOG_SCHEMA_ONLY, TABLES, COLUMNS, TABLETYPE_ONLY, PRIMARY_KEYS
}
