// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.interfaces;

import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.ConnSettingResponseMap;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

public interface IConnection
{
    ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap) throws ErrorException;

    void connect(ConnSettingRequestMap requestMap) throws ErrorException;

    IStatement createStatement() throws ErrorException;

    Variant getProperty(int key);

    ILogger getConnectionLog();

    void disconnect();

    void close();
}
