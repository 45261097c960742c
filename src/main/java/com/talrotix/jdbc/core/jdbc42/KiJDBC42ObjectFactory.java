/*
 * JDBC 4.2 object factory that pushes a fixed backward compatibility flag into each KiConnection
 * before handing it to the base factory to connect.
 */
package com.talrotix.jdbc.core.jdbc42;

import com.talrotix.jdbc.core.KiConnection;
import com.simba.dsi.core.interfaces.IConnection;
import com.simba.jdbc.common.JDBCObjectFactory;
import com.simba.support.exceptions.ErrorException;

import java.sql.Connection;
import java.util.Properties;

/**
 * Makes the JDBC 4.2 objects; hands its backward compatibility flag to each connection before it
 * connects.
 */
public class KiJDBC42ObjectFactory extends JDBCObjectFactory
{
  /**
   * Fixed at construction and applied unchanged to every connection this factory makes.
   */
  private boolean m_backwardCompatibility;

  public KiJDBC42ObjectFactory(boolean backwardCompatibility) {
    m_backwardCompatibility = backwardCompatibility;
  }

  @Override
  public Connection createConnection(IConnection connection, Properties properties) throws ErrorException {
    ((KiConnection) connection).SetBackwardCompatibility(m_backwardCompatibility);
    // The flag is set above before this call, so the connection has it while it connects. The cast
    // throws ClassCastException for any IConnection that is not a KiConnection.
    return super.createConnection(connection, properties);
  }
}
