// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.exceptions.ErrorException;

/** The rows of one catalog request, read column by column through their tags. */
public interface IMetadataSource
{
    void close();

    void closeCursor() throws ErrorException;

    boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data)
            throws ErrorException;

    boolean hasMoreRows() throws ErrorException;

    boolean moveToNextRow();
}
