// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;

/** One row: TABLE_TYPE "TABLE". */
public class DSITableTypeOnlyMetadataSource implements IMetadataSource
{
    private int m_row = -1;

    public DSITableTypeOnlyMetadataSource(ILogger log)
    {
    }

    @Override
    public void close()                { }
    @Override
    public void closeCursor()          { m_row = -1; }
    @Override
    public boolean hasMoreRows()       { return m_row < 0; }
    @Override
    public boolean moveToNextRow()     { return ++m_row == 0; }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
    {
        return DSITypeUtilities.outputVarCharStringData("TABLE", data, offset, maxSize);
    }
}
