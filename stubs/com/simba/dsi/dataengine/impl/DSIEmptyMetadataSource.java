// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;

/** A catalog source with no rows. */
public class DSIEmptyMetadataSource implements IMetadataSource
{
    public DSIEmptyMetadataSource(ILogger log)
    {
    }

    @Override
    public void close()                { }
    @Override
    public void closeCursor()          { }
    @Override
    public boolean hasMoreRows()       { return false; }
    @Override
    public boolean moveToNextRow()     { return false; }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
    {
        return false;
    }
}
