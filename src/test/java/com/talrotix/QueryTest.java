/*
 * Runs Query.main against a server on port 9601 with scripted standard input and captured standard
 * output, then checks the printed lines one by one.
 */
package com.talrotix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class QueryTest
{
    @Test
    void printsCountsRowsAndErrors() throws Exception
    {
        // Five lines: a CREATE, a two-row INSERT, a blank line (skipped by main), a SELECT, and a
        // SELECT of a missing table.
        String input = "CREATE TABLE items(id INT, name VARCHAR(16), d DOUBLE, price DECIMAL(10,2), raw VARBINARY(8), ts TIMESTAMP)\n"
            + "INSERT INTO items VALUES (1, 'apple', 2.5, 12.50, X'0AFF', TIMESTAMP '2024-01-02 10:11:12'), "
            + "(22, 'kiwi', 10.125, 3, X'00', TIMESTAMP '2024-03-04 05:06:07.5')\n"
            + "\n"
            + "SELECT * FROM items ORDER BY id\n"
            + "SELECT * FROM itemz\n";
        // The real streams are saved and restored in finally, so a throwing main cannot leave
        // System.in or System.out replaced.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try
        {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            // Autoflush on, so everything printed reaches the buffer before it is read.
            System.setOut(new PrintStream(printed, true, "UTF-8"));
            Query.main(new String[] {"jdbc:talrotix://localhost:9601"});
        }
        finally
        {
            System.setIn(in);
            System.setOut(out);
        }
        String[] lines = printed.toString("UTF-8").split("\n");
        // The CREATE reports an update count of 0.
        assertEquals("0 rows", lines[0]);
        assertEquals("2 rows", lines[1]);
        // Numeric columns are right-aligned and text is left-aligned. ID is 2 wide because of
        // "22", and TS is as wide as its 21-character values, so its header is padded on the left.
        assertEquals("ID  NAME        D    PRICE  RAW                        TS", lines[2]);
        assertEquals(" 1  apple     2.5  12.5000  0x0AFF  2024-01-02 10:11:12.0", lines[3]);
        assertEquals("22  kiwi   10.125   3.0000  0x00    2024-03-04 05:06:07.5", lines[4]);
        // Output is split at "\n", so only the first line of the multi-line server message is
        // compared.
        assertEquals("[GPUdb]executeSql: Table \"ITEMZ\" not found; SQL statement:", lines[5]);
    }
}
