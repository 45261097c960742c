/*
 * Wraps a JDBC ResultSet to turn each cell into display text and to hide chosen columns.
 * ignoreThisColumn marks raw 1-based columns. The other accessors then take visible column
 * numbers, which col2ndx maps back to raw indexes. Hide columns before reading, since numbering
 * shifts afterwards. Timestamps are read in the constructor's time zone, and isqlMode picks
 * shorter float formats.
 */
package com.talrotix;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

class myResultSet {
  private ResultSet rs;
  private boolean ignoreCol[];
  private int nCols;
  private ResultSetMetaData md;
  private Calendar cal;
  private boolean optIsqlMode;
   
  public myResultSet(ResultSet r, TimeZone tz, boolean isqlMode) throws Exception {
    this.rs = r;
    this.md = this.rs.getMetaData();
    nCols = md.getColumnCount();
    // Sized nCols+1 so raw 1-based indexes work directly; slot 0 is unused.
    ignoreCol = new boolean[nCols+1];
    optIsqlMode = isqlMode;
    cal = Calendar.getInstance();
    cal.setTimeZone(tz);
  }
  /**
   * Counts visible columns until it reaches col. For example, with raw column 2 hidden, visible 2
   * maps to raw 3. It returns 0 when col exceeds the visible count.
   */
  private int col2ndx(int col) {
    int n=0;
    for (int i=1; i<=nCols; i++){
      if (!ignoreCol[i]) n++;
      if (n==col) return i;
    }
    return 0;
  }
  public void close() throws Exception {
    this.rs.close();
  }
  public boolean next() throws Exception {
    return this.rs.next();
  }
  public boolean wasNull() throws Exception {
    return this.rs.wasNull();
  }
  public String getString(int colIndex) throws Exception {
    colIndex = this.col2ndx(colIndex);
    String ret;
    DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
    int sqlColumnType = this.md.getColumnType(colIndex);
    switch(sqlColumnType)
    {
      case Types.BINARY:
        byte[] byteAr = this.rs.getBytes(colIndex);
        // Null gives ""; bytes {0x0A, 0xFF} give "0x0AFF".
        ret = null == byteAr ? "" : "0x" + DatatypeConverter.printHexBinary(byteAr);
        break;
      case Types.DECIMAL:  // decimal(xxx,4)
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:  // floating point
        // DOUBLE and FLOAT use the longer pattern; REAL uses the shorter one.
        boolean isDouble = sqlColumnType == Types.DOUBLE || sqlColumnType == Types.FLOAT;
        Double dbl = this.rs.getDouble(colIndex);
        // NaN and infinity are checked through getDouble first, because BigDecimal cannot hold
        // them.
        if (Double.isNaN(dbl)) {
          ret = "NaN";
        } else if (Double.isInfinite(dbl)) {
          ret = dbl.toString();
        } else {
          BigDecimal d = this.rs.getBigDecimal(colIndex);
          if (null == d) ret = "";
          else if (sqlColumnType == Types.DECIMAL) {
            // DECIMAL always shows exactly four places, so 1.5 becomes "1.5000". Locale.US symbols
            // force "." as the separator.
            DecimalFormat df = new DecimalFormat("#0.0000", otherSymbols);
            ret = df.format(d);
          } else {
            if (this.optIsqlMode) {
              // isql mode allows at most 10 fraction digits for DOUBLE/FLOAT and 6 for REAL; 2.5
              // stays "2.5".
              DecimalFormat df = new DecimalFormat(isDouble?"#0.0#########":"#0.0#####", otherSymbols);
              ret = df.format(d);
            } else {
              // Otherwise the limits are 16 and 7 fraction digits.
              DecimalFormat df = new DecimalFormat(isDouble?"#0.0###############":"#0.0######",otherSymbols);
              ret = df.format(d);
            }
          }
        }
        break;
      case Types.TIMESTAMP:
        // Timestamps are rendered in the time zone given to the constructor
        Timestamp tsVal = this.rs.getTimestamp(colIndex, cal);
        ret = null == tsVal ? "" : tsVal.toString();
        break;
      default:
        ret = this.rs.getString(colIndex);
        break;
    }
    // A SQL NULL in any branch ends as "", judged by the last getter called above.
    if (this.rs.wasNull()) ret = "";
    return ret;
  }
  public void ignoreThisColumn(int n) {
    // n is a raw column index, not a visible number, and repeating a call changes nothing.
    this.ignoreCol[n] = true;
  }
  public String getColumnName(int colIndex) throws Exception {
    return this.md.getColumnName(col2ndx(colIndex));
  }
  public int getColumnType(int colIndex) throws Exception {
    return this.md.getColumnType(col2ndx(colIndex));
  }
  public int getColumnCount() {
    int n=0;
    // Counts only columns not hidden, matching the numbering used by col2ndx.
    for (int i=1; i<=nCols; i++) if (!ignoreCol[i]) n++;
    return n;
  }
  public String colPrintfFlags(int colIndex) throws Exception {
    int colType = this.md.getColumnType(col2ndx(colIndex));
    String flags;
    switch(colType) {
      case Types.CHAR:  
      case Types.VARCHAR:  
      case Types.NVARCHAR:
      case Types.NCHAR:
      case Types.BINARY:
        // Left justify strings
        flags = "-";
        break;
      default:
        // Show defaults as right justify without leading zeros
        flags = "";
        break;
        
    }
    return flags;
  }
}
