// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.interfaces;

import com.simba.support.exceptions.ErrorException;

public interface IEnvironment
{
    IConnection createConnection() throws ErrorException;
}
