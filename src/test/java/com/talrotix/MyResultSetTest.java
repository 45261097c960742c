/*
 * Checks how myResultSet renders each column kind as text, using a table t built once on a server
 * at localhost:9602. Each case runs a fresh SELECT * and reads one row by position, so the tests
 * depend on rows coming back in insertion order. Further cases cover isql mode, NULLs and hidden
 * columns.
 */
package com.talrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MyResultSetTest
{
    /**
     * Shared by all tests and set by createTable before any test runs.
     */
    static Statement statement;

    @BeforeAll
    static void createTable() throws Exception
    {
        statement = DriverManager.getConnection("jdbc:talrotix://localhost:9602").createStatement();
        // Three rows: every column filled; every column NULL; and all NULL except d, which holds
        // NaN.
        statement.executeUpdate("CREATE TABLE t(raw VARBINARY(4), price DECIMAL(10,2), d DOUBLE, r REAL, "
            + "ts TIMESTAMP, name VARCHAR(8), n INT); "
            + "INSERT INTO t VALUES (X'0AFF', 1.5, 1.0/3, CAST(1.0/3 AS REAL), TIMESTAMP '2024-01-02 10:00:00', 'a', 7), "
            + "(NULL, NULL, NULL, NULL, NULL, NULL, NULL), (NULL, NULL, CAST('NaN' AS DOUBLE), NULL, NULL, NULL, NULL)");
    }

    /**
     * Advances row times, so row 1 is the first row; the assertion fails if fewer rows exist. The
     * result set is left open.
     */
    static String[] row(boolean isqlMode, TimeZone tz, int row) throws Exception
    {
        myResultSet rs = new myResultSet(statement.executeQuery("SELECT * FROM t"), tz, isqlMode);
        for (int i = 0; i < row; i++)
        {
            assertTrue(rs.next());
        }
        String[] values = new String[rs.getColumnCount()];
        for (int c = 1; c <= values.length; c++)
        {
            values[c - 1] = rs.getString(c);
        }
        return values;
    }

    @Test
    void formatsEachColumnKind() throws Exception
    {
        TimeZone tz = TimeZone.getTimeZone("GMT+02:00");
        // 10:00 in GMT+02:00 becomes an instant, and Timestamp.toString shows it in the JVM's
        // default zone. The expected value therefore depends on the default zone and on tz.
        String ts = Timestamp.from(LocalDateTime.of(2024, 1, 2, 10, 0).atZone(ZoneId.of("GMT+02:00")).toInstant()).toString();
        // The expected text is: binary as 0x plus upper-case hex, decimal 1.5 with four fraction
        // digits although the column scale is 2, the double with 16 digits and the real with 7.
        assertEquals(String.join(",", "0x0AFF", "1.5000", "0.3333333333333333", "0.3333333", ts, "a", "7"),
            String.join(",", row(false, tz, 1)));
        // The third row's NaN double comes back as "NaN".
        assertEquals("NaN", row(false, tz, 3)[2]);
    }

    @Test
    void isqlModeShortensFloatingDigits() throws Exception
    {
        String[] values = row(true, TimeZone.getDefault(), 1);
        // In isql mode a double is cut to 10 fraction digits and a real to 6.
        assertEquals("0.3333333333", values[2]);
        assertEquals("0.333333", values[3]);
    }

    @Test
    void printsNullAsEmpty() throws Exception
    {
        // Seven NULL columns give seven empty strings, which join to six commas.
        assertEquals(",,,,,,", String.join(",", row(false, TimeZone.getDefault(), 2)));
    }

    @Test
    void ignoredColumnsShiftTheVisibleOnes() throws Exception
    {
        myResultSet rs = new myResultSet(statement.executeQuery("SELECT name, n FROM t"), TimeZone.getDefault(), false);
        // NAME is text and so is left-justified with "-".
        assertEquals("-", rs.colPrintfFlags(1));
        // Hiding column 1 shifts the rest down: N becomes column 1, the count drops to 1, and its
        // flags, name and value all answer at index 1.
        rs.ignoreThisColumn(1);
        assertEquals(1, rs.getColumnCount());
        assertEquals("N", rs.getColumnName(1));
        assertEquals("", rs.colPrintfFlags(1));
        assertTrue(rs.next());
        assertEquals("7", rs.getString(1));
    }
}
