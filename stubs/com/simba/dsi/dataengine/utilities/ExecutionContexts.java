// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import java.util.Iterator;
import java.util.List;

/** The parameter sets of one execution. */
public class ExecutionContexts
{
    private final List<ExecutionContext> m_contexts;

    public ExecutionContexts(List<ExecutionContext> contexts)
    {
        m_contexts = contexts;
    }

    public Iterator<ExecutionContext> contextIterator()
    {
        return m_contexts.iterator();
    }
}
