// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.impl;

public class DSISimpleRowCountResult
{
    private final long m_rowCount;

    public DSISimpleRowCountResult(long rowCount)
    {
        m_rowCount = rowCount;
    }

    public long getRowCount() { return m_rowCount; }
}
