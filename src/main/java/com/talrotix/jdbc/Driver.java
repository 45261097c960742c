/*
 * Registers this class as the JDBC entry point for the "talrotix" subprotocol, and hands URL
 * parsing and object creation to the KiCoreUtils and KiJDBC42ObjectFactory classes.
 */
package com.talrotix.jdbc;

import com.talrotix.jdbc.core.KiCoreUtils;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.jdbc42.KiJDBC42ObjectFactory;
import com.simba.jdbc.common.AbstractDriver;
import com.simba.jdbc.common.JDBCObjectFactory;
import com.simba.jdbc.jdbc42.JDBC42AbstractDriver;

import java.util.Properties;

public class Driver extends JDBC42AbstractDriver {

  static
  {
    try {
      // Runs when the class loads. Any failure is only printed to stderr, so loading the class
      // still succeeds even if registration did not.
      AbstractDriver.initialize(new Driver(), KiDriver.class.getName());
    } catch (Exception e) {
      System.err.println(e.getLocalizedMessage());
    }
  }

  @Override
    protected JDBCObjectFactory createJDBCObjectFactory() {
    // getSubProtocol here returns "talrotix", so the flag passed is false unless a subclass
    // overrides getSubProtocol.
    return new KiJDBC42ObjectFactory("simba".equals(this.getSubProtocol()));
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
