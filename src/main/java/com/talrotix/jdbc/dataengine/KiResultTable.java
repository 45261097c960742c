/*
 * Presents the rows of an SQL execution to the driver framework one at a time, reading each value
 * from the batch of records held in the current response. The constructor keeps the first response
 * and builds the column metadata once, through KiColumnsMetadataSource.columnMetadataFromGPUdb.
 * doMoveToNextRow advances m_index within the batch. When the batch runs out and records remain,
 * it runs the original query again at a larger offset and replaces m_response with the new batch.
 * getData converts the value at m_index and the requested column according to the column's Java
 * class and its property strings. The server-side paging table named by the response is cleared
 * when the cursor closes or the object is finalized. Since m_index starts at -1, a move must come
 * before any getData call.
 */
package com.talrotix.jdbc.dataengine;

import com.gpudb.GPUdbException;
import com.gpudb.Record;
import com.gpudb.Type;
import com.gpudb.protocol.ExecuteSqlResponse;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.KiPropertyKey;
import com.talrotix.jdbc.dataengine.metadata.KiColumnsMetadataSource;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.exceptions.NumericOverflowException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements the IResultTable interface, by interacting with the Talrotix GPUdb reference class.
 */
public class KiResultTable extends DSISimpleResultSet
{
    /**
     * The list of metadata for each column.
     */
    private ArrayList<ColumnMetadata>   m_columns = new ArrayList<ColumnMetadata>();

    /**
     * The logger.
     */
    private final ILogger   m_logger;

    /**
     * Connection to Talrotix instance.
     */
    private KiConnection    m_connection;

    /**
     * Offset of the current batch of records within the full result set.
     */
    long                    m_offset = 0;

    /**
     * Response containing result set.
     */
    ExecuteSqlResponse      m_response;

    /**
     * Index of the current row within the current batch.
     */
    int                     m_index = -1;

    /**
     * SQL query as received from the application
     */
    private String          m_originalQuery;

    /**
     * Paging table name as sent in the execute_sql response.
     */
    private String          m_pagingTable;

    // ------------------------------------------------------------
    //
    // Constructor :
    //
    // ------------------------------------------------------------

    // Constructor =========================================================================================================

    /**
     * Constructor.
     *
     * @param   logger
     *          The logger to use for any logging.
     * @param   response
     *          The results of the executeSql call.
     * @param   originalQuery
     *          The SQL query received from the application
     * @param   connection
     *          Connection to the Talrotix instance.
     * @exception   ErrorException
     *              The table could not be created.
     */
    public KiResultTable (final ILogger logger, final ExecuteSqlResponse response, String originalQuery, KiConnection connection)
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (logger, logger);

        m_logger = logger;
        m_connection = connection;
        m_response = response;
        m_originalQuery = originalQuery;
        // The name is kept so that each later batch fetch can pass it back to the server, and so
        // that closing the cursor can clear the table.
        m_pagingTable = response.getPagingTable();

        // m_columns is built only here from the first response's data type, and it is not rebuilt
        // when later batches replace m_response.
        this.initializeColumns ();
    }

    // finalize =========================================================================================================

    @Override
    public void finalize()
    {
        // An empty name means there is no paging table to clear, so no server call is made.
        if (!m_pagingTable.isEmpty())
        {
            try
            {
                Map<String,String> options = new HashMap<>();
                LogUtilities.logInfo("#### clearTable('" + m_pagingTable + "', '', {})", m_logger);
                // Any exception from the clear call is caught and dropped, so finalize never
                // throws.
                m_connection.gpudb().clearTable(m_pagingTable, "", options);
            }
            catch (Exception ex) {}
        }
    }

    // ------------------------------------------------------------
    //
    // Public Methods from IResultTable :
    //
    // ------------------------------------------------------------

    @Override
    public boolean getData (
        final int               column,
        final long              offset,
        final long              maxSize,
        final DataWrapper       retrievedData
        )
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger, column, offset, maxSize, retrievedData);

        // m_index counts rows within the current batch only, not the whole result, so it is valid
        // only after doMoveToNextRow has placed it inside the batch.
        Record row = m_response.getData().get(m_index);
        Type.Column col = row.getType().getColumn(column);
        // A missing value is reported as a null typed with the column's SQL type, which is taken
        // from the same mapping used for the metadata.
        if (null == row.get(column))
        {   // row has no data for this column
            try
            {
                retrievedData.setNull (KiColumnsMetadataSource.columnMetadataFromGPUdb(col).getTypeMetadata().getType());
            }
            catch (NumericOverflowException ex)
            {
                LogUtilities.logError ("Driver Error: " + ex.getLocalizedMessage(), m_logger);
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), ex.getLocalizedMessage());
            }
            return false;
        }
        // The Java class backing the column selects the conversion. For String columns, the first
        // matching property among date, time, datetime and decimal then picks a logical type.
        switch (col.getType().getSimpleName())
        {
            case "String":
                try
                {
                    if (col.getProperties().contains("date"))
                    {
                        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd");
                        // The parsed instant's epoch milliseconds become a java.sql.Date, and
                        // SimpleDateFormat parses in the default time zone.
                        retrievedData.setDate(new Date(dfm.parse(row.getString(column)).getTime()));
                        return false;
                    }
                    else if (col.getProperties().contains("time"))
                    {
                        SimpleDateFormat dfm = new SimpleDateFormat("HH:mm:ss.SSS");
                        retrievedData.setTime(new Time(dfm.parse(row.getString(column)).getTime()));
                        return false;
                    }
                    else if (col.getProperties().contains("datetime"))
                    {
                        SimpleDateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        retrievedData.setTimestamp(new Timestamp(dfm.parse(row.getString(column)).getTime()));
                        return false;
                    }
                    else if (col.getProperties().contains("decimal"))
                    {
                        // Decimals arrive as text, and building the BigDecimal from the string
                        // keeps every digit exactly.
                        retrievedData.setNumeric (new BigDecimal(row.getString(column)));
                        return false;
                    }
                    else
                        return DSITypeUtilities.outputVarCharStringData (row.getString(column), retrievedData, offset, maxSize);
                }
                catch (Exception ex) {
                    // A parse or number-format failure is logged and the value is left unset, and
                    // the method returns false instead of throwing.
                    LogUtilities.logError (ex, m_logger);
                    return false;
                }

            case "Integer":
                // int8 values are narrowed to short for setTinyInt. int16 and plain integers are
                // passed on as they are.
                if (col.getProperties().contains("int8"))
                    retrievedData.setTinyInt (row.getInt(column).shortValue());
                else if (col.getProperties().contains("int16"))
                    retrievedData.setSmallInt (row.getInt(column));
                else
                {
                    retrievedData.setInteger (row.getInt (column));
                }
                return false;

            case "Long":
                // With the timestamp property, the long is taken as epoch milliseconds; without
                // it, the value is a BIGINT.
                if (col.getProperties().contains("timestamp"))
                    retrievedData.setTimestamp (new Timestamp(row.getLong(column)));
                else
                    retrievedData.setBigInt (row.getLong (column));
                return false;

            case "Float":
                retrievedData.setFloat (row.getFloat(column));
                return false;

            case "Double":
                retrievedData.setDouble(row.getDouble(column));
                return false;

            case "ByteBuffer":
                // The binary value handed over is the buffer's backing array.
                retrievedData.setBinary(row.getBytes(column).array());
                return false;

            default:
                LogUtilities.logError ("Unknown Type: " + col.getType().getSimpleName(), m_logger);
                // Any other Java class has no conversion and raises UNKNOWN_TYPE_ERR, carrying the
                // class name.
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.UNKNOWN_TYPE_ERR.name(),
                                                                      col.getType().getSimpleName());
        }
    }

    @Override
    public long getRowCount()
    {
        LogUtilities.logFunctionEntrance (m_logger);
        // This is the total over all batches, not the size of the current batch.
        return m_response.getTotalNumberOfRecords();
    }

    @Override
    public ArrayList<ColumnMetadata> getSelectColumns()
    {
        LogUtilities.logFunctionEntrance (m_logger);
        return m_columns;
    }

    @Override
    public boolean hasMoreRows()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger);
        // The framework's current-row position is compared with the overall total. For example,
        // with 25 records and current row 24, the result is false.
        return (this.getCurrentRow() + 1 < m_response.getTotalNumberOfRecords());
    }

    @Override
    public boolean hasRowCount()
    {
        LogUtilities.logFunctionEntrance (m_logger);
        return true;
    }

    @Override
    protected void doCloseCursor()
    {
        LogUtilities.logFunctionEntrance (m_logger);
        // Closing clears the paging table at once; finalize then finds none left to clear.
        finalize();
        m_pagingTable = "";
    }

    @Override
    protected boolean doMoveToNextRow()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger);

        // The index moves first, so the first call goes from -1 to 0.
        ++m_index;
        // A new batch is fetched only when the current one is used up and records remain overall.
        // For example, with 25 total and 10-row batches, the eleventh move gives m_index 10 and 10
        // + 0 < 25, so m_offset becomes 10 and m_index 0.
        if (m_index >= m_response.getData().size() && m_index + m_offset < m_response.getTotalNumberOfRecords())
        {   // get next batch of records
            m_offset += m_response.getData().size();
            m_index = 0;
            try
            {
                // Later batches use the ROWS_PER_FETCH setting, 10000 when it is unset.
                int rowsToFetch = m_connection.getSettingInt(KiPropertyKey.ROWS_PER_FETCH, 10000);
                Map<String,String> options = new HashMap<>();
                options.put("paging_table", m_pagingTable);
                LogUtilities.logInfo ("#### executeSql('" + m_originalQuery + "', " + m_offset + ", " + rowsToFetch + ", '', [], " + KiConnection.MapToString(options) + ")", m_logger);
                // The original SQL runs again with the new offset and the paging table option. The
                // new response replaces the old one, so getData reads from the fresh batch.
                m_response = m_connection.gpudb().executeSql(m_originalQuery, m_offset, rowsToFetch, "", new ArrayList<>(), options);
                LogUtilities.logInfo ("     executeSql returned " + m_response.getData().size() + " rows (" + m_response.getTotalNumberOfRecords() + " totalNumberOfRecords, " + m_response.getCountAffected() + " countAffected)", m_logger);
            }
            catch (GPUdbException ex)
            {
                LogUtilities.logError ("[GPUdb]executeSql: " + ex.getLocalizedMessage(), m_logger);
                // Any fetch failure becomes a GPUDB_ERR naming executeSql and carrying the server
                // message.
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GPUDB_ERR.name(), new String[] {"executeSql", ex.getLocalizedMessage()});

            }
        }
        // Iteration ends when the base class's current-row position reaches the overall record
        // total.
        return (this.getCurrentRow() < m_response.getTotalNumberOfRecords());
    }

    // ------------------------------------------------------------
    //
    // Private Methods :
    //
    // ------------------------------------------------------------

    // initializeColumns ===================================================================================================

/**
 * Initializes the m_columns member, and generates the metadata for each column.
 */
    private void initializeColumns()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger);

        Type        rowType;
        ColumnMetadata columnMetadata;

        try
        {
            rowType = m_response.getDataType();
            // Columns are added in data-type order, so list position c matches the column index
            // that getData receives.
            for (int c = 0; c < rowType.getColumnCount(); ++c)
            {
                columnMetadata = KiColumnsMetadataSource.columnMetadataFromGPUdb (rowType.getColumn(c));
                LogUtilities.logDebug ("Column " + c + ": " + columnMetadata.getTypeMetadata().getTypeName(), m_logger);
                m_columns.add (columnMetadata);
            }
        }
        catch (NumericOverflowException ex)
        {
            LogUtilities.logError (ex, m_logger);
            // An overflow while building type metadata is reported as GENERAL_ERR.
            throw KiDriver.s_ULMessages.createGeneralException (KiMessageKey.GENERAL_ERR.name(),
                                                                 ex.getLocalizedMessage());
        }
    }
}
