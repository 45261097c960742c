/*
 * Reads SQL from standard input one line at a time and runs each line through one Statement on a
 * connection opened from the URL in args[0]. main walks every result the line produces, in order,
 * through the execute/getMoreResults chain. Each result set goes to print, wrapped in a
 * myResultSet that uses the JVM's default time zone with isqlMode off. print buffers all rows to
 * size the columns, prints them padded and closes the wrapper. An SQLException ends only the
 * current line; later lines still run on the same statement.
 */
package com.talrotix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * Runs SQL statements, one a line from standard input, through the driver at the URL given as the
 * argument, and prints each result set (through myResultSet), update count or error message.
 */
public class Query {
  public static void main(String[] args) throws Exception {
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    // The connection and statement stay open for the whole input and close when readLine returns
    // null at end of input.
    try (Connection connection = DriverManager.getConnection(args[0]);
         Statement statement = connection.createStatement()) {
      for (String line = in.readLine(); null != line; line = in.readLine()) {
        // Blank and whitespace-only lines are skipped without reaching the driver.
        if (line.trim().isEmpty()) continue;
        try {
          // The loop has no condition and ends only at the break, when the current result is
          // neither a result set nor an update count (getUpdateCount of -1, the JDBC sign that no
          // results remain). For example, an INSERT of two rows gives execute false and a count of
          // 2, which prints "2 rows"; getMoreResults then gives false with a count of -1, so the
          // loop breaks.
          for (boolean isResultSet = statement.execute(line); ; isResultSet = statement.getMoreResults()) {
            if (isResultSet) {
              print(new myResultSet(statement.getResultSet(), TimeZone.getDefault(), false));
            } else if (statement.getUpdateCount() >= 0) {
              System.out.println(statement.getUpdateCount() + " rows");
            } else {
              break;
            }
          }
        } catch (SQLException e) {
          // Only the message is printed, and the outer loop goes on to the next line with the same
          // statement.
          System.out.println(e.getMessage());
        }
      }
    }
  }

  /** Prints the column names, then each row, every column as wide as its widest value. */
  private static void print(myResultSet rs) throws Exception {
    // The header goes in as the first buffered line, so every column is at least as wide as its
    // name.
    int nCols = rs.getColumnCount();
    List<String[]> lines = new ArrayList<>();
    String[] names = new String[nCols];
    for (int c = 1; c <= nCols; c++) names[c-1] = rs.getColumnName(c);
    lines.add(names);
    while (rs.next()) {
      String[] row = new String[nCols];
      for (int c = 1; c <= nCols; c++) row[c-1] = rs.getString(c);
      lines.add(row);
    }
    int[] widths = new int[nCols];
    for (String[] row : lines)
      for (int c = 0; c < nCols; c++) widths[c] = Math.max(widths[c], row[c].length());
    for (String[] row : lines) {
      StringBuilder out = new StringBuilder();
      for (int c = 1; c <= nCols; c++) {
        // colPrintfFlags gives "-" (left-justify) for a text column and "" (right-justify) for a
        // numeric one. For example, a width of 5 with "-" builds the format "%-5s".
        out.append(String.format("%" + rs.colPrintfFlags(c) + widths[c-1] + "s", row[c-1]));
        // Two spaces separate columns, and nothing follows the last one, although a left-justified
        // last column is still padded to its width.
        out.append(c < nCols ? "  " : "");
      }
      System.out.println(out);
    }
    // The wrapper is closed only after every row has been read into the buffer.
    rs.close();
  }
}
