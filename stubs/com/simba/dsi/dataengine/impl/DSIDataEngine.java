// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.core.interfaces.IStatement;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Prepares queries, and reads the rows of catalog requests from the sources that the driver makes. */
public abstract class DSIDataEngine
{
    private final IStatement m_statement;

    protected DSIDataEngine(IStatement statement)
    {
        m_statement = statement;
    }

    public abstract IQueryExecutor prepare(String query) throws ErrorException;

    public abstract IQueryExecutor prepareBatch(List<String> queries) throws ErrorException;

    protected abstract IMetadataSource makeNewMetadataSource(MetadataSourceID metadataSourceId,
            Map<MetadataSourceColumnTag, String> restrictions, String escapeChar, String identifierQuoteChar,
            boolean filterAsIdentifier) throws ErrorException;

    public IStatement getParentStatement()
    {
        return m_statement;
    }

    public ILogger getLog()
    {
        return m_statement.getParentConnection().getConnectionLog();
    }

    /**
     * The rows of one catalog request, each holding the values of the given tags, kept when they
     * match the restrictions: the catalog exactly, table types from a comma-separated list, other
     * names as LIKE patterns.
     */
    public List<Object[]> getMetadataRows(MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions,
            List<MetadataSourceColumnTag> tags) throws ErrorException
    {
        IMetadataSource source = makeNewMetadataSource(id, restrictions, "\\", "\"", false);
        List<Object[]> rows = new ArrayList<>();
        while (source.moveToNextRow())
        {
            boolean keep = true;
            for (Map.Entry<MetadataSourceColumnTag, String> restriction : restrictions.entrySet())
            {
                keep &= matches(restriction.getKey(), String.valueOf(read(source, restriction.getKey())),
                        restriction.getValue());
            }
            if (keep)
            {
                Object[] row = new Object[tags.size()];
                for (int i = 0; i < row.length; i++)
                {
                    row[i] = read(source, tags.get(i));
                }
                rows.add(row);
            }
        }
        source.close();
        return rows;
    }

    private static Object read(IMetadataSource source, MetadataSourceColumnTag tag) throws ErrorException
    {
        DataWrapper data = new DataWrapper();
        source.getMetadata(tag, 0, Integer.MAX_VALUE, data);
        return data.getObject();
    }

    private static boolean matches(MetadataSourceColumnTag tag, String value, String pattern)
    {
        switch (tag)
        {
            case CATALOG_NAME:
                return pattern.equals(value);
            case TABLE_TYPE:
                return Arrays.asList(pattern.split(",")).contains(value);
            default:
                StringBuilder regex = new StringBuilder();
                for (char c : pattern.toCharArray())
                {
                    regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
                }
                return value.matches(regex.toString());
        }
    }
}
