// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.jdbc.common;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

/** The javax.sql.DataSource: connects to the URL that the subclass gives. */
public abstract class AbstractDataSource implements DataSource
{
    private static String s_dsiDriverClassName;

    public static void initialize(String dsiDriverClassName)
    {
        s_dsiDriverClassName = dsiDriverClassName;
    }

    public abstract String getUrl();

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    protected abstract String getSubProtocol();

    protected abstract boolean parseSubName(String subname, Properties properties);

    protected Properties getProperties()
    {
        return new Properties();
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        String prefix = "jdbc:" + getSubProtocol() + ":";
        String url = getUrl();
        Properties properties = getProperties();
        if (null == url || !url.startsWith(prefix) || !parseSubName(url.substring(prefix.length()), properties))
        {
            throw new SQLException("Invalid URL: " + url);
        }
        return createJDBCObjectFactory().open(s_dsiDriverClassName, properties);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException
    {
        // This stub rejects the user-and-password form with SQLFeatureNotSupportedException, while
        // javax.sql.DataSource specifies a connection made as that user.
        throw new SQLFeatureNotSupportedException("getConnection(user, password)");
    }

    @Override
    public PrintWriter getLogWriter()                { return null; }
    @Override
    public void setLogWriter(PrintWriter out)        { }
    /**
     * The timeout passed here is dropped, so getLoginTimeout always gives 0, whereas a DataSource
     * returns the value last set.
     */
    @Override
    public void setLoginTimeout(int seconds)         { }
    @Override
    public int getLoginTimeout()                     { return 0; }
    @Override
    public boolean isWrapperFor(Class<?> iface)      { return false; }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        throw new SQLException("Not a wrapper");
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
