// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

/** In this order the ordinals equal java.sql.DatabaseMetaData's numbers. */
public enum Searchable
{
    PREDICATE_NONE, PREDICATE_CHAR, PREDICATE_BASIC, SEARCHABLE
}
