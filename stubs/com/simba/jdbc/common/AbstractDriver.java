// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.jdbc.common;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/** The java.sql.Driver: takes URLs of jdbc:SUBPROTOCOL: and connects through the DSI driver. */
public abstract class AbstractDriver implements Driver
{
    private static String s_dsiDriverClassName;

    public static void initialize(AbstractDriver driver, String dsiDriverClassName) throws SQLException
    {
        s_dsiDriverClassName = dsiDriverClassName;
        DriverManager.registerDriver(driver);
    }

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    protected abstract String getSubProtocol();

    protected abstract boolean parseSubName(String subname, Properties properties);

    @Override
    public boolean acceptsURL(String url)
    {
        return null != url && url.startsWith("jdbc:" + getSubProtocol() + ":");
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        Properties properties = new Properties();
        if (null != info)
        {
            properties.putAll(info);
        }
        if (!parseSubName(url.substring(("jdbc:" + getSubProtocol() + ":").length()), properties))
        {
            throw new SQLException("Invalid URL: " + url);
        }
        return createJDBCObjectFactory().open(s_dsiDriverClassName, properties);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
    @Override
    public int getMajorVersion()    { return 7; }
    @Override
    public int getMinorVersion()    { return 0; }
    @Override
    public boolean jdbcCompliant()  { return false; }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
