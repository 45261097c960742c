// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

import java.nio.ByteBuffer;

/**
 * Fields are read by index only; the real interface also accesses them by name.
 */
public interface Record
{
    Type getType();

    Object get(int index);

    String getString(int index);

    Integer getInt(int index);

    Long getLong(int index);

    Float getFloat(int index);

    Double getDouble(int index);

    ByteBuffer getBytes(int index);
}
