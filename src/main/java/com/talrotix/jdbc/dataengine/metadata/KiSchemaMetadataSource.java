/*
 * Serves schema metadata rows from one server listing that is fetched when rows are first
 * requested and then read through an index. moveToNextRow fetches and filters the listing on its
 * first call, and on later calls only advances the index. getMetadata reads the name at that
 * index, so it must follow a moveToNextRow that returned true. closeCursor rewinds the index but
 * keeps the fetched list, so a later pass replays the same names without another server call.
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

import java.util.LinkedList;
import java.util.List;

/**
 * Lists one schema row per server table entry whose type schema is "<collection>". The catalog is
 * always "Talrotix".
 */
public class KiSchemaMetadataSource implements IMetadataSource
{
    private ILogger m_logger;
    /**
     * Position in m_list. It is -1 before any rows and after closeCursor, so the increment in
     * moveToNextRow lands on 0.
     */
    private int m_index = -1;
    private GPUdb m_gpudb;
    /**
     * Null until the first successful fetch. Being null is what makes moveToNextRow call the
     * server, so a failed fetch is tried again on the next call.
     */
    private List<String> m_list = null;
    
    public KiSchemaMetadataSource(ILogger log, IConnection connection)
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
                // The index is used without a bounds check, so this column needs a current row
                // from a moveToNextRow call that returned true.
                gotData = DSITypeUtilities.outputVarCharStringData(m_list.get(m_index), data, offset, maxSize);
                break;               
            default:
                // Any other tag is reported as a missing metadata column, with the tag's name as
                // the message argument.
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{columnTag.toString()});
        }
        return gotData;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Compares the index with the list size, so this needs m_list to have been fetched
        // already.
        return m_index < m_list.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        if(null != m_list)
        {
            // After the first fetch, a call only advances. With names [a, c], the second call
            // returns true at index 1 and the third returns false at index 2.
            m_index++;
            return m_index < m_list.size();
        }
        
        try
        {
            ShowTableResponse response = m_gpudb.showTable("*", null);

            m_list = new LinkedList<>();

            for(int j = 0; j < response.getTableNames().size(); j++)
            {
                // The name list and the type-schema list are read in parallel. For example, names
                // [a, b, c] with type schemas [<collection>, x, <COLLECTION>] give m_list [a, c],
                // because the match ignores case.
                if( response.getTypeSchemas().get(j).equalsIgnoreCase("<collection>") )
                    m_list.add(response.getTableNames().get(j));
            }
            
            // The fetch already makes index 0 current, so this first call counts as the first
            // advance.
            m_index = 0;
            
            return m_list.size() > 0;
        }
        catch(GPUdbException e)
        {
            // m_list stays null here, so the next call asks the server again.
            LogUtilities.logError("[GPUdb]showTable: " + e.getLocalizedMessage(), m_logger);
            return false;
        }
        
    }
 
}
