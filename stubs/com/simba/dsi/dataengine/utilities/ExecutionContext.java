// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import java.util.ArrayList;

/** One parameter set. */
public class ExecutionContext
{
    private final ArrayList<ParameterInputValue> m_inputs;
    private ExecutionContextStatus m_status;

    public ExecutionContext(ArrayList<ParameterInputValue> inputs)
    {
        m_inputs = inputs;
    }

    public ArrayList<ParameterInputValue> getInputs()     { return m_inputs; }
    public void setStatus(ExecutionContextStatus status)  { m_status = status; }
}
