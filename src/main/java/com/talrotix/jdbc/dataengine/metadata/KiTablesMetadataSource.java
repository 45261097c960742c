/*
 * Serves table metadata rows by fetching every table entry from the GPUdb server on the first
 * moveToNextRow and stepping an index through that response. Entries whose type schema is
 * "<collection>" are passed over. getMetadata reads the table name and its collection name at the
 * current index, so it must follow a moveToNextRow that returned true. closeCursor only rewinds
 * the index, and the cached response is reused on the next pass, so tables created after the first
 * fetch do not appear until a new instance is made.
 */
package com.talrotix.jdbc.dataengine.metadata;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.protocol.ShowTableResponse;
import com.talrotix.jdbc.Talrotix;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

public class KiTablesMetadataSource implements IMetadataSource
{
    private ILogger m_logger;
    private int m_index = -1;
    private GPUdb m_gpudb;
    /**
     * Holds the whole showTable result, cached after the first successful call. While it is null,
     * the next moveToNextRow fetches.
     */
    private ShowTableResponse m_response = null;
    
    public KiTablesMetadataSource(ILogger log, IConnection connection)
    {
        LogUtilities.logFunctionEntrance(log, log);
        m_logger = log;
        // The cast requires the connection to be a KiConnection; any other IConnection fails here
        // with a ClassCastException.
        m_gpudb = ((KiConnection)connection).gpudb();
    }

    @Override
    public void close()
    {
        // close declares no checked exception, so an ErrorException from closeCursor is logged and
        // not rethrown.
        LogUtilities.logFunctionEntrance(m_logger);
        try
        {
            closeCursor();
        }
        catch(ErrorException e)
        {
            LogUtilities.logError(e, m_logger);
        }
    }

    @Override
    public void closeCursor() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Rewinding to -1 without dropping m_response makes the next moveToNextRow start again at
        // entry 0 of the same response.
        m_index = -1;
    }

    @Override
    public boolean getMetadata(MetadataSourceColumnTag columnTag, long offset, long maxSize, DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, columnTag, offset, maxSize);
        boolean gotData = false;
        switch(columnTag)
        {
            case CATALOG_NAME:
                gotData = DSITypeUtilities.outputVarCharStringData(Talrotix.UL_CATALOG, data, offset, maxSize);
                break;
            case SCHEMA_NAME:
                // The schema is the entry's "collection_names" value in the additional info at the
                // same index. A table without that key gets an empty schema name.
                gotData = DSITypeUtilities.outputVarCharStringData(m_response.getAdditionalInfo().get(m_index).getOrDefault( "collection_names", ""), data, offset, maxSize);
                break;
            case TABLE_NAME:
                gotData = DSITypeUtilities.outputVarCharStringData(m_response.getTableNames().get(m_index), data, offset, maxSize);
                break;
            case TABLE_TYPE:
                // Every row is reported as TABLE, because moveToNextRow steps over the collection
                // entries before any row becomes current.
                gotData = DSITypeUtilities.outputVarCharStringData("TABLE", data, offset, maxSize);
                break;
            case REMARKS:
                // Remarks are written as an empty string on every row.
                gotData = DSITypeUtilities.outputVarCharStringData("",  data, offset, maxSize);
                break;
            default:
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{columnTag.toString()});
        }
        return gotData;   
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Needs m_response to have been fetched by an earlier moveToNextRow.
        return m_index < m_response.getTableNames().size();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        try
        {
            if(null == m_response)
            {
                m_response = m_gpudb.showTable("*", null);
                // Starting at -1 lets the first pass of the loop below land on entry 0.
                m_index =-1;
            }
            // skip collections, only real tables are listed
            do
            {
                // With type schemas [<collection>, s1, s2], the first call goes from -1, skips 0
                // and stops at 1 (true). The next call stops at 2 (true), and the one after
                // reaches 3 and returns false.
                m_index++;
            }while((m_index < m_response.getTypeSchemas().size()) && m_response.getTypeSchemas().get(m_index).equalsIgnoreCase("<collection>") );
            // The loop is bounded by the type-schema list, but this check uses the table-name
            // list, so the two are taken to have the same length.
            return m_index < m_response.getTableNames().size();
        }
        catch(GPUdbException e)
        {
            LogUtilities.logError("[GPUdb]showTable: " + e.getLocalizedMessage(), m_logger);
            // m_response stays null, so the next call makes the server request again.
            return false;
        }
        
    }
}
