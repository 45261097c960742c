// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.jdbc.common;

import com.simba.dsi.core.impl.DSIDriver;
import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/** Makes the java.sql objects over the DSI ones. */
public class JDBCObjectFactory
{
    private static final Map<String, DSIDriver> s_drivers = new HashMap<>();

    private static synchronized DSIDriver driver(String className) throws ReflectiveOperationException
    {
        if (!s_drivers.containsKey(className))
        {
            s_drivers.put(className, (DSIDriver) Class.forName(className).getConstructor().newInstance());
        }
        return s_drivers.get(className);
    }

    Connection open(String dsiDriverClassName, Properties properties) throws SQLException
    {
        try
        {
            return createConnection(driver(dsiDriverClassName).createEnvironment().createConnection(), properties);
        }
        catch (ErrorException | ReflectiveOperationException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /** Every property, whatever its value's class, becomes a setting of the connection. */
    public Connection createConnection(IConnection connection, Properties properties) throws ErrorException
    {
        ConnSettingRequestMap requestMap = new ConnSettingRequestMap();
        properties.forEach((key, value) -> requestMap.setProperty(String.valueOf(key), new Variant(0, value)));
        connection.updateConnectionSettings(requestMap);
        connection.connect(requestMap);
        return JDBCObjects.connection(connection);
    }
}
