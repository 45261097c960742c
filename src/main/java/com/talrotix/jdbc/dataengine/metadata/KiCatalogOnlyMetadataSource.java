/*
 * Metadata source with exactly one row whose only readable column is the catalog name. The cursor
 * is m_index: hasMoreRows holds while it is -1, the first moveToNextRow brings it to 0 (the row),
 * and later moves run past the end. close and closeCursor reset it to -1, so the row can be read
 * again. getMetadata ignores the cursor position and always serves the same constant.
 */
package com.talrotix.jdbc.dataengine.metadata;

import com.talrotix.jdbc.Talrotix;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

/**
 * Lists one catalog row, "Talrotix".
 */
public class KiCatalogOnlyMetadataSource implements IMetadataSource
{
    /**
     * Logger given to the constructor, used for entry logging in every method.
     */
    private ILogger m_logger;
    /**
     * -1 means no row is current.
     */
    private int m_index = -1;

    public KiCatalogOnlyMetadataSource(ILogger log)
    {
        LogUtilities.logFunctionEntrance(log, log);
        m_logger = log;
    }

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        closeCursor();
    }

    @Override
    public void closeCursor()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        m_index = -1;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);
        // Every column except CATALOG_NAME throws a general exception under
        // METADATA_COLUMN_NOT_FOUND, naming the requested tag.
        if (MetadataSourceColumnTag.CATALOG_NAME != columnTag)
        {
            throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{columnTag.toString()});
        }
        // offset and maxSize let the caller read the text in pieces, and the helper's boolean goes
        // back to the caller unchanged.
        return DSITypeUtilities.outputVarCharStringData(Talrotix.UL_CATALOG, data, offset, maxSize);
    }

    @Override
    public boolean hasMoreRows()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // True only before the first move or after a reset.
        return m_index < 0;
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Pre-increment: the first call goes from -1 to 0 and returns true; the next goes from 0
        // to 1 and returns false, and every later call also returns false.
        return ++m_index == 0;
    }
}
