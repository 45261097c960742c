/*
 * Configures a data source for connections under the "talrotix" subprotocol. It registers the
 * driver class when the class loads, holds a URL and a timeout, adds the timeout to the connection
 * properties, and hands subname parsing to KiCoreUtils.
 */
package com.talrotix.jdbc.core.jdbc42;

import com.talrotix.jdbc.core.KiCoreUtils;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.KiPropertyKey;
import com.simba.jdbc.common.AbstractDataSource;
import com.simba.jdbc.common.JDBCObjectFactory;
import com.simba.jdbc.jdbc42.JDBC42AbstractDataSource;

import java.util.Properties;

public class KiJDBC42DataSource extends JDBC42AbstractDataSource
{
  private String m_url = null;
  private long m_timeout = 0;

  /**
   * Runs once, when the class loads and before any instance is built, passing the driver's class
   * name to the base class.
   */
  static 
  {
    AbstractDataSource.initialize(KiDriver.class.getName());
  }

  public String getUrl()             { return m_url; }
  public long getTimeout()           { return m_timeout; }
  public void setUrl(String url)     { m_url = url; }
  public void setTimeout(long timeout)       { m_timeout = timeout; }

  @Override
  protected JDBCObjectFactory createJDBCObjectFactory() {
    return new KiJDBC42ObjectFactory("simba".equals(getSubProtocol()));
  }

  @Override
  protected Properties getProperties() {
    Properties props = super.getProperties();
    // The long is autoboxed and stored as a Long, not a String; it is 0 when setTimeout was never
    // called.
    props.put(KiPropertyKey.TIMEOUT, m_timeout);
    return props;
  }

  @Override
  protected String getSubProtocol() {
    return "talrotix";
  }

  @Override
  protected boolean parseSubName(String subname, Properties properties) {
    return KiCoreUtils.parseSubName(subname, properties);
  }
}
