/*
 * Checks opening connections through DriverManager and through KiJDBC42DataSource against a server
 * at port 9191, and how the URL settings UID, Timeout, TrustedStorePath and SslAllowHostMismatch
 * take effect. The server reports H2's engine version as its product version. The last case covers
 * refusal of a foreign subprotocol and of an unreachable host.
 */
package com.talrotix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrotix.jdbc.core.jdbc42.KiJDBC42DataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.Test;

class ConnectTest
{
    @Test
    void connectsByUrlThroughDriverManager() throws Exception
    {
        // Settings follow the address, separated by ';'.
        try (Connection c = DriverManager.getConnection("jdbc:talrotix://localhost:9191;UID=alice;PWD=pw;RowsPerFetch=50"))
        {
            assertFalse(c.isClosed());
            DatabaseMetaData md = c.getMetaData();
            // The reported user name is the UID setting.
            assertEquals("alice", md.getUserName());
            assertEquals(org.h2.engine.Constants.VERSION, md.getDatabaseProductVersion());
            // The driver version is compared as an exact string.
            assertEquals("7.0.0.0.20190118115938", md.getDriverVersion());
        }
    }

    @Test
    void connectsThroughDataSourceWithTimeoutInMinutes() throws Exception
    {
        KiJDBC42DataSource ds = new KiJDBC42DataSource();
        ds.setUrl("jdbc:talrotix://localhost:9191;UID=bob");
        // Timeout is read as minutes: 2 × 60 × 1000 = 120000 ms, which comes back as
        // QUERY_TIMEOUT.
        ds.setTimeout(2);
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery(
                 "SELECT SETTING_VALUE FROM INFORMATION_SCHEMA.SETTINGS WHERE SETTING_NAME = 'QUERY_TIMEOUT'"))
        {
            assertEquals("bob", c.getMetaData().getUserName());
            rs.next();
            assertEquals("120000", rs.getString(1));
        }
    }

    @Test
    void sslSettingsSetTrustStoreAndHostNameVerifier() throws Exception
    {
        // The trust store property and the default verifier are JVM-wide, so both are restored in
        // finally to keep them from leaking into other tests.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try
        {
            // The connection is not used further; the settings act on the JVM while it opens.
            DriverManager.getConnection("jdbc:talrotix://localhost:9191;TrustedStorePath=ca.jks;SslAllowHostMismatch=1");
            assertEquals("ca.jks", System.getProperty("javax.net.ssl.trustStore"));
            // With SslAllowHostMismatch=1, the default verifier accepts a host name that matches
            // nothing, even with a null session.
            assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.host", null));
        }
        finally
        {
            System.clearProperty("javax.net.ssl.trustStore");
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }

    @Test
    void otherSubprotocolAndUnreachableServerAreRefused()
    {
        // No registered driver accepts a URL with another subprotocol, so getDriver throws.
        assertThrows(SQLException.class, () -> DriverManager.getDriver("jdbc:other://x"));
        // A host name containing a space makes the connect fail with the driver's server-error
        // message.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:talrotix://bad host:1"));
        assertTrue(e.getMessage().startsWith("Server error in connect"), e.getMessage());
    }
}
