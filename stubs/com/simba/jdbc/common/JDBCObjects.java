// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.jdbc.common;

import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.dataengine.impl.DSIDataEngine;
import com.simba.dsi.dataengine.impl.DSIErrorResult;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.simba.dsi.dataengine.interfaces.IColumn;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;
import com.simba.dsi.dataengine.utilities.ParameterType;
import com.simba.support.exceptions.ErrorException;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The java.sql objects, as proxies that handle the methods the driver's jobs use; any other method
 * throws SQLFeatureNotSupportedException.
 */
final class JDBCObjects
{
    private interface Handler
    {
        Object invoke(Object proxy, String method, Object[] args) throws Exception;
    }

    private interface Fetch
    {
        boolean next() throws ErrorException;
    }

    private interface Read
    {
        Object get(int column) throws ErrorException;
    }

    private interface Close
    {
        void close() throws ErrorException;
    }

    /** Catalog calls: the request, the tags that their arguments restrict, and the columns (NAME or NAME:TAG). */
    private static final Map<String, String[]> CATALOG = Map.of(
        "getTypeInfo", new String[] {"TYPE_INFO", "", "TYPE_NAME:DATA_TYPE_NAME DATA_TYPE PRECISION:COLUMN_SIZE "
            + "LITERAL_PREFIX LITERAL_SUFFIX CREATE_PARAMS:CREATE_PARAM NULLABLE CASE_SENSITIVE SEARCHABLE "
            + "UNSIGNED_ATTRIBUTE FIXED_PREC_SCALE AUTO_INCREMENT:AUTO_UNIQUE LOCAL_TYPE_NAME MINIMUM_SCALE "
            + "MAXIMUM_SCALE SQL_DATA_TYPE SQL_DATETIME_SUB NUM_PREC_RADIX"},
        "getCatalogs", new String[] {"CATALOG_ONLY", "", "TABLE_CAT:CATALOG_NAME"},
        "getSchemas", new String[] {"CATALOG_SCHEMA_ONLY", "CATALOG_NAME SCHEMA_NAME",
            "TABLE_SCHEM:SCHEMA_NAME TABLE_CATALOG:CATALOG_NAME"},
        "getTables", new String[] {"TABLES", "CATALOG_NAME SCHEMA_NAME TABLE_NAME TABLE_TYPE",
            "TABLE_CAT:CATALOG_NAME TABLE_SCHEM:SCHEMA_NAME TABLE_NAME TABLE_TYPE REMARKS"},
        "getColumns", new String[] {"COLUMNS", "CATALOG_NAME SCHEMA_NAME TABLE_NAME COLUMN_NAME",
            "TABLE_CAT:CATALOG_NAME TABLE_SCHEM:SCHEMA_NAME TABLE_NAME COLUMN_NAME DATA_TYPE "
            + "TYPE_NAME:DATA_TYPE_NAME COLUMN_SIZE BUFFER_LENGTH DECIMAL_DIGITS NUM_PREC_RADIX NULLABLE REMARKS "
            + "COLUMN_DEF SQL_DATA_TYPE SQL_DATETIME_SUB CHAR_OCTET_LENGTH ORDINAL_POSITION IS_NULLABLE "
            + "IS_AUTOINCREMENT IS_GENERATEDCOLUMN"},
        "getTableTypes", new String[] {"TABLETYPE_ONLY", "", "TABLE_TYPE"},
        "getPrimaryKeys", new String[] {"PRIMARY_KEYS", "CATALOG_NAME SCHEMA_NAME TABLE_NAME",
            "TABLE_CAT:CATALOG_NAME TABLE_SCHEM:SCHEMA_NAME TABLE_NAME COLUMN_NAME"});

    private static <T> T proxy(Class<T> type, Handler handler)
    {
        return type.cast(Proxy.newProxyInstance(JDBCObjects.class.getClassLoader(), new Class<?>[] {type},
            (proxy, method, args) -> {
                Object[] a = null == args ? new Object[0] : args;
                switch (method.getName())
                {
                    case "toString": return type.getSimpleName() + "@" + System.identityHashCode(proxy);
                    case "hashCode": return System.identityHashCode(proxy);
                    case "equals":   return proxy == a[0];
                    default:
                        try
                        {
                            return handler.invoke(proxy, method.getName(), a);
                        }
                        catch (ErrorException e)
                        {
                            throw new SQLException(e.getMessage(), e);
                        }
                }
            }));
    }

    private static SQLException unsupported(String method)
    {
        return new SQLFeatureNotSupportedException(method + " is not supported");
    }

    static Connection connection(IConnection dsi)
    {
        boolean[] closed = {false};
        return proxy(Connection.class, (p, m, a) -> {
            switch (m)
            {
                case "createStatement":  return new StatementState((Connection) p, dsi, null).proxy();
                case "prepareStatement": return new StatementState((Connection) p, dsi, (String) a[0]).proxy();
                case "getMetaData":      return metaData((Connection) p, dsi);
                case "isClosed":         return closed[0];
                case "close":
                    if (!closed[0])
                    {
                        dsi.disconnect();
                        dsi.close();
                        closed[0] = true;
                    }
                    return null;
                default:
                    throw unsupported(m);
            }
        });
    }

    /** A statement, plain or prepared, and the results of its last execution. */
    private static final class StatementState
    {
        private final Connection m_connection;
        private final DSIDataEngine m_engine;
        private final IQueryExecutor m_prepared;
        private final List<String> m_batch = new ArrayList<>();
        private final List<ExecutionContext> m_parameterSets = new ArrayList<>();
        private TreeMap<Integer, ParameterInputValue> m_parameters = new TreeMap<>();
        private List<Object> m_results = new ArrayList<>();
        private int m_position;
        private ResultSet m_resultSet;
        private SQLWarning m_warnings;

        StatementState(Connection connection, IConnection dsi, String sql) throws ErrorException
        {
            m_connection = connection;
            m_engine = dsi.createStatement().createDataEngine();
            m_prepared = null == sql ? null : m_engine.prepare(sql);
        }

        PreparedStatement proxy()
        {
            return JDBCObjects.proxy(PreparedStatement.class, this::invoke);
        }

        private Object invoke(Object p, String m, Object[] a) throws Exception
        {
            if (m.startsWith("set") && a.length == 2 && a[0] instanceof Integer)
            {
                setParameter(m, (Integer) a[0], a[1]);
                return null;
            }
            switch (m)
            {
                case "execute":
                    return execute(a);
                case "executeQuery":
                    execute(a);
                    // When the first result is no result set this gives null, whereas JDBC's
                    // executeQuery throws SQLException for a statement that produces no ResultSet.
                    return m_resultSet;
                case "executeUpdate":
                    execute(a);
                    // A statement whose first result is a result set gives -1 here, whereas JDBC's
                    // executeUpdate throws SQLException in that case.
                    return getUpdateCount();
                case "getResultSet":    return m_resultSet;
                case "getUpdateCount":  return getUpdateCount();
                // The current result set is left open on moving on, whereas JDBC's getMoreResults
                // closes it by default.
                case "getMoreResults":  return moveTo(m_position + 1);
                case "getWarnings":     return m_warnings;
                case "getConnection":   return m_connection;
                // Closing does nothing here: the statement stays usable and its DSI statement is
                // kept, unlike JDBC's Statement.close, which releases it and makes later calls
                // throw.
                case "close":           return null;
                case "addBatch":
                    if (0 == a.length)
                    {
                        m_parameterSets.add(parameterSet());
                    }
                    else
                    {
                        m_batch.add((String) a[0]);
                    }
                    return null;
                case "executeBatch":
                    if (null == m_prepared)
                    {
                        // m_batch is never cleared, so a second executeBatch runs the same SQL
                        // again, whereas JDBC resets a statement's batch to empty once
                        // executeBatch returns.
                        return batch(m_engine.prepareBatch(new ArrayList<>(m_batch)), List.of(parameterSet()));
                    }
                    List<ExecutionContext> sets = new ArrayList<>(m_parameterSets);
                    m_parameterSets.clear();
                    return batch(m_prepared, sets);
                case "getParameterMetaData":
                    return parameterMetaData(m_prepared.getMetadataForParameters());
                default:
                    throw unsupported(m);
            }
        }

        /** The value goes into a DataWrapper whose SQL type is the setter's; a BigDecimal keeps its scale. */
        private void setParameter(String m, int index, Object value) throws SQLException
        {
            DataWrapper data = new DataWrapper();
            switch (m)
            {
                case "setNull":       data.setNull((Integer) value); break;
                case "setBoolean":    data.setBit((Boolean) value); break;
                case "setByte":       data.setTinyInt((Byte) value); break;
                case "setShort":      data.setSmallInt((Short) value); break;
                case "setInt":        data.setInteger((Integer) value); break;
                case "setLong":       data.setBigInt((Long) value); break;
                case "setFloat":      data.setFloat((Float) value); break;
                case "setDouble":     data.setDouble((Double) value); break;
                case "setBigDecimal": data.setNumeric((BigDecimal) value); break;
                case "setDate":       data.setDate((Date) value); break;
                case "setTime":       data.setTime((Time) value); break;
                case "setTimestamp":  data.setTimestamp((Timestamp) value); break;
                case "setString":     data.setVarChar((String) value); break;
                case "setBytes":      data.setBinary((byte[]) value); break;
                // setObject and any other two-argument setter not listed throw here, though
                // PreparedStatement defines them.
                default:              throw unsupported(m);
            }
            ParameterMetadata metadata = new ParameterMetadata(index, ParameterType.INPUT, data.getType());
            if (value instanceof BigDecimal)
            {
                metadata.getTypeMetadata().setScale((short) ((BigDecimal) value).scale());
            }
            m_parameters.put(index, new ParameterInputValue(metadata, data));
        }

        private ExecutionContext parameterSet()
        {
            ExecutionContext context = new ExecutionContext(new ArrayList<>(m_parameters.values()));
            m_parameters = new TreeMap<>();
            return context;
        }

        private boolean execute(Object[] a) throws Exception
        {
            return run(0 == a.length ? m_prepared : m_engine.prepare((String) a[0]), List.of(parameterSet()));
        }

        private boolean run(IQueryExecutor executor, List<ExecutionContext> contexts) throws Exception
        {
            m_warnings = null;
            executor.execute(new ExecutionContexts(contexts), warning -> {
                SQLWarning w = new SQLWarning(warning.getMessage(), warning.getSqlState());
                if (null == m_warnings)
                {
                    m_warnings = w;
                }
                else
                {
                    m_warnings.setNextWarning(w);
                }
            });
            m_results = executor.getResults().getResultList();
            return moveTo(0);
        }

        private int[] batch(IQueryExecutor executor, List<ExecutionContext> contexts) throws Exception
        {
            run(executor, contexts);
            int[] counts = new int[m_results.size()];
            for (int i = 0; i < counts.length; i++)
            {
                moveTo(i);
                counts[i] = getUpdateCount();
            }
            return counts;
        }

        /** Makes result index current: true for a result set; an error result is raised here. */
        private boolean moveTo(int index) throws Exception
        {
            m_position = index;
            m_resultSet = null;
            Object result = index < m_results.size() ? m_results.get(index) : null;
            if (result instanceof DSIErrorResult)
            {
                DSIErrorResult error = (DSIErrorResult) result;
                throw new SQLException(error.getMessage(), error.getSqlState(), error.getNativeError());
            }
            if (result instanceof DSISimpleResultSet)
            {
                m_resultSet = resultSet((DSISimpleResultSet) result);
            }
            return null != m_resultSet;
        }

        private int getUpdateCount()
        {
            Object result = m_position < m_results.size() ? m_results.get(m_position) : null;
            return result instanceof DSISimpleRowCountResult ? (int) ((DSISimpleRowCountResult) result).getRowCount() : -1;
        }

        private ResultSet resultSet(DSISimpleResultSet rs) throws ErrorException
        {
            List<String> names = new ArrayList<>();
            List<Integer> types = new ArrayList<>();
            List<? extends IColumn> columns = rs.getSelectColumns();
            for (IColumn column : null == columns ? List.<IColumn>of() : columns)
            {
                // Only the label is kept, so getColumnName and lookups by name both use it and
                // getColumnLabel is unsupported, unlike ResultSetMetaData, where name and label
                // can differ.
                names.add(column.getLabel());
                types.add(column.getTypeMetadata().getType());
            }
            return JDBCObjects.resultSet(names, types, rs::moveToNextRow, column -> {
                DataWrapper data = new DataWrapper();
                rs.getData(column, 0, Integer.MAX_VALUE, data);
                return data.getObject();
            }, rs::closeCursor);
        }
    }

    private static ParameterMetaData parameterMetaData(List<ParameterMetadata> parameters)
    {
        return proxy(ParameterMetaData.class, (p, m, a) -> {
            switch (m)
            {
                case "getParameterCount": return parameters.size();
                case "getParameterType":  return parameters.get((Integer) a[0] - 1).getTypeMetadata().getType();
                default:                  throw unsupported(m);
            }
        });
    }

    private static ResultSet resultSet(List<String> names, List<Integer> types, Fetch fetch, Read read, Close close)
    {
        Object[] last = {null};
        return proxy(ResultSet.class, (p, m, a) -> {
            switch (m)
            {
                case "next":        return fetch.next();
                case "close":
                    close.close();
                    return null;
                case "wasNull":     return null == last[0];
                case "getMetaData": return resultSetMetaData(names, types);
                default:
                    if (!m.startsWith("get") || 0 == a.length)
                    {
                        throw unsupported(m);
                    }
                    int column = a[0] instanceof Integer ? (Integer) a[0] : findColumn(names, (String) a[0]);
                    last[0] = read.get(column - 1);
                    return convert(m, last[0], a);
            }
        });
    }

    private static int findColumn(List<String> names, String label) throws SQLException
    {
        for (int i = 0; i < names.size(); i++)
        {
            if (names.get(i).equalsIgnoreCase(label))
            {
                return i + 1;
            }
        }
        throw new SQLException("No column " + label);
    }

    /** A value as the getter's type asks; NULL gives null, or 0 for the number getters. */
    private static Object convert(String getter, Object value, Object[] a) throws SQLException
    {
        switch (getter)
        {
            case "getObject":
                return value;
            case "getString":
                if (value instanceof byte[])
                {
                    StringBuilder hex = new StringBuilder();
                    for (byte b : (byte[]) value)
                    {
                        hex.append(String.format("%02X", b));
                    }
                    return hex.toString();
                }
                return null == value ? null : value.toString();
            case "getBytes":
                return value;
            case "getBigDecimal":
                return null == value || value instanceof BigDecimal ? value : new BigDecimal(value.toString());
            case "getDate":
            case "getTime":
                // A Calendar argument is ignored for dates and times, whereas JDBC's getDate and
                // getTime with a Calendar build the value in that calendar's time zone.
                return value;
            case "getTimestamp":
                if (value instanceof Timestamp && 2 == a.length && a[1] instanceof Calendar)
                {
                    // The stored wall-clock time is read in the calendar's time zone.
                    return Timestamp.from(((Timestamp) value).toLocalDateTime()
                        .atZone(((Calendar) a[1]).getTimeZone().toZoneId()).toInstant());
                }
                return value;
            default:
                break;
        }
        Number n = null == value ? 0 : value instanceof Number ? (Number) value : new BigDecimal(value.toString().trim());
        switch (getter)
        {
            case "getByte":    return n.byteValue();
            case "getShort":   return n.shortValue();
            case "getInt":     return n.intValue();
            case "getLong":    return n.longValue();
            case "getFloat":   return n.floatValue();
            case "getDouble":  return n.doubleValue();
            // getBoolean and the other getters not listed above end in an exception here, though
            // ResultSet defines them.
            default:           throw unsupported(getter);
        }
    }

    private static ResultSetMetaData resultSetMetaData(List<String> names, List<Integer> types)
    {
        return proxy(ResultSetMetaData.class, (p, m, a) -> {
            switch (m)
            {
                case "getColumnCount":    return names.size();
                case "getColumnName":     return names.get((Integer) a[0] - 1);
                case "getColumnType":     return types.get((Integer) a[0] - 1);
                default:                  throw unsupported(m);
            }
        });
    }

    private static DatabaseMetaData metaData(Connection connection, IConnection dsi) throws ErrorException
    {
        DSIDataEngine engine = dsi.createStatement().createDataEngine();
        return proxy(DatabaseMetaData.class, (p, m, a) -> {
            switch (m)
            {
                case "getConnection":             return connection;
                case "getUserName":               return dsi.getProperty(139).getString();
                case "getDatabaseProductVersion": return dsi.getProperty(42).getString();
                case "getDriverVersion":          return dsi.getProperty(170).getString();
                default:
                    break;
            }
            // The column lists in CATALOG are shorter than JDBC's: getColumns lacks the SCOPE_
            // columns and SOURCE_DATA_TYPE, getTables lacks TYPE_CAT through REF_GENERATION, and
            // getPrimaryKeys lacks KEY_SEQ and PK_NAME.
            String[] request = CATALOG.get(m);
            if (null == request)
            {
                throw unsupported(m);
            }
            Map<MetadataSourceColumnTag, String> restrictions = new HashMap<>();
            String[] restricted = request[1].split(" ");
            for (int i = 0; i < a.length && i < restricted.length; i++)
            {
                if (null != a[i])
                {
                    restrictions.put(MetadataSourceColumnTag.valueOf(restricted[i]),
                        a[i] instanceof String[] ? String.join(",", (String[]) a[i]) : (String) a[i]);
                }
            }
            Map<String, MetadataSourceColumnTag> columns = new LinkedHashMap<>();
            for (String column : request[2].split(" "))
            {
                String[] nameTag = column.split(":");
                columns.put(nameTag[0], MetadataSourceColumnTag.valueOf(nameTag[nameTag.length - 1]));
            }
            List<Object[]> rows = engine.getMetadataRows(MetadataSourceID.valueOf(request[0]), restrictions,
                new ArrayList<>(columns.values()));
            int[] row = {-1};
            // Every catalog column is reported as Types.VARCHAR, while JDBC declares some of them,
            // such as DATA_TYPE and NULLABLE, as int.
            return resultSet(new ArrayList<>(columns.keySet()), Collections.nCopies(columns.size(), Types.VARCHAR),
                () -> ++row[0] < rows.size(),
                column -> rows.get(row[0])[column], () -> {});
        });
    }
}
