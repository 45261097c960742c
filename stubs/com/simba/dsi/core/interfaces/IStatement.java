// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.interfaces;

import com.simba.dsi.dataengine.impl.DSIDataEngine;

public interface IStatement
{
    IConnection getParentConnection();

    DSIDataEngine createDataEngine();
}
