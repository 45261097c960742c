// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

import org.apache.avro.Schema;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The columns of a table or result, and their Avro record schema. */
public class Type
{
    public static class Column
    {
        private final String m_name;
        private final Class<?> m_type;
        private final List<String> m_properties;

        public Column(String name, Class<?> type, String... properties)
        {
            this(name, type, Arrays.asList(properties));
        }

        public Column(String name, Class<?> type, List<String> properties)
        {
            m_name = name;
            m_type = type;
            m_properties = properties;
        }

        public String getName()               { return m_name; }
        public Class<?> getType()             { return m_type; }
        public List<String> getProperties()   { return m_properties; }
        public boolean isNullable()           { return m_properties.contains("nullable"); }
    }

    private static final List<Class<?>> CLASSES = List.of(Integer.class, Long.class, Float.class, Double.class,
        String.class, ByteBuffer.class);
    private static final List<Schema.Type> AVRO_TYPES = List.of(Schema.Type.INT, Schema.Type.LONG,
        Schema.Type.FLOAT, Schema.Type.DOUBLE, Schema.Type.STRING, Schema.Type.BYTES);

    private final List<Column> m_columns;

    public Type(List<Column> columns)
    {
        m_columns = columns;
    }

    /** Parses a record schema; a column's properties come from the map under its name. */
    public Type(String label, String schemaJson, Map<String, List<String>> properties)
    {
        // The label is dropped; the real Type keeps it for getLabel.
        m_columns = new ArrayList<>();
        for (Schema.Field field : new Schema.Parser().parse(schemaJson).getFields())
        {
            Schema schema = field.schema().isUnion() ? field.schema().getTypes().get(0) : field.schema();
            m_columns.add(new Column(field.name(), CLASSES.get(AVRO_TYPES.indexOf(schema.getType())),
                properties.getOrDefault(field.name(), List.of())));
        }
    }

    public int getColumnCount()           { return m_columns.size(); }
    public Column getColumn(int index)    { return m_columns.get(index); }

    /** A record schema with a field per column, ["type","null"] for a nullable one. */
    public Schema getSchema()
    {
        List<Schema.Field> fields = new ArrayList<>();
        for (Column column : m_columns)
        {
            Schema schema = Schema.create(AVRO_TYPES.get(CLASSES.indexOf(column.getType())));
            if (column.isNullable())
            {
                schema = Schema.createUnion(schema, Schema.create(Schema.Type.NULL));
            }
            fields.add(new Schema.Field(column.getName(), schema));
        }
        return Schema.createRecord("type", null, null, false, fields);
    }
}
