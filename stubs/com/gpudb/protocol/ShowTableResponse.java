// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Parallel lists, one entry per table or collection. */
public class ShowTableResponse
{
    private final List<String> m_tableNames = new ArrayList<>();
    private final List<String> m_typeLabels = new ArrayList<>();
    private final List<String> m_typeSchemas = new ArrayList<>();
    private final List<Map<String, List<String>>> m_properties = new ArrayList<>();
    private final List<Map<String, String>> m_additionalInfo = new ArrayList<>();

    public void add(String tableName, String typeLabel, String typeSchema, Map<String, List<String>> properties,
            Map<String, String> additionalInfo)
    {
        m_tableNames.add(tableName);
        m_typeLabels.add(typeLabel);
        m_typeSchemas.add(typeSchema);
        m_properties.add(properties);
        m_additionalInfo.add(additionalInfo);
    }

    public List<String> getTableNames()                        { return m_tableNames; }
    public List<String> getTypeLabels()                        { return m_typeLabels; }
    public List<String> getTypeSchemas()                       { return m_typeSchemas; }
    public List<Map<String, List<String>>> getProperties()     { return m_properties; }
    public List<Map<String, String>> getAdditionalInfo()       { return m_additionalInfo; }
}
