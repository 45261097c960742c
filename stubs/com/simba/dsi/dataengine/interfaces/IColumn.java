// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.TypeMetadata;

public interface IColumn
{
    String getLabel();

    TypeMetadata getTypeMetadata();
}
