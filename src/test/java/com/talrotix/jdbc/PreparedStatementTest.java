/*
 * Checks prepared statements: batches of parameter sets, multi-statement texts with markers,
 * all-or-nothing batch failure, marker counting that skips quotes and comments, and the text each
 * setter stores. Each test uses its own server port so tables do not collide. Every marker is
 * reported as VARCHAR whatever column it feeds.
 */
package com.talrotix.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PreparedStatementTest
{
    @Test
    void sendsParameterSetsAndQueriesWithParameters() throws Exception
    {
        Connection c = DriverManager.getConnection("jdbc:talrotix://localhost:9401");
        // Reuses StatementTest's ITEMS table, whose id is the primary key.
        c.createStatement().executeUpdate(StatementTest.ITEMS);
        PreparedStatement p = c.prepareStatement("INSERT INTO items(id, small, big, d, price, day, raw, name) VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        ParameterMetaData md = p.getParameterMetaData();
        // Eight markers, and every parameter type is VARCHAR regardless of the target column.
        assertEquals(8, md.getParameterCount());
        for (int i = 1; i <= 8; i++)
        {
            assertEquals(Types.VARCHAR, md.getParameterType(i));
        }
        // The values scale with id, so the two rows differ; id 2 gives small 20, big 10000000000
        // and d 5.0.
        for (int id = 1; id <= 2; id++)
        {
            p.setInt(1, id);
            p.setShort(2, (short) (10 * id));
            // 5000000000 is beyond int range, so this exercises a full long.
            p.setLong(3, 5000000000L * id);
            p.setDouble(4, 2.5 * id);
            // A null in either set reaches the server as NULL.
            p.setBigDecimal(5, 1 == id ? new BigDecimal("12.50") : null);
            // The date text works only for single-digit ids: 2024-01-01 and 2024-01-02.
            p.setDate(6, Date.valueOf("2024-01-0" + id));
            // The second byte, -1, is 0xFF.
            p.setBytes(7, new byte[] {(byte) id, -1});
            // The name is NULL in the first set and text in the second.
            if (1 == id) p.setNull(8, Types.VARCHAR);
            else p.setString(8, "name" + id);
            p.addBatch();
        }
        // Both sets go out in this one call; the returned counts are not checked.
        p.executeBatch();
        ResultSet rs = c.createStatement().executeQuery("SELECT id, small, big, d, price, day, raw, name FROM items ORDER BY id");
        for (int id = 1; id <= 2; id++)
        {
            assertTrue(rs.next());
            assertEquals(id, rs.getInt(1));
            assertEquals(10 * id, rs.getShort(2));
            assertEquals(5000000000L * id, rs.getLong(3));
            assertEquals(2.5 * id, rs.getDouble(4));
            // BigDecimal.equals is scale-sensitive, so 12.50 must come back with scale 2, and the
            // second row's NULL must stay null.
            assertEquals(1 == id ? new BigDecimal("12.50") : null, rs.getBigDecimal(5));
            assertEquals(Date.valueOf("2024-01-0" + id), rs.getDate(6));
            assertArrayEquals(new byte[] {(byte) id, -1}, rs.getBytes(7));
            assertEquals(1 == id ? null : "name" + id, rs.getString(8));
        }

        // Each statement of the text takes the values of its own markers.
        PreparedStatement q = c.prepareStatement("SELECT name FROM items WHERE id = ? AND name <> '?'; SELECT id FROM items WHERE name = ?");
        assertEquals(2, q.getParameterMetaData().getParameterCount());
        q.setInt(1, 2);
        q.setString(2, "name2");
        // executeQuery returns the first statement's result, and getMoreResults then moves to the
        // second.
        rs = q.executeQuery();
        assertTrue(rs.next());
        assertEquals("name2", rs.getString(1));
        assertTrue(q.getMoreResults());
        rs = q.getResultSet();
        assertTrue(rs.next());
        assertEquals(2, rs.getInt(1));
    }

    @Test
    void parameterSetThatDoesNotFitFailsTheBatch() throws Exception
    {
        Connection c = DriverManager.getConnection("jdbc:talrotix://localhost:9404");
        c.createStatement().executeUpdate("CREATE TABLE t(n INT)");
        PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?)");
        p.setInt(1, 1);
        p.addBatch();
        // "two" cannot be stored in the INT column, so the second set fails.
        p.setString(1, "two");
        p.addBatch();
        // The batch fails with SQLState 00E00, and the count of 0 shows the first, valid set was
        // not kept either.
        assertEquals("00E00", assertThrows(SQLException.class, p::executeBatch).getSQLState());
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM t");
        assertTrue(rs.next());
        assertEquals(0, rs.getInt(1));
    }

    @Test
    void countsMarkersOutsideQuotesAndComments() throws Exception
    {
        Connection c = DriverManager.getConnection("jdbc:talrotix://localhost:9402");
        // Quoted strings and quoted identifiers hide a '?', giving 1. A line comment up to its
        // newline and a block comment hide one as well, giving 2. Markers in every statement of
        // the text are counted, giving 3. A doubled quote stays inside its literal, giving 0.
        // Map.of has no fixed order, but the cases do not depend on one another.
        Map<String, Integer> counts = Map.of(
            "SELECT ?, '?', \"?\" FROM t", 1,
            "SELECT ? -- ?\n, /* ? */ ? FROM t", 2,
            "SELECT ?; SELECT ?, ?", 3,
            "SELECT 'it''s ?' FROM t", 0);
        counts.forEach((sql, count) -> {
            try
            {
                // Only the parameter count is read; nothing is executed.
                assertEquals(count, c.prepareStatement(sql).getParameterMetaData().getParameterCount(), sql);
            }
            catch (Exception e)
            {
                // The lambda cannot throw checked exceptions, so failures are rethrown with the
                // SQL text as the message, naming the failing case.
                throw new AssertionError(sql, e);
            }
        });
    }

    /** Each setter's value reaches a VARCHAR column as the schema's column class gives it. */
    @Test
    void encodesEachSetterKindUnderItsSchemaColumn() throws Exception
    {
        Connection c = DriverManager.getConnection("jdbc:talrotix://localhost:9403");
        c.createStatement().executeUpdate("CREATE TABLE t(n INT, v VARCHAR(100))");
        PreparedStatement p = c.prepareStatement("INSERT INTO t VALUES (?, ?)");
        // LinkedHashMap keeps insertion order, so the values read back ordered by n line up with
        // the keys. It also accepts the single null key.
        Map<Object, String> expected = new LinkedHashMap<>();
        expected.put(null, null);
        // true is stored as "1".
        expected.put(true, "1");
        expected.put((short) 5, "5");
        expected.put(6, "6");
        expected.put(7L, "7");
        // 2.5 is exact in binary floating point, so the float prints as "2.5".
        expected.put(2.5f, "2.5");
        expected.put(3.5, "3.5");
        expected.put("text", "text");
        expected.put(Date.valueOf("2024-01-02"), "2024-01-02");
        expected.put(Time.valueOf("10:11:12"), "10:11:12");
        expected.put(Timestamp.valueOf("2024-01-02 10:11:12.5"), "2024-01-02 10:11:12.5");
        // 1E+3 is written in plain form as "1000". Scale 4 keeps its trailing zeros as "1.5000",
        // while scale 5 comes back as "1.5".
        expected.put(new BigDecimal("1E+3"), "1000");
        expected.put(new BigDecimal("1.5000"), "1.5000");
        expected.put(new BigDecimal("1.50000"), "1.5");
        int n = 0;
        for (Object value : expected.keySet())
        {
            // n counts up from 1, so ORDER BY n reproduces the insertion order.
            p.setInt(1, ++n);
            // The setter is chosen by the value's runtime type; anything not matched by the
            // earlier checks is taken as a BigDecimal.
            if (null == value) p.setNull(2, Types.VARCHAR);
            else if (value instanceof Boolean) p.setBoolean(2, (Boolean) value);
            else if (value instanceof Short) p.setShort(2, (Short) value);
            else if (value instanceof Integer) p.setInt(2, (Integer) value);
            else if (value instanceof Long) p.setLong(2, (Long) value);
            else if (value instanceof Float) p.setFloat(2, (Float) value);
            else if (value instanceof Double) p.setDouble(2, (Double) value);
            else if (value instanceof String) p.setString(2, (String) value);
            else if (value instanceof Date) p.setDate(2, (Date) value);
            else if (value instanceof Time) p.setTime(2, (Time) value);
            else if (value instanceof Timestamp) p.setTimestamp(2, (Timestamp) value);
            else p.setBigDecimal(2, (BigDecimal) value);
            // Each value is inserted on its own and must affect exactly one row.
            assertEquals(1, p.executeUpdate());
        }
        ResultSet rs = c.createStatement().executeQuery("SELECT v FROM t ORDER BY n");
        for (String value : expected.values())
        {
            assertTrue(rs.next());
            assertEquals(value, rs.getString(1));
        }
    }
}
