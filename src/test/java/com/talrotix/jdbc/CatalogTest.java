/*
 * Checks DatabaseMetaData against a schema SALES holding ORDERS and a table ITEMS in the default
 * schema, all created once on a server at port 9501. rows turns any result set into '|'-joined
 * strings for list comparisons. Names come back upper-case. One test uses its own server on port
 * 9502 so its table T does not appear in the shared listings.
 */
package com.talrotix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gpudb.Type;
import com.talrotix.jdbc.dataengine.metadata.KiColumnsMetadataSource;

import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CatalogTest
{
    /**
     * Shared by all tests; its connection stays open for the whole class.
     */
    static DatabaseMetaData md;

    @BeforeAll
    static void createTables() throws SQLException
    {
        md = DriverManager.getConnection("jdbc:talrotix://localhost:9501").getMetaData();
        // One executeUpdate carries three ';'-separated statements.
        md.getConnection().createStatement().executeUpdate("CREATE SCHEMA sales; "
            + "CREATE TABLE sales.orders(id INT NOT NULL, total DECIMAL(10,2), note VARCHAR(8)); "
            + "CREATE TABLE items(id INT, small SMALLINT)");
    }

    /** Each row's values of the named columns, joined by '|'. */
    static List<String> rows(ResultSet rs, String... columns) throws SQLException
    {
        List<String> rows = new ArrayList<>();
        while (rs.next())
        {
            List<String> row = new ArrayList<>();
            for (String column : columns)
            {
                // A NULL would join as the text "null", so the empty schema in "|ITEMS|TABLE" is
                // an empty string, not NULL.
                row.add(rs.getString(column));
            }
            rows.add(String.join("|", row));
        }
        return rows;
    }

    @Test
    void listsTypeInfo() throws SQLException
    {
        List<String> rows = rows(md.getTypeInfo(), "TYPE_NAME", "DATA_TYPE", "PRECISION", "NULLABLE", "SEARCHABLE");
        // Nineteen type rows. CHAR comes first with java.sql.Types 1, precision 256, nullable and
        // fully searchable (3). BIT is -7 with basic-predicate searchability (2), and TIME (92,
        // precision 8) comes last.
        assertEquals(19, rows.size());
        assertEquals("CHAR|1|256|1|3", rows.get(0));
        assertEquals("BIT|-7|1|1|2", rows.get(2));
        assertEquals("TIME|92|8|1|3", rows.get(18));
    }

    @Test
    void listsCatalogSchemasAndTableTypes() throws SQLException
    {
        // One catalog, "Talrotix". Only SALES is listed as a schema; the default schema of ITEMS
        // is not.
        assertEquals(List.of("Talrotix"), rows(md.getCatalogs(), "TABLE_CAT"));
        assertEquals(List.of("SALES|Talrotix"), rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG"));
        // "SAL%" is a LIKE pattern on the schema name.
        assertEquals(List.of("SALES|Talrotix"), rows(md.getSchemas(null, "SAL%"), "TABLE_SCHEM", "TABLE_CATALOG"));
        // TABLE is the only table type reported.
        assertEquals(List.of("TABLE"), rows(md.getTableTypes(), "TABLE_TYPE"));
    }

    @Test
    void listsTablesButNotCollections() throws SQLException
    {
        // ITEMS, with its empty schema, sorts before SALES.ORDERS.
        assertEquals(List.of("|ITEMS|TABLE", "SALES|ORDERS|TABLE"),
            rows(md.getTables(null, null, "%", null), "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE"));
        // The schema and the table-name pattern narrow the list to ORDERS.
        assertEquals(List.of("ORDERS"), rows(md.getTables(null, "SALES", "ORD%", null), "TABLE_NAME"));
    }

    @Test
    void listsColumnsWithTheirTypes() throws Exception
    {
        // ID is INTEGER (4), size 10, scale 0, radix 10, not nullable. TOTAL is DECIMAL (3),
        // declared (10,2) but reported as size 20 with scale 4, radix 10. NOTE is VARCHAR (12)
        // with size 8 and radix 0.
        assertEquals(List.of("ID|4|INTEGER|10|0|10|0|NO|1", "TOTAL|3|DECIMAL|20|4|10|1|YES|2", "NOTE|12|VARCHAR|8|0|0|1|YES|3"),
            rows(md.getColumns(null, "SALES", "ORDERS", "%"), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "IS_NULLABLE", "ORDINAL_POSITION"));
        // A result column has the same precision and scale: a whole number has no fraction.
        for (Type.Column column : List.of(new Type.Column("n", Long.class), new Type.Column("d", Double.class)))
        {
            // Long and double columns get scale 0, while a string column with the decimal property
            // gets scale 4, the same as TOTAL above.
            assertEquals(0, KiColumnsMetadataSource.columnMetadataFromGPUdb(column).getTypeMetadata().getScale());
        }
        assertEquals(4, KiColumnsMetadataSource.columnMetadataFromGPUdb(new Type.Column("p", String.class, "decimal"))
            .getTypeMetadata().getScale());
    }

    @Test
    void reportsTinyAndSmallIntegers() throws SQLException
    {
        // A separate server keeps table T out of the shared catalog listings.
        Statement s = DriverManager.getConnection("jdbc:talrotix://localhost:9502").createStatement();
        s.executeUpdate("CREATE TABLE t(tiny TINYINT, small SMALLINT); INSERT INTO t VALUES (-7, 300)");
        // -6 and 5 are java.sql.Types TINYINT and SMALLINT.
        assertEquals(List.of("TINY|-6", "SMALL|5"),
            rows(s.getConnection().getMetaData().getColumns(null, null, "T", "%"), "COLUMN_NAME", "DATA_TYPE"));
        ResultSet rs = s.executeQuery("SELECT tiny, small FROM t");
        assertEquals(Types.TINYINT, rs.getMetaData().getColumnType(1));
        assertEquals(Types.SMALLINT, rs.getMetaData().getColumnType(2));
        assertTrue(rs.next());
        assertEquals(-7, rs.getInt(1));
        // 300 does not fit in a TINYINT but does in a short.
        assertEquals(300, rs.getShort(2));
    }

    @Test
    void unlistedRequestComesBackEmpty() throws SQLException
    {
        // An unsupported metadata request yields an empty result rather than an error.
        assertFalse(md.getPrimaryKeys(null, null, "ITEMS").next());
    }

    @Test
    void appliesRestrictions() throws SQLException
    {
        // A catalog other than "Talrotix" matches nothing. '_' matches one character, and a type
        // list succeeds if any of its types fits. VIEW alone finds nothing. A schema of "" selects
        // only default-schema tables.
        assertTrue(rows(md.getTables("Other", null, "%", null), "TABLE_NAME").isEmpty());
        assertEquals(List.of("ITEMS"), rows(md.getTables("Talrotix", null, "I_EMS", new String[] {"VIEW", "TABLE"}), "TABLE_NAME"));
        assertTrue(rows(md.getTables(null, null, "%", new String[] {"VIEW"}), "TABLE_NAME").isEmpty());
        assertEquals(List.of("ITEMS|ID", "ITEMS|SMALL"), rows(md.getColumns(null, "", "%", "%"), "TABLE_NAME", "COLUMN_NAME"));
    }
}
