/*
 * Checks plain Statements against servers on separate ports: reading every column type, update
 * counts, multi-statement texts through getMoreResults, paging with RowsPerFetch, options echoed
 * as warnings, error states, and where a text is split at ';'. statement opens a new connection
 * with the given URL settings, and ids collects the first column as ints. ITEMS is shared with
 * PreparedStatementTest.
 */
package com.talrotix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gpudb.GPUdb;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StatementTest
{
    /**
     * Thirteen columns, one for each kind checked, with id as the primary key.
     */
    static final String ITEMS = "CREATE TABLE items(id INT PRIMARY KEY, tiny TINYINT, small SMALLINT, big BIGINT, "
        + "r REAL, d DOUBLE, price DECIMAL(10,2), day DATE, at TIME, ts TIMESTAMP, name VARCHAR(16), "
        + "note VARCHAR(1000), raw VARBINARY(8))";

    static Statement statement(int port, String settings) throws SQLException
    {
        // settings is appended to the URL as-is, so it must be empty or start with ';'.
        return DriverManager.getConnection("jdbc:talrotix://localhost:" + port + settings).createStatement();
    }

    static List<Integer> ids(ResultSet rs) throws SQLException
    {
        List<Integer> ids = new ArrayList<>();
        while (rs.next())
        {
            // getInt returns 0 for NULL, so a NULL id would show up as 0.
            ids.add(rs.getInt(1));
        }
        return ids;
    }

    @Test
    void queriesEveryColumnKindAndCountsUpdates() throws Exception
    {
        Statement s = statement(9301, "");
        // CREATE reports an update count of 0.
        assertEquals(0, s.executeUpdate(ITEMS));
        // Three rows: all columns filled, all NULL except id, and negative values.
        assertEquals(3, s.executeUpdate("INSERT INTO items VALUES (1, 7, 300, 5000000000, 1.5, 2.25, 12.50, "
            + "DATE '2024-01-02', TIME '10:11:12', TIMESTAMP '2024-01-02 10:11:12.345', 'abc', 'long note', X'0AFF'), "
            + "(2, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL, NULL), "
            + "(3, -1, -2, -3, -1.5, -2.5, -1.25, DATE '1999-12-31', TIME '23:59:59', TIMESTAMP '1999-12-31 23:59:59', 'x', 'y', X'00')"));
        ResultSet rs = s.executeQuery("SELECT * FROM items ORDER BY id");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(13, md.getColumnCount());
        assertEquals("PRICE", md.getColumnName(7));
        int[] types = new int[13];
        for (int i = 0; i < 13; i++)
        {
            types[i] = md.getColumnType(i + 1);
        }
        // TINYINT and SMALLINT keep their own types, both VARCHAR lengths report VARCHAR, and
        // VARBINARY reports BINARY.
        assertArrayEquals(new int[] {Types.INTEGER, Types.TINYINT, Types.SMALLINT, Types.BIGINT, Types.REAL, Types.DOUBLE,
            Types.DECIMAL, Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.BINARY}, types);

        assertTrue(rs.next());
        // Column labels are matched in upper case.
        assertEquals(1, rs.getInt("ID"));
        assertEquals(7, rs.getInt(2));
        assertEquals(300, rs.getShort(3));
        assertEquals(5000000000L, rs.getLong(4));
        assertEquals(1.5f, rs.getFloat(5));
        assertEquals(2.25, rs.getDouble(6));
        // The declared scale of 2 is kept.
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(7));
        assertEquals(Date.valueOf("2024-01-02"), rs.getDate(8));
        assertEquals(Time.valueOf("10:11:12"), rs.getTime(9));
        assertEquals(Timestamp.valueOf("2024-01-02 10:11:12.345"), rs.getTimestamp(10));
        assertEquals("abc", rs.getString(11));
        assertEquals("long note", rs.getObject(12));
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, rs.getBytes(13));
        // wasNull refers to the last column read, here the non-null bytes.
        assertFalse(rs.wasNull());

        assertTrue(rs.next());
        // In row 2 every column after id is NULL, and wasNull becomes true after each read.
        for (int i = 2; i <= 13; i++)
        {
            assertNull(rs.getObject(i));
            assertTrue(rs.wasNull());
        }
        // getInt on NULL returns 0.
        assertEquals(0, rs.getInt(2));

        assertTrue(rs.next());
        assertEquals(new BigDecimal("-1.25"), rs.getBigDecimal(7));
        // Exactly three rows.
        assertFalse(rs.next());
    }

    @Test
    void runsSeveralStatementsInOrder() throws Exception
    {
        Statement s = statement(9302, "");
        // Two statements go in one executeUpdate.
        s.executeUpdate("CREATE TABLE items(id INT, name VARCHAR(16)); INSERT INTO items VALUES (1, 'x')");
        // Three statements: a select, an update whose ';' sits inside quotes, and a select ending
        // in a line comment that holds a ';'. execute is true because the first statement is a
        // query.
        assertTrue(s.execute("SELECT id FROM items WHERE id = 1; UPDATE items SET name = 'a;b' WHERE id = 1; "
            + "SELECT name FROM items WHERE id = 1 -- end;"));
        assertEquals(List.of(1), ids(s.getResultSet()));
        // The update gives false from getMoreResults and a count of 1.
        assertFalse(s.getMoreResults());
        assertEquals(1, s.getUpdateCount());
        assertTrue(s.getMoreResults());
        ResultSet rs = s.getResultSet();
        assertTrue(rs.next());
        assertEquals("a;b", rs.getString(1));
        // Past the last result, getMoreResults is false and the count is -1.
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());
    }

    @Test
    void pagesLargeResultsInBatches() throws Exception
    {
        // With two rows per fetch, the queries cover an empty table, four rows filling exactly two
        // pages, and five rows ending in a short page.
        Statement s = statement(9303, ";RowsPerFetch=2");
        s.executeUpdate("CREATE TABLE t(id INT)");
        assertEquals(List.of(), ids(s.executeQuery("SELECT id FROM t")));
        s.executeUpdate("INSERT INTO t VALUES (1), (2), (3), (4)");
        assertEquals(List.of(1, 2, 3, 4), ids(s.executeQuery("SELECT id FROM t ORDER BY id")));
        s.executeUpdate("INSERT INTO t VALUES (5)");
        ResultSet rs = s.executeQuery("SELECT id FROM t ORDER BY id");
        assertEquals(List.of(1, 2, 3, 4, 5), ids(rs));
        // Closing the result set clears its paging table on the server.
        Field kept = GPUdb.class.getDeclaredField("s_pagingTables");
        kept.setAccessible(true);
        int tables = ((Map<?, ?>) kept.get(null)).size();
        rs.close();
        assertEquals(tables - 1, ((Map<?, ?>) kept.get(null)).size());
    }

    @Test
    void sendsOptionsAndReturnsServerWarnings() throws Exception
    {
        // Four options. The server's warning shows them under snake-case names, with 1, TRUE and
        // no turned into true, true and false.
        Statement s = statement(9304, ";TTL=5;PlanCache=1;ResultsCaching=TRUE;DistributedJoins=no");
        s.executeQuery("SELECT 1");
        String warning = s.getWarnings().getMessage();
        assertTrue(warning.contains("ttl=5") && warning.contains("plan_cache=true")
            && warning.contains("results_caching=true") && warning.contains("distributed_joins=false"), warning);
        // Warnings carry SQLState 01W00.
        assertEquals("01W00", s.getWarnings().getSQLState());
    }

    @Test
    void raisesErrors() throws Exception
    {
        Statement s = statement(9305, "");
        SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT * FROM missing_table"));
        // Server errors carry SQLState 00E00, and the message names the table in upper case.
        assertEquals("00E00", e.getSQLState());
        assertTrue(e.getMessage().contains("Table \"MISSING_TABLE\" not found"), e.getMessage());
        // An unterminated quote also fails the query.
        assertThrows(SQLException.class, () -> s.executeQuery("SELECT 'open"));
        s.addBatch("SELECT 1");
        s.addBatch("SELECT 2");
        // addBatch is accepted, but executeBatch on a plain Statement fails with "Not
        // implemented.".
        assertEquals("Not implemented.", assertThrows(SQLException.class, s::executeBatch).getMessage());
    }

    @Test
    void splitsAtSemicolonsOutsideQuotesAndComments() throws Exception
    {
        Statement s = statement(9306, "");
        // Each text has exactly one real split point; the other ';' is inside a string, a quoted
        // identifier, a line comment ended by its newline, or a block comment. Each text therefore
        // yields two results.
        String[] texts = {"SELECT 'a;b' AS v; SELECT 2", "SELECT 1 AS \"x;y\"; SELECT 2",
            "SELECT 1 -- no; split\n; SELECT 2", "SELECT /* ; */ 1; SELECT 2"};
        for (String text : texts)
        {
            assertTrue(s.execute(text), text);
            assertTrue(s.getMoreResults(), text);
            assertFalse(s.getMoreResults(), text);
        }
        // executeQuery returns the first result, whose value keeps its ';'.
        ResultSet rs = s.executeQuery(texts[0]);
        assertTrue(rs.next());
        assertEquals("a;b", rs.getString(1));
        // A trailing ';' adds no empty second statement.
        assertTrue(s.execute("SELECT 1;"));
        assertFalse(s.getMoreResults());
        assertEquals(-1, s.getUpdateCount());

        // execute succeeds because the first statement runs first; the error for the unclosed
        // quote in the second part surfaces only at getMoreResults.
        assertTrue(s.execute("SELECT 1; SELECT 'x; 2"));
        SQLException e = assertThrows(SQLException.class, s::getMoreResults);
        assertTrue(e.getMessage().contains("Unmatched single quote"), e.getMessage());
        // An unended block comment behaves the same way and is reported when getMoreResults
        // reaches it.
        assertTrue(s.execute("SELECT 1; /* ; 2"));
        e = assertThrows(SQLException.class, s::getMoreResults);
        assertTrue(e.getMessage().contains("Unended comment"), e.getMessage());
    }
}
