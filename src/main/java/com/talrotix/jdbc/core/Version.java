/*
 * Holds the driver version string that KiConnection publishes as a property and logs on connect.
 */
package com.talrotix.jdbc.core;

/**
 * Captures the driver version.
 */
public class Version {
  public static String versionString   = "7.0.0.0.20190118115938";
}
