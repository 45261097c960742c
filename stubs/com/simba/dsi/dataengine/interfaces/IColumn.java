// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.TypeMetadata;

public interface IColumn
{
    String getName();

    String getLabel();

    TypeMetadata getTypeMetadata();

    long getColumnLength();

    Nullable getNullable();
}
