/*
 * Serves a fixed type-info result set with no server access. The constructor fills an in-memory
 * list of TypeInfo records once, and the cursor walks that list in insertion order. moveToNextRow
 * starts at row 0 on its first call or after closeCursor, and advances on other calls. getMetadata
 * then turns the record at the current index into the value for one column. Several columns are
 * derived from the SQL type code through TypeUtilities rather than stored, and are written as null
 * when the type falls outside the group that column applies to.
 */
package com.talrotix.jdbc.dataengine.metadata;

import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.DSITypeUtilities;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.Searchable;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;

public class KiTypeInfoMetadataSource implements IMetadataSource
{
    /**
     * One row of the result. The name, java.sql.Types code and column size come from the
     * constructor; every other field starts at the defaults below and is overridden per type in
     * initializeDataTypes.
     */
    private static class TypeInfo
    {
        public String m_typeName;
        public int m_sqlType;
        public int m_columnSize;
        public String m_literalPrefix;
        public String m_literalSuffix;
        public String m_createParams;
        public Nullable m_nullable;
        public boolean m_caseSensitive;
        public Searchable m_searchable;
        public boolean m_unsignedAttr;
        public short m_fixedPrecScale;
        public short m_autoUnique;
        public short m_minScale;
        public short m_maxScale;
        
        public TypeInfo(int type,String typeName, int columnSize)
        {
            m_sqlType = type;
            m_typeName = typeName;
            m_columnSize = columnSize;
            m_literalPrefix = null;
            m_literalSuffix = null;
            m_createParams = null;
            m_nullable = Nullable.NULLABLE;
            m_caseSensitive = false;
            m_searchable = Searchable.SEARCHABLE;
            // Defaults to unsigned. Each entry from NUMERIC through BIGINT in initializeDataTypes
            // sets this to false.
            m_unsignedAttr = true;
            m_fixedPrecScale = 0;
            // No entry in initializeDataTypes overrides this, so AUTO_UNIQUE comes out null on
            // every row.
            m_autoUnique = -1; //unknown
            //minimun/maximum scale of the data type
            m_minScale = 0;
            m_maxScale = 0;
            
        }
        
    }
    
    /**
     * False until the first moveToNextRow and again after closeCursor. It tells moveToNextRow
     * whether to start at row 0 or advance.
     */
    private boolean m_isFetching =  false;
    private int m_currentIndex = 0;
    /**
     * Rows in output order, filled once by the constructor; nothing in this class changes the list
     * afterwards.
     */
    ArrayList<TypeInfo> m_dataTypes = new ArrayList<TypeInfo>();
    private ILogger m_logger;
   
    public KiTypeInfoMetadataSource(ILogger log)
    {
        LogUtilities.logFunctionEntrance(log, log);
        m_logger = log;
        // Building the list here means the full row set exists before any cursor call.
        initializeDataTypes();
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
        // Only the flag is reset. m_currentIndex keeps its last value until the next moveToNextRow
        // sets it back to 0.
        m_isFetching = false;
    }

    /**
     * Every column reads the record at m_currentIndex, so a prior moveToNextRow must have returned
     * true. String columns return what outputVarCharStringData reports for the offset and maxSize
     * slice. Columns set directly on data leave gotData false, so they return false.
     */
    @Override
    public boolean getMetadata(MetadataSourceColumnTag metadataSourceColumnTag, 
                               long offset, long maxSize, DataWrapper data) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger, metadataSourceColumnTag, offset, maxSize);
        boolean gotData = false;
        switch(metadataSourceColumnTag)
        {
            case DATA_TYPE_NAME:
                gotData = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, data, offset, maxSize);
                break;
            case DATA_TYPE:
                // The int type code is written as a SMALLINT.
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_sqlType);
                break;
            case COLUMN_SIZE:
                data.setInteger(m_dataTypes.get(m_currentIndex).m_columnSize);
                break;
            case LITERAL_PREFIX:
                gotData = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalPrefix, data, offset, maxSize);
                break;
            case LITERAL_SUFFIX:
                gotData = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_literalSuffix, data, offset, maxSize);
                break;
            case CREATE_PARAM:
                gotData = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_createParams, data, offset, maxSize);
                break;
            case NULLABLE:
                // The enum's ordinal is written as the code, so the order of the Nullable
                // constants decides the value.
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_nullable.ordinal());
                break;
            case CASE_SENSITIVE:
                // CHAR and VARCHAR are the only entries that set m_caseSensitive, so they are the
                // only rows that produce 1.
                if (m_dataTypes.get(m_currentIndex).m_caseSensitive)
                    data.setSmallInt(1);
                else
                    data.setSmallInt(0);
                break;
            case SEARCHABLE:
                // As with NULLABLE, the Searchable constant's ordinal is the value written.
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_searchable.ordinal());
                break;
            case UNSIGNED_ATTRIBUTE:
                    // info is declared in this case but lives in the scope of the whole switch
                    // block, so the later cases assign it without declaring it again. Putting this
                    // case in its own braces or moving the declaration would break those cases.
                    TypeInfo info = m_dataTypes.get(m_currentIndex);
                    // Types outside the approximate, exact and integer groups get null. Numeric
                    // types get 1 or 0 from m_unsignedAttr, so NUMERIC through BIGINT, which all
                    // set it false, give 0 if TypeUtilities puts them in one of those groups.
                    if(!TypeUtilities.isApproximateNumericType(info.m_sqlType) &&
                        !TypeUtilities.isExactNumericType(info.m_sqlType) &&
                        !TypeUtilities.isIntegerType(info.m_sqlType))
                    {
                        data.setNull(Types.SMALLINT);
                    }
                    else if (m_dataTypes.get(m_currentIndex).m_unsignedAttr)
                        data.setSmallInt(1);
                    else
                        data.setSmallInt(0);
                break;
            case FIXED_PREC_SCALE:
                data.setSmallInt(m_dataTypes.get(m_currentIndex).m_fixedPrecScale);
                break;
            case AUTO_UNIQUE:
                info = m_dataTypes.get(m_currentIndex);
                if(!TypeUtilities.isApproximateNumericType(info.m_sqlType) &&
                    !TypeUtilities.isExactNumericType(info.m_sqlType) &&
                    !TypeUtilities.isIntegerType(info.m_sqlType))
                {
                    data.setNull(Types.SMALLINT);
                }
                else if (-1 == m_dataTypes.get(m_currentIndex).m_autoUnique)
                    data.setNull(Types.SMALLINT);
                else
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_autoUnique);
                break;
            case LOCAL_TYPE_NAME:
                // Uses the same text as DATA_TYPE_NAME; the record has no separate local name.
                gotData = DSITypeUtilities.outputVarCharStringData(m_dataTypes.get(m_currentIndex).m_typeName, data, offset, maxSize);
                break;
            case MINIMUM_SCALE:
                info = m_dataTypes.get(m_currentIndex);
                // Scale is written for exact numeric, integer, BIT, TIME and TIMESTAMP types, and
                // null for everything else. For example, both TIMESTAMP rows pass the explicit
                // check and write the default 0.
                if (TypeUtilities.isExactNumericType(info.m_sqlType) || 
                   TypeUtilities.isIntegerType(info.m_sqlType) ||
                   Types.BIT == info.m_sqlType ||
                   Types.TIME == info.m_sqlType ||
                   Types.TIMESTAMP == info.m_sqlType)
                {
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_minScale);
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                break;
            case MAXIMUM_SCALE:
                info = m_dataTypes.get(m_currentIndex);
                // Uses the same type test as MINIMUM_SCALE. NUMERIC carries 38 here, but that
                // value is written only if TypeUtilities counts NUMERIC as exact numeric.
                if (TypeUtilities.isExactNumericType(info.m_sqlType) || 
                   TypeUtilities.isIntegerType(info.m_sqlType) ||
                   Types.BIT == info.m_sqlType ||
                   Types.TIME == info.m_sqlType ||
                   Types.TIMESTAMP == info.m_sqlType)
                {
                    data.setSmallInt(m_dataTypes.get(m_currentIndex).m_maxScale);
                }
                else
                {
                    data.setNull(Types.SMALLINT);
                }
                break;            
            case SQL_DATA_TYPE:
                int sqlType = m_dataTypes.get(m_currentIndex).m_sqlType;
                // The concise code is converted to its verbose form by TypeUtilities; the
                // conversion rule lives there, not in the record.
                data.setSmallInt(TypeUtilities.getVerboseTypeFromConciseType(sqlType));
                break;
            case SQL_DATETIME_SUB:
                info = m_dataTypes.get(m_currentIndex);
                short datetimeSub = TypeUtilities.getIntervalCodeFromConciseType(info.m_sqlType);
                // A code of 0 is written as null; any other code is written as it is.
                if(0 == datetimeSub)
                {
                    data.setNull(Types.SMALLINT);
                }
                else
                    data.setSmallInt(datetimeSub);
                break;
            case NUM_PREC_RADIX:
                info = m_dataTypes.get(m_currentIndex);
                // Approximate numeric types get radix 2, exact numeric and integer types get 10,
                // and everything else gets null. The approximate test runs first, so a type in
                // both groups gets 2.
                if(TypeUtilities.isApproximateNumericType(info.m_sqlType))
                {
                    data.setInteger(2);
                }
                else if(TypeUtilities.isExactNumericType(info.m_sqlType) ||
                   TypeUtilities.isIntegerType(info.m_sqlType))
                {
                    data.setInteger(10);
                }
                else
                {
                    data.setNull(Types.INTEGER);
                }
                break;
            case INTERVAL_PRECISION:
                // Written as null on every row, whatever the type.
                data.setNull(Types.SMALLINT);
                break;
            case USER_DATA_TYPE:
                // Written as 0 on every row.
                data.setSmallInt(0);
                break;
            default:
                // Any tag not handled above is reported as a missing metadata column, with the
                // tag's name as the message argument.
                throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.METADATA_COLUMN_NOT_FOUND.name(), new String[]{metadataSourceColumnTag.toString()});
        }
        return gotData;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // Asks whether a row exists after the current one. With the 19 rows built here, index 17
        // gives true and index 18 gives false.
        return m_currentIndex +1 < m_dataTypes.size();
    }

    @Override
    public boolean moveToNextRow()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        // The first call, or the first call after closeCursor, resets to row 0; later calls
        // advance. The result turns false once the index passes the last row, for example at index
        // 19 of 19.
        if(m_isFetching)
        {
            m_currentIndex++;
        }
        else
        {
            m_isFetching = true;
            m_currentIndex = 0;
        }
        return m_currentIndex < m_dataTypes.size();
    }

    /**
     * The order of additions here is the order rows are returned. TIMESTAMP, DATE and TIME each
     * appear twice with identical settings, once under a TYPE_ prefixed name and once under the
     * plain name, so a caller sees two rows for each of those type codes.
     */
    private void initializeDataTypes()
    {
        LogUtilities.logFunctionEntrance(m_logger);
        
        // CHAR and VARCHAR are the only case-sensitive entries. Together with the date and time
        // entries, they are the only ones given quote literal affixes.
        TypeInfo typeInfo = new TypeInfo(Types.CHAR, "CHAR", 256);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        typeInfo.m_createParams="LENGTH";
        typeInfo.m_caseSensitive=true;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.VARCHAR, "VARCHAR", 256);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        typeInfo.m_createParams="max length";
        typeInfo.m_caseSensitive=true;
        m_dataTypes.add(typeInfo);
        
        // BIT and BOOLEAN limit searchability to basic predicates and keep the default unsigned
        // flag.
        typeInfo = new TypeInfo(Types.BIT, "BIT",1);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.BOOLEAN, "BOOLEAN",1);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        m_dataTypes.add(typeInfo);
        
        // NUMERIC is the only entry with create params for precision and scale, and the only one
        // with a non-zero maximum scale.
        typeInfo = new TypeInfo(Types.NUMERIC, "NUMERIC", 38);
        typeInfo.m_createParams="precision,scale";
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        typeInfo.m_minScale = 0;
        typeInfo.m_maxScale = 38;
        m_dataTypes.add(typeInfo);
        
        // The entries from DECIMAL to BIGINT change only searchability and the unsigned flag, so
        // they keep null literal affixes, null create params and a scale range of 0 to 0.
        typeInfo = new TypeInfo(Types.DECIMAL, "DECIMAL", 15);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.DOUBLE, "DOUBLE", 15);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.FLOAT, "FLOAT", 15);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.REAL, "REAL", 7);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);

        typeInfo = new TypeInfo(Types.TINYINT, "TINYINT", 3);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;        
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.SMALLINT, "SMALLINT", 5);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.INTEGER, "INTEGER", 10);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.BIGINT, "BIGINT", 20);
        typeInfo.m_searchable = Searchable.PREDICATE_BASIC;
        typeInfo.m_unsignedAttr = false;
        m_dataTypes.add(typeInfo);
        
        // The date and time entries keep full searchability and the other defaults, and change
        // only the quote affixes.
        typeInfo = new TypeInfo(Types.TIMESTAMP, "TYPE_TIMESTAMP", 29);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.TIMESTAMP, "TIMESTAMP", 29);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.DATE, "TYPE_DATE", 10);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.DATE, "DATE", 10);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.TIME, "TYPE_TIME", 8);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        m_dataTypes.add(typeInfo);
        
        typeInfo = new TypeInfo(Types.TIME, "TIME", 8);
        typeInfo.m_literalPrefix = "'";
        typeInfo.m_literalSuffix = "'";
        m_dataTypes.add(typeInfo);   
        
    }
    
}
