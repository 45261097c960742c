/*
 * Serves column catalog metadata: one row for each column of each table that showTable("*")
 * returns, excluding entries whose type schema is "<collection>". It also provides the static
 * translation from a GPUdb column, given as a Java class plus property strings, to SQL type
 * information. The constructor loads the full list at once. The framework then walks it with
 * moveToNextRow and reads fields with getMetadata, while m_index and m_isFetching track the
 * position. closeCursor resets m_isFetching, so the next move starts over at the first row.
 * columnInfoFromGPUdb is the single type mapping, used both for catalog rows and, through
 * columnMetadataFromGPUdb, for KiResultTable's result columns.
 */
package com.talrotix.jdbc.dataengine.metadata;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.Type;
import com.gpudb.protocol.ShowTableResponse;
import com.talrotix.jdbc.Talrotix;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.ColumnMetadata;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.Searchable;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.dsi.dataengine.utilities.Updatable;
import com.simba.dsi.exceptions.NumericOverflowException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements the IMetadataSource interface, providing a number of encapsulated
 * methods to access information in a Talrotix GPUdb instance.
 */
public class KiColumnsMetadataSource
    implements IMetadataSource
{
    /**
     * Structure containing column metadata
     */
    private static class ColumnInfo
    {
        public String   m_tableCatalog;                 // catalog-name                         VARCHAR    999999999
        public String   m_tableSchema;                  // schema (collection) name             VARCHAR    999999999
        public String   m_tableName;                    // table-name                           VARCHAR    999999999
        public String   m_columnName;                   // column-name                          VARCHAR    999999999
        public short    m_dataType;                     // concise data type                    SMALLINT              5
        public String   m_typeName;                     // column-type                          VARCHAR    999999999
        /**
         * For strings this holds the character length. For numbers it holds the digit count, which
         * columnMetadataFromGPUdb also uses as precision.
         */
        public long     m_columnSize;                   // length excluding NUL terminator      INTEGER     99999999
        public long     m_bufferLength;                 // length in bytes of data              INTEGER     99999999
        public int      m_decimalDigits;                // decimal digits                       INTEGER     99999999
        public int      m_numPrecRadix;                 // precision radix                      INTEGER     99999999
        public boolean  m_nullable;                     // nullable                             SMALLINT    99999999
        public String   m_remarks;                      // remarks                              VARCHAR    999999999
        public String   m_columnDef;                    // column def                           VARCHAR    999999999
        public long     m_charOctetLength;              // char octet length                    INTEGER     99999999
        public int      m_ordinalPosition;              // ordinal position                     INTEGER     99999999
        /**
         * Neither flag is set by columnInfoFromGPUdb or initializeData, so IS_AUTOINCREMENT and
         * IS_GENERATEDCOLUMN always report No.
         */
        public boolean  m_isAutoIncrement = false;      // is auto increment                    VARCHAR    999999999
        public boolean  m_isGeneratedColumn = false;    // is generated column                  VARCHAR    999999999
    }

    /**
     * If fetching rows is in progress.
     */
    private boolean m_isFetching = false;

    /**
     * The index that indicates the current row
     */
    private int     m_index = 0;

    /**
     * The list of metadata for each column.
     */
    private List<ColumnInfo> m_columns = new ArrayList<>();

    /**
     * The logger.
     */
    private ILogger     m_logger;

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
     * @param   iConnection
     *          Connection to the Talrotix instance.
     */
    public KiColumnsMetadataSource(final ILogger logger, final IConnection iConnection)
    {
        LogUtilities.logFunctionEntrance (logger, logger);

        m_logger = logger;
        // Every row is loaded here. Load failures are logged inside initializeData, so the list
        // may be partial or empty and the constructor does not throw.
        this.initializeData (iConnection);
    }

    // ------------------------------------------------------------
    //
    // Public Methods from IMetadataSource :
    //
    // ------------------------------------------------------------

    @Override
    public void close()
    {
        LogUtilities.logFunctionEntrance (m_logger);

        try
        {
            // An ErrorException from closeCursor is logged and not rethrown, so close never fails.
            this.closeCursor ();
        }
        catch (ErrorException ex)
        {
            LogUtilities.logError (ex, m_logger);
        }
    }

    @Override
    public void closeCursor()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger);

        // Clearing the flag makes the next moveToNextRow restart at index 0 instead of continuing
        // from the old position.
        m_isFetching = false;
    }

    @Override
    public boolean getMetadata(
        final MetadataSourceColumnTag   columnTag,
        final long                      offset,
        final long                      maxSize,
        final DataWrapper               data
        )
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger, columnTag, offset, maxSize);
        // Only string-valued tags can leave data for a further call. Fixed-size values keep this
        // false.
        boolean isMoreData = false;

        // Every case reads the ColumnInfo at m_index, so the caller must first have had true from
        // moveToNextRow, or List.get throws for an index out of range.
        switch (columnTag)
        {
            case CATALOG_NAME:
                // outputVarCharStringData copies from offset up to maxSize characters and returns
                // true when more remain.
                isMoreData = DSITypeUtilities.outputVarCharStringData(m_columns.get(m_index).m_tableCatalog, data, offset, maxSize);
                break;

            case SCHEMA_NAME:
                isMoreData = DSITypeUtilities.outputVarCharStringData(m_columns.get(m_index).m_tableSchema, data, offset, maxSize);
                break;

            case TABLE_NAME:
                isMoreData = DSITypeUtilities.outputVarCharStringData(m_columns.get(m_index).m_tableName, data, offset, maxSize);
                break;

            case COLUMN_NAME:
                isMoreData = DSITypeUtilities.outputVarCharStringData(m_columns.get(m_index).m_columnName, data, offset, maxSize);
                break;

            case DATA_TYPE:
                data.setSmallInt(m_columns.get(m_index).m_dataType);
                break;

            case DATA_TYPE_NAME:
                isMoreData = DSITypeUtilities.outputVarCharStringData(m_columns.get(m_index).m_typeName, data, offset, maxSize);
                break;

            case COLUMN_SIZE:
                data.setInteger(m_columns.get(m_index).m_columnSize);
                break;

            case BUFFER_LENGTH:
                data.setInteger(m_columns.get(m_index).m_bufferLength);
                break;

            case DECIMAL_DIGITS:
                data.setSmallInt(m_columns.get(m_index).m_decimalDigits);
                break;

            case NUM_PREC_RADIX:
                data.setSmallInt(m_columns.get(m_index).m_numPrecRadix);
                break;

            case NULLABLE:
                data.setSmallInt((m_columns.get(m_index).m_nullable ? 1 : 0));
                break;

            case REMARKS:
                isMoreData = DSITypeUtilities.outputVarCharStringData (m_columns.get(m_index).m_remarks, data, offset, maxSize);
                break;

            case COLUMN_DEF:
                isMoreData = DSITypeUtilities.outputVarCharStringData (m_columns.get(m_index).m_columnDef, data, offset, maxSize);
                break;

            case SQL_DATA_TYPE:
                int sqlType = m_columns.get(m_index).m_dataType;
                // The verbose type is derived from the stored concise type by TypeUtilities, not
                // stored separately.
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(sqlType));
                break;

            case SQL_DATETIME_SUB:
                short datetimeSub = TypeUtilities.getIntervalCodeFromConciseType(m_columns.get(m_index).m_dataType);
                // A zero subcode means the type has none, and it is reported as a SMALLINT-typed
                // null.
                if (datetimeSub == 0)
                {
                    data.setNull(Types.SMALLINT);
                }
                else
                {
                    data.setSmallInt(datetimeSub);
                }
                break;

            case CHAR_OCTET_LENGTH:
                // Octet length is given only for character or binary types. Numeric columns
                // therefore report a null here even though their m_charOctetLength is 0.
                if (TypeUtilities.isCharacterOrBinaryType(m_columns.get(m_index).m_dataType))
                {
                    data.setInteger(m_columns.get(m_index).m_charOctetLength);
                }
                else
                {
                    data.setNull(Types.INTEGER);
                }
                break;

            case ORDINAL_POSITION:
                data.setInteger (m_columns.get(m_index).m_ordinalPosition);
                break;

            case IS_NULLABLE:
                isMoreData = DSITypeUtilities.outputVarCharStringData(m_columns.get(m_index).m_nullable ? "YES" : "NO", data, offset, maxSize);
                break;

            case USER_DATA_TYPE:
                // No user-defined type is ever reported.
                data.setSmallInt(0);
                break;

            case IS_AUTOINCREMENT:
                isMoreData = DSITypeUtilities.outputVarCharStringData (m_columns.get(m_index).m_isAutoIncrement ? "Yes" : "No", data, offset, maxSize);
                break;

            case IS_GENERATEDCOLUMN:
                isMoreData = DSITypeUtilities.outputVarCharStringData (m_columns.get(m_index).m_isGeneratedColumn ? "Yes" : "No", data, offset, maxSize);
                break;

            default:
                // Any tag without a case raises METADATA_COLUMN_NOT_FOUND, naming the tag.
                throw KiDriver.s_ULMessages.createGeneralException (KiMessageKey.METADATA_COLUMN_NOT_FOUND.name(),
                                                                     new String[] {columnTag.toString()});
        }
        return isMoreData;
    }

    @Override
    public boolean hasMoreRows()
        throws ErrorException
    {
        LogUtilities.logFunctionEntrance (m_logger);

        // The check looks one row ahead of m_index. For example, with 3 columns it returns true at
        // index 1 and false at index 2.
        return (m_index + 1 < m_columns.size());
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance (m_logger);

        // The first call after construction or closeCursor sets index 0, and later calls increment
        // it. With 3 columns, four calls return true, true, true, false.
        if (m_isFetching)
        {   // fetching in progress
            ++m_index;
        }
        else
        {   // this is the first fetch
            m_isFetching = true;
            m_index = 0;
        }
        return (m_index < m_columns.size());
    }
    // ------------------------------------------------------------
    //
    // Private Methods :
    //
    // ------------------------------------------------------------

    /**
     * Populate the column metadata for all user tables.
     */
    private void initializeData(
        final IConnection       iConnection
        )
    {
        LogUtilities.logFunctionEntrance (m_logger);

        try
        {
            // The connection must be a KiConnection. The cast is outside the catch clauses, so a
            // ClassCastException would propagate.
            GPUdb gpudb = ((KiConnection)iConnection).gpudb();
            // The wildcard requests every table, and the options map is passed as null.
            ShowTableResponse response = gpudb.showTable ("*", null);
            // The response lists run in parallel, all indexed by the same t: names, schemas,
            // labels, properties and additional info.
            for (int t = 0; t < response.getTableNames().size(); ++t)
            {
                // Entries whose type schema is the "<collection>" marker are skipped, so only
                // tables contribute column rows.
                if (response.getTypeSchemas().get(t).equalsIgnoreCase ("<collection>"))
                    continue;

                // create Type from the type definition
                Type type = new Type (response.getTypeLabels().get(t),
                                      response.getTypeSchemas().get(t),
                                      response.getProperties().get(t));
                for (int c = 0; c < type.getColumnCount(); ++c)
                {
                    // An unknown column type throws ErrorException, which ends the whole loop at
                    // the catch below, so later tables are not added.
                    ColumnInfo columnInfo = KiColumnsMetadataSource.columnInfoFromGPUdb(type.getColumn(c));
                    columnInfo.m_tableCatalog = Talrotix.UL_CATALOG;
                    // The schema is the collection name from the table's additional info, or empty
                    // when that key is absent.
                    columnInfo.m_tableSchema  = response.getAdditionalInfo().get(t).getOrDefault("collection_names", "");
                    columnInfo.m_tableName    = response.getTableNames().get(t);
                    // Ordinal positions are 1-based, so column index 0 becomes position 1.
                    columnInfo.m_ordinalPosition = c + 1;
                    m_columns.add (columnInfo);
                }
            }
        }
        catch (GPUdbException ex)
        {
            // Both failure kinds are only logged, and the source keeps whatever rows were added
            // before the failure.
            LogUtilities.logError ("[GPUdb]showTable: " + ex.getLocalizedMessage(), m_logger);
        }
        catch (ErrorException ex)
        {
            LogUtilities.logError ("Driver Error: " + ex.getLocalizedMessage(), m_logger);
        }
    }

    // columnMetadataFromGPUdb =============================================================================================

    /**
     * Create ColumnMetadata object from GPUdb Type.Column
     * @param col the GPUdb column
     * @return the column metadata
     * @throws ErrorException if the column type is unknown
     * @throws NumericOverflowException if the type metadata cannot be created
     */
    public static ColumnMetadata columnMetadataFromGPUdb (Type.Column col)
        throws ErrorException, NumericOverflowException
    {
        // Reusing the shared mapping makes result-set columns describe types exactly as catalog
        // rows do.
        ColumnInfo ci = columnInfoFromGPUdb(col);
        // Precision and scale are set only when m_numPrecRadix is positive. Date, time, text,
        // IPv4, geometry and binary columns keep the defaults from createTypeMetadata.
        TypeMetadata typeMeta = TypeMetadata.createTypeMetadata(ci.m_dataType);

        if (ci.m_numPrecRadix > 0)
        {
            // Precision takes m_columnSize and scale takes m_decimalDigits, so a decimal column
            // gets precision 20 and scale 4, an integer column scale 0. The short casts hold
            // because the largest value set is 20.
            typeMeta.setPrecision((short)ci.m_columnSize);
            typeMeta.setScale((short)ci.m_decimalDigits);
        }

        ColumnMetadata metadata = new ColumnMetadata(typeMeta);
        metadata.setAutoUnique(ci.m_isAutoIncrement);
        // Case insensitivity, searchable status and unknown updatability are fixed for all
        // columns, whatever their type.
        metadata.setCaseSensitive(false);
        metadata.setLabel(ci.m_columnName);
        metadata.setName(ci.m_columnName);
        // Column length is the same value as precision for numbers, and the character length for
        // strings.
        metadata.setColumnLength(ci.m_columnSize);
        metadata.setNullable((ci.m_nullable ? Nullable.NULLABLE : Nullable.NO_NULLS ));
        metadata.setSearchable(Searchable.SEARCHABLE);
        metadata.setUpdatable(Updatable.UNKNOWN);

        return metadata;
    }

    // columnInfoFromGPUdb =================================================================================================

    /**
     * Create ColumnInfo object from GPUdb Type.Column
     * @param col the GPUdb column
     * @return the column info
     * @throws ErrorException if the column type is unknown
     */
    public static ColumnInfo columnInfoFromGPUdb (Type.Column col)
        throws ErrorException
    {   // TODO: the more complex types (decimal, IPv4, etc) are using STRING data type on the back-end
        // Catalog, schema, table and ordinal position are left unset here. initializeData fills
        // them in, and columnMetadataFromGPUdb never reads them.
        ColumnInfo columnInfo = new ColumnInfo ();
        columnInfo.m_columnName = col.getName();
        // Remarks carry the column's property list rendered by toString.
        columnInfo.m_remarks = col.getProperties().toString();
        columnInfo.m_columnDef = "";
        columnInfo.m_nullable = col.isNullable();
        switch (col.getType().getSimpleName())
        {
            case "String":
            {
                // This default length remains for geometry columns and for plain strings with no
                // charN property.
                long length = 1000000000;   // maybe should be 0
                // The first matching property wins, checked in the order date, time, datetime,
                // ipv4, wkt, decimal.
                if (col.getProperties().contains("date"))
                {
                    // The lengths 10, 12 and 23 equal the widths of the patterns
                    // KiResultTable.getData parses: yyyy-MM-dd, HH:mm:ss.SSS and yyyy-MM-dd
                    // HH:mm:ss.SSS.
                    length = 10;
                    columnInfo.m_dataType = Types.DATE;
                    columnInfo.m_typeName = "DATE";
                    columnInfo.m_decimalDigits = 0;
                    columnInfo.m_numPrecRadix  = 0;
                }
                else if (col.getProperties().contains("time"))
                {
                    length = 12;
                    columnInfo.m_dataType = Types.TIME;
                    columnInfo.m_typeName = "TIME";
                    columnInfo.m_decimalDigits = 0;
                    columnInfo.m_numPrecRadix  = 0;
                }
                else if (col.getProperties().contains("datetime"))
                {
                    length = 23;
                    columnInfo.m_dataType = Types.TIMESTAMP;
                    columnInfo.m_typeName = "DATETIME";
                    columnInfo.m_decimalDigits = 0;
                    columnInfo.m_numPrecRadix  = 0;
                }
                else if (col.getProperties().contains("ipv4"))
                {
                    length = 15;
                    columnInfo.m_dataType = Types.VARCHAR;
                    columnInfo.m_typeName = "IPV4";
                    columnInfo.m_decimalDigits = 0;
                    columnInfo.m_numPrecRadix  = 0;
                }
                else if (col.getProperties().contains("wkt"))
                {
                    columnInfo.m_dataType = Types.VARCHAR;
                    columnInfo.m_typeName = "GEOMETRY";
                    columnInfo.m_decimalDigits = 0;
                    columnInfo.m_numPrecRadix  = 0;
                }
                else if (col.getProperties().contains("decimal"))
                {
                    length = 20;
                    columnInfo.m_dataType = Types.DECIMAL;
                    columnInfo.m_typeName = "DECIMAL";
                    columnInfo.m_decimalDigits = 4;
                    // A radix of 10 is what makes columnMetadataFromGPUdb set precision and scale
                    // for this type.
                    columnInfo.m_numPrecRadix  = 10;
                }
                else
                {
                    columnInfo.m_dataType = Types.VARCHAR;
                    columnInfo.m_typeName = "VARCHAR";
                    columnInfo.m_decimalDigits = 0;
                    columnInfo.m_numPrecRadix  = 0; // TODO: Not sure what this number should be

                    // A charN property caps the length at N, so char16 gives 16. When none
                    // matches, the default length stays.
                    if (col.getProperties().contains("char1"))
                    {
                        length = 1;
                    }
                    else if (col.getProperties().contains("char2"))
                    {
                        length = 2;
                    }
                    else if (col.getProperties().contains("char4"))
                    {
                        length = 4;
                    }
                    else if (col.getProperties().contains("char8"))
                    {
                        length = 8;
                    }
                    else if (col.getProperties().contains("char16"))
                    {
                        length = 16;
                    }
                    else if (col.getProperties().contains("char32"))
                    {
                        length = 32;
                    }
                    else if (col.getProperties().contains("char64"))
                    {
                        length = 64;
                    }
                    else if (col.getProperties().contains("char128"))
                    {
                        length = 128;
                    }
                    else if (col.getProperties().contains("char256"))
                    {
                        length = 256;
                    }
                }
                // The same length is used for buffer, column size and octet length, which counts
                // characters and bytes alike.
                columnInfo.m_bufferLength    = length;
                columnInfo.m_columnSize      = length;
                columnInfo.m_charOctetLength = length;
                break;
            }
            case "Integer":
                // int8 and int16 report TINYINT and SMALLINT, as KiResultTable.getData hands
                // their values over; other integers report INTEGER.
                columnInfo.m_dataType = Types.INTEGER;
                // A zero octet length is never reported, because getMetadata gives null for
                // non-character types.
                columnInfo.m_charOctetLength = 0;

                if (col.getProperties().contains("int8"))
                {
                    columnInfo.m_dataType  = Types.TINYINT;
                    columnInfo.m_typeName  = "INT8";
                    columnInfo.m_bufferLength   = 1;
                    columnInfo.m_decimalDigits  = 0;
                    // 3, 5 and 10 are the digit counts of the largest values 127, 32767 and
                    // 2147483647.
                    columnInfo.m_columnSize     = 3;
                    columnInfo.m_numPrecRadix   = 10;
                }
                else if (col.getProperties().contains("int16"))
                {
                    columnInfo.m_dataType  = Types.SMALLINT;
                    columnInfo.m_typeName  = "INT16";
                    columnInfo.m_bufferLength   = 2;
                    columnInfo.m_decimalDigits  = 0;
                    columnInfo.m_columnSize     = 5;
                    columnInfo.m_numPrecRadix   = 10;
                }
                else
                {
                    columnInfo.m_typeName  = "INTEGER";
                    columnInfo.m_bufferLength   = 4;
                    columnInfo.m_decimalDigits  = 0;
                    columnInfo.m_columnSize     = 10;
                    columnInfo.m_numPrecRadix   = 10;
                }
                break;

            case "Long":  // 64-bit integer
                columnInfo.m_dataType = Types.BIGINT;
                columnInfo.m_typeName = "BIGINT";
                columnInfo.m_bufferLength = 8;
                // 20 is the character length of the smallest 64-bit value, -9223372036854775808,
                // including its sign.
                columnInfo.m_columnSize = 20;
                columnInfo.m_numPrecRadix = 10;
                columnInfo.m_decimalDigits = 0;
                columnInfo.m_charOctetLength = 0;
                break;

            case "Float":
                columnInfo.m_dataType = Types.REAL;
                columnInfo.m_typeName = "REAL";
                columnInfo.m_bufferLength = 4;
                columnInfo.m_columnSize = 8;
                columnInfo.m_numPrecRadix = 10;
                columnInfo.m_decimalDigits = 0;
                columnInfo.m_charOctetLength = 0;
                break;

            case "Double":
                columnInfo.m_dataType = Types.DOUBLE;
                columnInfo.m_typeName = "DOUBLE";
                columnInfo.m_bufferLength = 8;
                columnInfo.m_columnSize = 17;
                columnInfo.m_decimalDigits = 0;
                columnInfo.m_numPrecRadix = 10;
                columnInfo.m_charOctetLength = 0;
                break;

            case "ByteBuffer":
                // Binary columns keep zero for length, digits and radix, so
                // columnMetadataFromGPUdb sets no precision for them.
                columnInfo.m_dataType = Types.BINARY;
                columnInfo.m_typeName = "BYTES";
                break;

            default:

                // An unmapped Java class raises UNKNOWN_TYPE_ERR. initializeData catches it, while
                // columnMetadataFromGPUdb lets it propagate to KiResultTable.
                throw KiDriver.s_ULMessages.createGeneralException (KiMessageKey.UNKNOWN_TYPE_ERR.name(),
                                                                     col.getType().getSimpleName());
        }
        return columnInfo;
    }
}
