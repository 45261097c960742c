// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb.protocol;

import com.gpudb.Record;
import com.gpudb.Type;

import java.util.List;
import java.util.Map;

/** A query's records from the offset asked (totalNumberOfRecords is all rows), or -1 and the affected count. */
public class ExecuteSqlResponse
{
    private final Type m_dataType;
    private final List<Record> m_data;
    private final long m_totalNumberOfRecords;
    private final long m_countAffected;
    private final Map<String, String> m_info;
    private final String m_pagingTable;

    public ExecuteSqlResponse(Type dataType, List<Record> data, long totalNumberOfRecords, long countAffected,
            Map<String, String> info, String pagingTable)
    {
        m_dataType = dataType;
        m_data = data;
        m_totalNumberOfRecords = totalNumberOfRecords;
        m_countAffected = countAffected;
        m_info = info;
        m_pagingTable = pagingTable;
    }

    public Type getDataType()                 { return m_dataType; }
    public List<Record> getData()             { return m_data; }
    public long getTotalNumberOfRecords()     { return m_totalNumberOfRecords; }
    public long getCountAffected()            { return m_countAffected; }
    public Map<String, String> getInfo()      { return m_info; }
    public String getPagingTable()            { return m_pagingTable; }
}
