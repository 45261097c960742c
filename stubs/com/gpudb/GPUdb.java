// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

import com.gpudb.protocol.ExecuteSqlResponse;
import com.gpudb.protocol.ShowSystemPropertiesResponse;
import com.gpudb.protocol.ShowTableResponse;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.io.DecoderFactory;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/** The server: an H2 in-memory database per host:port of the URL, alive as long as the JVM. */
public class GPUdb extends GPUdbBase
{
    /** Whole query results kept under their paging table names. */
    private static final Map<String, ExecuteSqlResponse> s_pagingTables = new ConcurrentHashMap<>();
    private static final Map<String, String> DATETIME_PATTERNS = Map.of("date", "yyyy-MM-dd", "time", "HH:mm:ss.SSS",
        "datetime", "yyyy-MM-dd HH:mm:ss.SSS");

    private final Connection m_h2;

    public GPUdb(String url, Options options) throws GPUdbException
    {
        super(url, options);
        try
        {
            URI uri = new URI(url);
            m_h2 = DriverManager.getConnection("jdbc:h2:mem:" + (uri.getHost() + "_" + uri.getPort()).replaceAll("\\W", "_")
                + ";DB_CLOSE_DELAY=-1;NON_KEYWORDS=DAY,HOUR,MINUTE,MONTH,SECOND,YEAR,VALUE", "sa", "");
        }
        catch (Exception e)
        {
            throw new GPUdbException(e.getMessage());
        }
    }

    /** The asked properties that the server knows: its version is H2's. */
    public ShowSystemPropertiesResponse showSystemProperties(Map<String, String> options) throws GPUdbException
    {
        Map<String, String> properties = new HashMap<>();
        // Only the core version property is ever answered, and only when the properties option
        // names it, with H2's version as its value; the real call answers every property the
        // server has and returns them all when none is named.
        for (String name : options.getOrDefault("properties", "").split(","))
        {
            if ("version.gpudb_core_version".equals(name.trim()))
            {
                try (Statement statement = m_h2.createStatement(); ResultSet rs = statement.executeQuery("SELECT H2VERSION()"))
                {
                    rs.next();
                    properties.put(name.trim(), rs.getString(1));
                }
                catch (SQLException e)
                {
                    throw new GPUdbException(e.getMessage());
                }
            }
        }
        return new ShowSystemPropertiesResponse(properties);
    }

    /**
     * Runs sql, binding the fields of each parameter record in order: a query with the first record,
     * any other statement once per record. A query's whole result is kept under the paging table that
     * the options name; a later call naming it with an offset above 0 reads from it.
     */
    public ExecuteSqlResponse executeSql(String sql, long offset, long limit, String paramSchema, List<ByteBuffer> data,
            Map<String, String> options) throws GPUdbException
    {
        String pagingTable = options.getOrDefault("paging_table", "");
        Map<String, String> info = new HashMap<>();
        Map<String, String> notApplied = new TreeMap<>(options);
        // No option but paging_table has any effect here; each other one is only listed under the
        // warning key of info, whereas the real server acts on the options it supports.
        notApplied.remove("paging_table");
        if (!notApplied.isEmpty())
        {
            info.put("warning", "Options not applied: " + notApplied.entrySet().stream()
                .map(Object::toString).collect(Collectors.joining(", ")));
        }
        if (offset > 0 && s_pagingTables.containsKey(pagingTable))
        {
            return page(s_pagingTables.get(pagingTable), offset, limit, info);
        }
        try (PreparedStatement statement = m_h2.prepareStatement(sql))
        {
            // The millisecond timeout is cut down to whole seconds, so 900 gives 0, which JDBC
            // takes as no limit; 2500 gives 2.
            statement.setQueryTimeout(m_options.getTimeout() / 1000);
            List<Object[]> parameterSets = decode(paramSchema, data);
            long count = 0;
            for (Object[] parameters : parameterSets.isEmpty() ? List.<Object[]>of(new Object[0]) : parameterSets)
            {
                for (int i = 0; i < parameters.length; i++)
                {
                    statement.setObject(i + 1, parameters[i]);
                }
                if (statement.execute())
                {
                    try (ResultSet rs = statement.getResultSet())
                    {
                        return query(rs, offset, limit, info, pagingTable);
                    }
                }
                count += statement.getUpdateCount();
            }
            return new ExecuteSqlResponse(new Type(List.of()), List.of(), -1, count, info, "");
        }
        catch (SQLException e)
        {
            throw new GPUdbException(e.getMessage());
        }
    }

    /** Forgets a kept result. */
    public void clearTable(String tableName, String authorization, Map<String, String> options)
    {
        // Only a kept query result is forgotten; no H2 table is ever dropped, while the real call
        // clears the named table on the server.
        s_pagingTables.remove(tableName);
    }

    /** One "<collection>" entry per schema but PUBLIC and INFORMATION_SCHEMA, then one entry per table. */
    public ShowTableResponse showTable(String tableName, Map<String, String> options) throws GPUdbException
    {
        // The table name and options are ignored, so every schema and table is always listed; the
        // real call shows only the named table, or all of them when the name is empty.
        ShowTableResponse response = new ShowTableResponse();
        try
        {
            DatabaseMetaData metaData = m_h2.getMetaData();
            try (ResultSet schemas = metaData.getSchemas())
            {
                while (schemas.next())
                {
                    String schema = schemas.getString("TABLE_SCHEM");
                    if (!"PUBLIC".equals(schema) && !"INFORMATION_SCHEMA".equals(schema))
                    {
                        response.add(schema, "", "<collection>", Map.of(), Map.of());
                    }
                }
            }
            List<String[]> tables = new ArrayList<>();
            try (ResultSet rs = metaData.getTables(null, null, "%", new String[] {"BASE TABLE"}))
            {
                while (rs.next())
                {
                    if (!"INFORMATION_SCHEMA".equals(rs.getString("TABLE_SCHEM")))
                    {
                        tables.add(new String[] {rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME")});
                    }
                }
            }
            for (String[] table : tables)
            {
                List<Type.Column> columns = new ArrayList<>();
                Map<String, List<String>> properties = new HashMap<>();
                try (ResultSet rs = metaData.getColumns(null, table[0], table[1], "%"))
                {
                    while (rs.next())
                    {
                        Type.Column column = column(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                            rs.getInt("COLUMN_SIZE"), DatabaseMetaData.columnNoNulls != rs.getInt("NULLABLE"));
                        columns.add(column);
                        properties.put(column.getName(), column.getProperties());
                    }
                }
                response.add(table[1], table[1], new Type(columns).getSchema().toString(), properties,
                    "PUBLIC".equals(table[0]) ? Map.of() : Map.of("collection_names", table[0]));
            }
        }
        catch (SQLException e)
        {
            throw new GPUdbException(e.getMessage());
        }
        return response;
    }

    /** The records of a whole result from offset on, at most limit. */
    private static ExecuteSqlResponse page(ExecuteSqlResponse whole, long offset, long limit, Map<String, String> info)
    {
        List<Record> records = whole.getData();
        List<Record> page = records.subList((int) Math.min(offset, records.size()), (int) Math.min(offset + limit, records.size()));
        return new ExecuteSqlResponse(whole.getDataType(), new ArrayList<>(page), records.size(), 0, info,
            whole.getPagingTable());
    }

    private static ExecuteSqlResponse query(ResultSet rs, long offset, long limit, Map<String, String> info,
            String pagingTable) throws SQLException
    {
        ResultSetMetaData metaData = rs.getMetaData();
        List<Type.Column> columns = new ArrayList<>();
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            columns.add(column(metaData.getColumnLabel(i), metaData.getColumnType(i), metaData.getPrecision(i),
                ResultSetMetaData.columnNoNulls != metaData.isNullable(i)));
        }
        Type type = new Type(columns);
        List<Record> records = new ArrayList<>();
        while (rs.next())
        {
            GenericRecord record = new GenericRecord(type);
            for (int i = 0; i < columns.size(); i++)
            {
                record.put(i, value(rs, i + 1, columns.get(i)));
            }
            records.add(record);
        }
        ExecuteSqlResponse whole = new ExecuteSqlResponse(type, records, records.size(), 0, info, pagingTable);
        if (!pagingTable.isEmpty())
        {
            s_pagingTables.put(pagingTable, whole);
        }
        return page(whole, offset, limit, info);
    }

    /** The column of the server's type that holds an H2 column. */
    private static Type.Column column(String name, int sqlType, int size, boolean nullable)
    {
        List<String> properties = new ArrayList<>();
        if (nullable)
        {
            properties.add("nullable");
        }
        Class<?> type = String.class;
        switch (sqlType)
        {
            case Types.TINYINT: case Types.BOOLEAN:
                type = Integer.class;
                properties.add("int8");
                break;
            case Types.SMALLINT:
                type = Integer.class;
                properties.add("int16");
                break;
            case Types.INTEGER:                     type = Integer.class; break;
            case Types.BIGINT:                      type = Long.class; break;
            case Types.REAL:                        type = Float.class; break;
            case Types.DOUBLE: case Types.FLOAT:    type = Double.class; break;
            case Types.DECIMAL: case Types.NUMERIC: properties.add("decimal"); break;
            case Types.DATE:                        properties.add("date"); break;
            case Types.TIME:                        properties.add("time"); break;
            case Types.TIMESTAMP:                   properties.add("datetime"); break;
            case Types.BINARY: case Types.VARBINARY: case Types.BLOB:
                type = ByteBuffer.class;
                break;
            case Types.CHAR: case Types.VARCHAR:
                if (size <= 256)
                {
                    int n = 1;
                    while (n < size)
                    {
                        n *= 2;
                    }
                    properties.add("char" + n);
                }
                break;
            default:
                break;
        }
        return new Type.Column(name, type, properties);
    }

    private static Object value(ResultSet rs, int index, Type.Column column) throws SQLException
    {
        for (String property : column.getProperties())
        {
            if ("decimal".equals(property))
            {
                java.math.BigDecimal value = rs.getBigDecimal(index);
                return null == value ? null : value.toPlainString();
            }
            if (DATETIME_PATTERNS.containsKey(property))
            {
                java.util.Date value = rs.getTimestamp(index);
                return null == value ? null : new SimpleDateFormat(DATETIME_PATTERNS.get(property)).format(value);
            }
        }
        if (ByteBuffer.class == column.getType())
        {
            return rs.getBytes(index);
        }
        return String.class == column.getType() ? rs.getString(index) : rs.getObject(index);
    }

    /** Each record decoded with Avro under the schema, its fields in order. */
    private static List<Object[]> decode(String paramSchema, List<ByteBuffer> data) throws GPUdbException
    {
        List<Object[]> records = new ArrayList<>();
        if (data.isEmpty())
        {
            return records;
        }
        Schema schema = new Schema.Parser().parse(paramSchema);
        GenericDatumReader<org.apache.avro.generic.GenericRecord> reader = new GenericDatumReader<>(schema);
        for (ByteBuffer buffer : data)
        {
            try
            {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.duplicate().get(bytes);
                org.apache.avro.generic.GenericRecord record = reader.read(null, DecoderFactory.get().binaryDecoder(bytes, null));
                Object[] fields = new Object[schema.getFields().size()];
                for (int i = 0; i < fields.length; i++)
                {
                    Object field = record.get(i);
                    fields[i] = field instanceof ByteBuffer ? ((ByteBuffer) field).array()
                        : field instanceof CharSequence ? field.toString() : field;
                }
                records.add(fields);
            }
            catch (IOException e)
            {
                throw new GPUdbException(e.getMessage());
            }
        }
        return records;
    }
}
