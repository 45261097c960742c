// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.utilities;

/** Base of the drivers' setting key lists. */
public class DSIPropertyKey
{
}
