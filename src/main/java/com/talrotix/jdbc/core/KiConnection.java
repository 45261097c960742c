/*
 * Implements the DSI connection. The constructor and doReset seed default properties, and
 * updateConnectionSettings checks the recognised keys. connect stores the request map and reads
 * its settings to build a GPUdb client, which statements reach through gpudb(). getSettingString
 * and getSettingInt read m_requestMap, so they only work after connect has stored it.
 * SetBackwardCompatibility must be called before connect to change how the fallback URL is built,
 * and close and disconnect only log.
 */
package com.talrotix.jdbc.core;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.GPUdbException;
import com.gpudb.protocol.ShowSystemPropertiesResponse;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.core.impl.DSIConnection;
import com.simba.dsi.core.impl.DSILogger;
import com.simba.dsi.core.interfaces.IStatement;
import com.simba.dsi.core.utilities.ConnSettingRequestMap;
import com.simba.dsi.core.utilities.ConnSettingResponseMap;
import com.simba.dsi.core.utilities.ConnectionSettingInfo;
import com.simba.dsi.core.utilities.PropertyUtilities;
import com.simba.dsi.core.utilities.Variant;
import com.simba.dsi.exceptions.BadAuthException;
import com.simba.dsi.exceptions.IncorrectTypeException;
import com.simba.dsi.exceptions.NumericOverflowException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * <p>
 * Provides the implementation for the <i>Talrotix</i> Connection object.
 * </p>
 */
public class KiConnection extends DSIConnection
{
    // Private Member Variables...
    // ===========================

  final String versionProperty =  "version.gpudb_core_version";
  /**
   * Created lazily by getConnectionLog under this object's lock, so callers use that method rather
   * than the field.
   */
  protected ILogger m_log;
  /**
   * Null until connect builds the client, and never cleared by close or disconnect.
   */
  protected GPUdb m_gpudb;
  /**
   * When true, connect rewrites ":9292" to ":9191" in the fallback base entry.
   */
  protected boolean m_backwardCompatibility;
  /**
   * Stays null until connect runs, so the setting helpers throw a NullPointerException if called
   * earlier.
   */
  protected ConnSettingRequestMap m_requestMap;
    // Public Methods...
    // =================

    /**
     * <p>
     * Instantiates connection object.
     * <p>
     *
     * @param environment
     *            Reference to environment object.
     * @throws ErrorException
     *             Thrown if the driver cannot create a new connection object.
     */
    protected KiConnection(KiEnvironment environment) throws ErrorException
    {
        super(environment);
        LogUtilities.logFunctionEntrance(getConnectionLog(), environment);

        // A failure here propagates as ErrorException, so no connection object is returned.
        setDefaultProperties();
    }

    @Override
    public void close()
    {
        // Only logs; m_gpudb is kept.
        LogUtilities.logFunctionEntrance(getConnectionLog());
    }

    @Override
    public void connect(ConnSettingRequestMap requestMap) throws ErrorException, BadAuthException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog(), requestMap);

        // Must come before the lines below, since every getSetting call reads this map.
        this.m_requestMap = requestMap;

        // Absent keys give "" for strings and 0 for ints, so url, user, pw and the paths are never
        // null.
        String url = getSettingString(KiPropertyKey.URL);
        String user = getSettingString(KiPropertyKey.USERNAME);
        String pw = getSettingString(KiPropertyKey.PASSWORD);
        int timeout = getSettingInt(KiPropertyKey.TIMEOUT);
        String trustPath = getSettingString(KiPropertyKey.TRUSTED_STORE_PATH);
        // Falls back to TrustedStorePath only when SslCACertPath is absent; a present but empty
        // SslCACertPath stays empty.
        String certPath = getSettingString(KiPropertyKey.CERT_PATH, trustPath);
        int allowHostMismatch = getSettingInt(KiPropertyKey.SSL_ALLOW_HOST_MISMATCH);

        if(url.trim().isEmpty()){
            Variant u = requestMap.getProperty("__KI_BASE_ENTRY");
            if(null != u){
                String conn = u.getString();
                if(m_backwardCompatibility){
                    conn = conn.replace(":9292",":9191");
                }
                url = "http:" + (conn.startsWith("//") ? "" : "//") +  conn;
            }
        }

        try {
            // A failure to store the user name is only logged, and connecting continues.
            setProperty(139, new Variant(0, user));
        } catch (Exception e) {
            LogUtilities.logError(e, getConnectionLog());
        }

        // Loading Talrotix... *****
        GPUdbBase.Options options = new GPUdbBase.Options();
        // The password is applied only together with a user name; a password given without a user
        // is ignored.
        if(!user.isEmpty()) {
          options.setUsername(user);
          if (!pw.isEmpty()) {
            options.setPassword(pw);
          }
        }
        // The timeout is taken as minutes: 5 gives 300000 ms. Values above 35791 overflow int and
        // wrap negative.
        options.setTimeout(timeout * 60 * 1000);
        // Each connect sends a fresh random session id, so two connections never share one.
        options.addHttpHeader("ksessionid", UUID.randomUUID().toString());

        try {
          if (!certPath.isEmpty()) {
            // Sets a JVM-wide system property, so it affects other SSL use in the same process
            // too.
            System.setProperty("javax.net.ssl.trustStore", certPath);
          }

          // Any positive value enables this branch; absent, zero or unparsable values (all read as
          // 0) skip it.
          if (allowHostMismatch > 0) {
            // Use the default trust managers so certificate chains are still validated
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, null, new java.security.SecureRandom());
            // Passing null managers to init selects the defaults. The resulting factory replaces
            // the default for every HttpsURLConnection in the JVM, not just this connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
              @Override
              public boolean verify(String hostname, SSLSession session) { return true; }
            };

            // Install the all-trusting host verifier
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
          }
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
          // SSL setup errors are only logged, and connect goes on with whatever defaults are in
          // place.
          LogUtilities.logError(e, getConnectionLog());
        }

        try {
          LogUtilities.logInfo("Connecting to URL: " + url, getConnectionLog());
          // Server or network failures surface as GPUdbException and are turned into an
          // ErrorException below.
          m_gpudb = new GPUdb(url, options);
          LogUtilities.logInfo("Connected", getConnectionLog());
          HashMap<String,String> props = new HashMap<String,String>();
          // Asks the server for just the one core version property.
          props.put("properties", versionProperty);
          LogUtilities.logInfo("#### showSystemProperties(" + MapToString(props) + ")", getConnectionLog());
          ShowSystemPropertiesResponse response = m_gpudb.showSystemProperties(props);
          // Record the server version
          setProperty(42, new Variant(0, response.getPropertyMap().get(versionProperty)));
          LogUtilities.logInfo("JDBC Driver Version    : " + Version.versionString, getConnectionLog());
          LogUtilities.logInfo("Talrotix Server Version: " + response.getPropertyMap().get(versionProperty), getConnectionLog());
        } catch (GPUdbException e) {
          LogUtilities.logError("[GPUdb]showTable: " + e.getLocalizedMessage(), getConnectionLog());
          // The GPUDB_ERR message gets "connect" and the client error text as its arguments.
          throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GPUDB_ERR.name(), new String[] {"connect", e.getLocalizedMessage()});
        } catch (IncorrectTypeException e) {
          // Failures here come from the setProperty call, after m_gpudb is already set, so connect
          // returns normally with a usable client.
          LogUtilities.logError(e, getConnectionLog());
        } catch (NumericOverflowException e) {
          LogUtilities.logError(e, getConnectionLog());
        }
    }

    @Override
    public IStatement createStatement() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());
        // Every call builds a new KiStatement bound to this connection.
        return new KiStatement(this);
    }

    @Override
    public void disconnect()
    {
        LogUtilities.logFunctionEntrance(getConnectionLog());

        // Nothing is loaded, so there is nothing to unload.
    }

    @Override
    public ILogger getConnectionLog()
    {
        // The lock ensures concurrent first callers create only one logger. The locale is copied
        // once, when the logger is created.
        synchronized (this) {
          if (null == m_log) {
            m_log = new DSILogger(KiDriver.LOG_NAME);
            m_log.setLocale(getLocale());
          }
        }
        return m_log;
    }

    @Override
    public ConnSettingResponseMap updateConnectionSettings(ConnSettingRequestMap requestMap)
            throws BadAuthException, ErrorException
    {
      LogUtilities.logFunctionEntrance(getConnectionLog(), requestMap);

      // Every KiPropertyKey setting goes through verifyOptionalSetting and none is checked as
      // required here. UID and PWD are also registered as not required in setDefaultProperties.
      ConnSettingResponseMap responseMap = new ConnSettingResponseMap();
      
      // Basics
      verifyOptionalSetting(KiPropertyKey.URL,         requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.USERNAME,    requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.PASSWORD,    requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.TIMEOUT,     requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.CERT_PATH,   requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.TRUSTED_STORE_PATH, requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.SSL_ALLOW_HOST_MISMATCH, requestMap, responseMap);

      verifyOptionalSetting(KiPropertyKey.ROWS_PER_FETCH,          requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.TTL,                     requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.PAGING_TABLE_TTL,        requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.COST_BASED_OPTIMIZATION, requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.DISTRIBUTED_JOINS,       requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.LATE_MATERIALIZATION,    requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.PARALLEL_EXECUTION,      requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.PLAN_CACHE,              requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.RESULTS_CACHING,         requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.RULE_BASED_OPTIMIZATIONS,requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.SSQ_OPTIMIZATIONS,       requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.UPDATE_ON_EXISTING_PK,   requestMap, responseMap);
      verifyOptionalSetting(KiPropertyKey.VALIDATE_CHANGE,         requestMap, responseMap);

      return responseMap;
    }

    @Override
    protected void doReset() throws ErrorException
    {
        // Reapplies the same defaults the constructor set.
        setDefaultProperties();
    }

    // Private Methods...
    // ==================

    /**
     * <p>
     * Sets the default values of connection properties.
     * </p>
     */
    private void setDefaultProperties() throws ErrorException
    {
        try {
            // Declares catalog and schema support, and no stored procedure support.
            PropertyUtilities.setCatalogSupport(this, true);
            PropertyUtilities.setSchemaSupport(this, true);
            PropertyUtilities.setStoredProcedureSupport(this, false);

            setProperty(101, new Variant(0, KiDriver.DRIVER_NAME));
            setProperty(170, new Variant(0, Version.versionString));

            setProperty(22, new Variant(0, KiDriver.DRIVER_NAME));

            // Registers UID and PWD as settings that are not required, so a connection can be made
            // without credentials.
            ConnectionSettingInfo uidPropInfo = new ConnectionSettingInfo(KiPropertyKey.USERNAME, 0);
            uidPropInfo.setIsRequired(false);
            m_connectionSettingInfo.put(12L, uidPropInfo);

            ConnectionSettingInfo pwdPropInfo = new ConnectionSettingInfo(KiPropertyKey.PASSWORD, 0);
            pwdPropInfo.setIsRequired(false);
            m_connectionSettingInfo.put(9L, pwdPropInfo);

        } catch (Exception e) {
            LogUtilities.logError(e, getConnectionLog());
            // Any failure is logged and rethrown with the CONN_DEFAULT_PROP_ERR key, with the
            // original exception attached.
            throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.CONN_DEFAULT_PROP_ERR.name(), e);
        }
    }

    /**
     * Returns null before connect or when the GPUdb constructor failed.
     */
    public GPUdb gpudb() {
      return m_gpudb;
    }

    /**
     * Takes effect only on later connect calls.
     */
    public void SetBackwardCompatibility(boolean backwardCompatibility) {
      this.m_backwardCompatibility = backwardCompatibility;
    }

    public String getSettingString(String key) {
      return getSettingString(key, "");
    }
    /**
     * Returns def only when the key is absent; a present value is returned even if it is empty.
     */
    public String getSettingString(String key, String def) {
      Variant v = m_requestMap.getProperty(key);
      return null != v ? v.getString() : def;
    }

    public int getSettingInt(String key) {
      return getSettingInt(key, 0);
    }
    /**
     * Returns def both when the key is absent and when its value cannot be read as an int, logging
     * the error in the latter case.
     */
    public int getSettingInt(String key, int def) {
      Variant v = m_requestMap.getProperty(key);
      try {
        return null != v ? v.getInt() : def;
      } catch (NumericOverflowException | IncorrectTypeException e) {
        LogUtilities.logError(e, getConnectionLog());
      }
      return def;
    }

  /**
   * Builds text in the map's iteration order. For example, {properties=x} gives "{'properties' :
   * 'x'}", an empty map gives "{}", and a null value prints as 'null'.
   */
  public static String MapToString(Map<String, String> map) {
    String result = "{";
    boolean first = true;
    for (String key : map.keySet()) {
      if (!first) result += ", ";
      first = false;
      result += "'" + key + "' : '" + map.get(key) + "'";
    }
    result += "}";
    return result;
  }
}
