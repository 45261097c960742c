// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Avro
{
    /** Writes a record under its type's schema with Avro's binary encoder. */
    public static ByteBuffer encode(Record record) throws GPUdbException
    {
        Schema schema = record.getType().getSchema();
        GenericData.Record avroRecord = new GenericData.Record(schema);
        for (int i = 0; i < record.getType().getColumnCount(); i++)
        {
            avroRecord.put(i, record.get(i));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
        try
        {
            new GenericDatumWriter<GenericData.Record>(schema).write(avroRecord, encoder);
            encoder.flush();
        }
        catch (IOException | RuntimeException e)
        {
            throw new GPUdbException(e.getMessage());
        }
        return ByteBuffer.wrap(out.toByteArray());
    }
}
