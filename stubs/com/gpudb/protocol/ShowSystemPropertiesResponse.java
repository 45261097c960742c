// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb.protocol;

import java.util.Map;

public class ShowSystemPropertiesResponse
{
    private final Map<String, String> m_propertyMap;

    public ShowSystemPropertiesResponse(Map<String, String> propertyMap)
    {
        m_propertyMap = propertyMap;
    }

    public Map<String, String> getPropertyMap() { return m_propertyMap; }
}
