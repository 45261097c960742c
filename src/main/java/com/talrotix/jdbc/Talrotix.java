/*
 * Holds the catalog name, component name and error code that KiDriver uses to register messages
 * and build exceptions.
 */
package com.talrotix.jdbc;

/**
 * Constants used for message registration and error reporting.
 */
public class Talrotix {
  /** Catalog name. */
  public static final String UL_CATALOG = "Talrotix";

  /** Component name. */
  public static final String UL_COMPONENT_NAME = "TalrotixJDBC";

  public static final int UL_ERROR = 101;
}
