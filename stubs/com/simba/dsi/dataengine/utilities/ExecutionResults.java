// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.dataengine.impl.DSIErrorResult;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.impl.DSISimpleRowCountResult;

import java.util.ArrayList;
import java.util.List;

/** The results of one execution, in order: result sets, row counts and errors. */
public class ExecutionResults
{
    private final List<Object> m_results = new ArrayList<>();

    public void addResultSet(DSISimpleResultSet resultSet)
    {
        m_results.add(resultSet);
    }

    public void addRowCountResult(DSISimpleRowCountResult rowCount)
    {
        m_results.add(rowCount);
    }

    /** An error takes its place among the results; it is raised when the application reaches it. */
    public void addErrorResult(DSIErrorResult error, boolean isStatementError)
    {
        m_results.add(error);
    }

    public List<Object> getResultList()
    {
        return m_results;
    }
}
