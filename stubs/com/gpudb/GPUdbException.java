// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

public class GPUdbException extends Exception
{
    public GPUdbException(String message)
    {
        super(message);
    }
}
