/*
 * Runs SQL text that may hold several semicolon-separated statements through the connection's
 * gpudb() client. The constructor scans the text once: ddlRegex picks the result reported before
 * execution, and nextQuery counts parameter markers across all statements, passing over quoted
 * text and comments. execute builds request options from connection settings and walks the text
 * again with nextQuery. For each statement it takes that statement's share of the bound inputs,
 * builds an Avro schema from the first parameter set's types and encodes one record per parameter
 * set. It then calls executeSql and appends a row count, a KiResultTable or an error to a fresh
 * result list.
 */
package com.talrotix.jdbc.dataengine;

import com.gpudb.Avro;
import com.gpudb.GPUdbException;
import com.gpudb.GenericRecord;
import com.gpudb.Type;
import com.gpudb.protocol.ExecuteSqlResponse;
import com.talrotix.jdbc.core.KiConnection;
import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.KiPropertyKey;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.core.interfaces.IConnection;
import com.simba.dsi.dataengine.impl.DSIErrorResult;
import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.impl.DSISimpleRowCountResult;
import com.simba.dsi.dataengine.interfaces.IColumn;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContextStatus;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ExecutionResults;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;
import com.simba.dsi.dataengine.utilities.ParameterType;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.dsi.exceptions.BadDefaultParamException;
import com.simba.dsi.exceptions.ExecutingException;
import com.simba.dsi.exceptions.OperationCanceledException;
import com.simba.dsi.exceptions.ParsingException;
import com.simba.support.ILogger;
import com.simba.support.IWarningListener;
import com.simba.support.LogUtilities;
import com.simba.support.Warning;
import com.simba.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class KiQueryExecutor implements IQueryExecutor
{
  private ILogger m_logger;
  /**
   * Mutable counter that nextQuery bumps for each marker it passes, so that method can return an
   * end index and still report how many markers the statement held.
   */
  private class ReferenceCount
  {
    int i = 0;
    public int count() { return i; }
    public void increment() { i++; }
  }
  /**
   * Total markers over every statement in the text, set once by the constructor; execute does not
   * change it.
   */
  private int m_parameterCount = 0;
  /**
   * Holds the result the constructor chose until execute replaces it with a new list.
   */
  private ExecutionResults m_results = new ExecutionResults();
  private ArrayList<ParameterMetadata> m_parameters = new ArrayList<ParameterMetadata>();
  private String m_query;
  private KiConnection m_connection;
  private static final String ddlRegex = "\\A(?:/\\*.*?\\*/|--[^\\n\\f\\v\\r]*|\\s+)*\\b(ALTER|CREATE|DELETE|DROP|GRANT|INSERT|REFRESH|REVOKE|TRUNCATE|UPDATE)\\b";

  /**
   * Every method reports nothing: null columns, no rows, no row count, and moving or closing the
   * cursor does nothing.
   */
  private class DummyResultSet extends DSISimpleResultSet 
  {
   
    @Override
    public boolean getData(int column, long offset, long maxSize, DataWrapper data)
        throws ErrorException 
    {
      return false;
    }

    @Override
    public long getRowCount() throws ErrorException 
    {
      return 0;
    }

    @Override
    public ArrayList<? extends IColumn> getSelectColumns()
        throws ErrorException 
    {
      return null;
    }

    @Override
    public boolean hasMoreRows() throws ErrorException 
    {
      return false;
    }

    @Override
    public boolean hasRowCount() 
    {
      return false;
    }

    @Override
    protected void doCloseCursor() throws ErrorException 
    {
    }

    @Override
    protected boolean doMoveToNextRow() throws ErrorException 
    {
      return false;
    }  
  }

  public KiQueryExecutor(ILogger logger, 
      String query, 
      IConnection parentConnection)
          throws ErrorException
  {
    LogUtilities.logFunctionEntrance(logger, logger);
    m_logger = logger;
    // The parent connection must be a KiConnection; any other IConnection fails here with
    // ClassCastException.
    m_connection = (KiConnection)parentConnection;
    this.m_query = query;

    LogUtilities.logInfo("Query: " + this.m_query, m_logger);

    // Only the start of the text is tested, so "SELECT 1; INSERT ..." gets the dummy result set; a
    // matched text reports a row count of 0 until execute runs.
    if (Pattern.compile(ddlRegex).matcher(this.m_query).find()) 
    {
      this.m_results.addRowCountResult(new DSISimpleRowCountResult(0));
    }
    else
    {
      ///  We don't really know what the result set is going to be, so we add a generic, no data column result set
      this.m_results.addResultSet(new DummyResultSet());
    }

    /// Look at the query to see if there are parameters
    int start = 0;
    // One counter spans the whole loop, so it sums the markers of every statement.
    ReferenceCount parametersInThisQuery = new ReferenceCount();
    while(start < this.m_query.length())
    {
      try
      {
        // nextQuery returns an index just past the statement's semicolon, or the text length, so
        // start always grows and the loop ends.
        start = nextQuery(this.m_query, start, parametersInThisQuery);
      }
      catch(Exception e)
      {
        LogUtilities.logError(e, m_logger);
        // A scan error such as an unmatched quote keeps the markers counted so far instead of
        // failing construction; without the break, nextQuery would be called with the same start
        // forever.
        break;
      }
    }
    this.m_parameterCount = parametersInThisQuery.count();
    LogUtilities.logInfo("Found " + m_parameterCount + " parameters", m_logger);
  }

  @Override
  public void cancelExecute() throws ErrorException 
  {
    LogUtilities.logFunctionEntrance(m_logger);
  }

  @Override
  public void clearCancel() 
  {
    LogUtilities.logFunctionEntrance(m_logger);
  }

  @Override
  public void clearPushedParamData() throws ErrorException 
  {
    LogUtilities.logFunctionEntrance(m_logger);
  }

  @Override
  public void close() 
  {
    LogUtilities.logFunctionEntrance(m_logger);
  }

  @Override
  public void execute(
      ExecutionContexts contexts, 
      IWarningListener warningListener)
          throws BadDefaultParamException,
          ParsingException, 
          ExecutingException, 
          ErrorException,
          OperationCanceledException 
  {
    LogUtilities.logFunctionEntrance(m_logger, contexts, warningListener);
    m_results = new ExecutionResults();
    try
    {
      // Set some GPUdb query options from the connection settings
      String pagingTtl = m_connection.getSettingString(KiPropertyKey.PAGING_TABLE_TTL);  //  paging_table_ttl
      // Each statement asks for at most this many rows from offset 0; 10000 is the default handed
      // to getSettingInt.
      int rowsToFetch = m_connection.getSettingInt(KiPropertyKey.ROWS_PER_FETCH, 10000);
      String ttl = m_connection.getSettingString(KiPropertyKey.TTL);

      Map<String, String> options = new HashMap<String, String>();
      // A new name on each execute, "__SQL_Paging_" plus the 32 hex digits of a UUID with hyphens
      // removed, so separate runs do not reuse one paging table.
      options.put("paging_table", "__SQL_Paging_" + UUID.randomUUID().toString().replace("-", ""));
      if(!ttl.isEmpty()) options.put("ttl", ttl);
      if(!pagingTtl.isEmpty()) options.put("paging_table_ttl", pagingTtl);
      setBoolOptionFromString(options, "cost_based_optimization", m_connection.getSettingString(KiPropertyKey.COST_BASED_OPTIMIZATION));
      setBoolOptionFromString(options, "distributed_joins", m_connection.getSettingString(KiPropertyKey.DISTRIBUTED_JOINS));
      setBoolOptionFromString(options, "late_materialization", m_connection.getSettingString(KiPropertyKey.LATE_MATERIALIZATION));
      setBoolOptionFromString(options, "parallel_execution", m_connection.getSettingString(KiPropertyKey.PARALLEL_EXECUTION));
      setBoolOptionFromString(options, "plan_cache", m_connection.getSettingString(KiPropertyKey.PLAN_CACHE));
      setBoolOptionFromString(options, "results_caching", m_connection.getSettingString(KiPropertyKey.RESULTS_CACHING));
      setBoolOptionFromString(options, "rule_based_optimization", m_connection.getSettingString(KiPropertyKey.RULE_BASED_OPTIMIZATIONS));
      setBoolOptionFromString(options, "ssq_optimization", m_connection.getSettingString(KiPropertyKey.SSQ_OPTIMIZATIONS));
      setBoolOptionFromString(options, "update_on_existing_pk", m_connection.getSettingString(KiPropertyKey.UPDATE_ON_EXISTING_PK));
      setBoolOptionFromString(options, "validate_change_column", m_connection.getSettingString(KiPropertyKey.VALIDATE_CHANGE));
      

      int start = 0;  // Start scanning at the beginning of the query text
      int firstInput = 0;  // Index of the first input that belongs to the next sub-query
      // Loop over the query text
      while(start < m_query.length())
      {
        // Count the number of parameters in this sub-query
        ReferenceCount parametersInThisQuery = new ReferenceCount();
        // Identify the next sub-query
        int end = nextQuery(this.m_query, start, parametersInThisQuery);
        // Get the text of the sub-query
        String query = this.m_query.substring(start, end);
        // The statement runs up to and including its semicolon, so "SELECT 1; SELECT 2" is sent as
        // "SELECT 1;" and then " SELECT 2".
        start = end;
        try
        {
          ExecuteSqlResponse response;
          if(parametersInThisQuery.count() > 0)  // If there are parameters to push down
          {
            // Create the schema for the parameters
            Type recordType = new Type(getParameterTypes(contexts, firstInput, parametersInThisQuery));

            // Get the data from the parameters
            List<ByteBuffer> data = getParameterData(contexts, firstInput, recordType);

            // Execute the sub-query with its parameter data
            LogUtilities.logInfo("#### executeSql('" + m_query + "', 0, " + rowsToFetch + ", '" + recordType.getSchema() + "', <data>, " + KiConnection.MapToString(options) + ")", m_logger);
            // Offset 0 and limit rowsToFetch; the schema's JSON text and one encoded record per
            // parameter set travel with the statement, and every statement in the text reuses the
            // same options, paging table name included.
            response = m_connection.gpudb()
                .executeSql(query, 0, rowsToFetch, recordType.getSchema().toString(), data, options);
          }
          else  // No parameters to push down
          {
            LogUtilities.logInfo("#### executeSql('" + m_query + "', 0, " + rowsToFetch + ", '', [], " + KiConnection.MapToString(options) + ")", m_logger);
            // Execute the sub-query without parameter data
            response = m_connection.gpudb()
                .executeSql(query, 0, rowsToFetch, "", new ArrayList<ByteBuffer>(), options);
          }
          LogUtilities.logInfo("     executeSql returned " + response.getData().size() + " rows (" + response.getTotalNumberOfRecords() + " totalNumberOfRecords, " + response.getCountAffected() + " countAffected)", m_logger);
          // Info entries whose key, trimmed and lowercased, starts with "warn" (e.g. " Warning_1")
          // are logged and posted with SQLSTATE 01W00; other entries are ignored.
          for(Map.Entry<String, String> warning : response.getInfo().entrySet())
          {
            if(warning.getKey().trim().toLowerCase().startsWith("warn"))
            {
              LogUtilities.logWarning(warning.getValue(), m_logger);
              warningListener.postWarning(new Warning("01W00", warning.getValue()));
            }
          }

          // A negative total record count is handled as a statement without a result set, so the
          // affected count becomes a row-count result; otherwise a KiResultTable is built from the
          // response, the statement text and the connection.
          if(response.getTotalNumberOfRecords() < 0)
          {
            this.m_results.addRowCountResult(new DSISimpleRowCountResult(response.getCountAffected()));
          }
          else
          {
            m_results.addResultSet(new KiResultTable(m_logger, response, query, m_connection));
          }
        }
        catch(GPUdbException e)
        {
          // A server error ends only this statement: it is recorded and the loop moves on to the
          // next one.
          LogUtilities.logError("[GPUdb]executeSql: " + e.getLocalizedMessage(), m_logger);
          this.m_results.addErrorResult(new DSIErrorResult("[GPUdb]executeSql: " + e.getLocalizedMessage(), 0, "00E00"), true);
        }
        // Runs after failures too, so each later statement still starts at its own inputs: for
        // "INSERT INTO t VALUES (?, ?); SELECT * FROM t WHERE a = ?" the insert takes inputs 0 and
        // 1 and the select starts at 2.
        firstInput += parametersInThisQuery.count();
      }
    }
    catch(Exception e)
    {
      // Any other exception, such as a scan error from nextQuery or an encoding failure from
      // getParameterData, ends the whole loop, so no later statement runs; results already added
      // stay.
      LogUtilities.logError("QUERY ERROR: " + e.getLocalizedMessage(), m_logger);
      this.m_results.addErrorResult(new DSIErrorResult(e.getLocalizedMessage(), 0, "00E00"), false);
    }
  }

  @Override
  public void finalizePushedParamData() throws ErrorException 
  {
    LogUtilities.logFunctionEntrance(m_logger);
  }

  @Override
  public ArrayList<ParameterMetadata> getMetadataForParameters()
      throws ErrorException 
  {
    LogUtilities.logFunctionEntrance(m_logger);
    // Each marker is described as a 1-based INPUT of type VARCHAR, since the text is never parsed
    // beyond counting markers.
    if (m_parameters.isEmpty())
    {
      for(int i=0; i<m_parameterCount; i++)
      {
        ParameterMetadata paramMeta = new ParameterMetadata(i+1, 
            ParameterType.INPUT,
            Types.VARCHAR);
        this.m_parameters.add(paramMeta);
      }
    }
    return this.m_parameters;
  }

  @Override
  public int getNumParams() throws ErrorException 
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_parameterCount;   //  parameter count as computed by the constructor
  }

  @Override
  public ExecutionResults getResults() throws ErrorException 
  {
    LogUtilities.logFunctionEntrance(m_logger);
    return m_results;
  }

  @Override
  public void pushParamData(
      int parameterSet,
      ParameterInputValue value)
          throws BadDefaultParamException, 
          ErrorException 
  {
    // Pushed values are only logged; execute reads parameter values from the execution contexts.
    LogUtilities.logFunctionEntrance(m_logger, parameterSet, value);
  }

  @Override
  public void pushMappedParamTypes(Map<Integer, TypeMetadata> setParameterMetadata)
      throws ErrorException {
    // IGNORE  
  }


  /**
   * Find the index of this query substring, or return the length
   * of the query string+1 if this substring is not in the query.
   * Always returns indexOf+find.length() so that if it is found the pointer is updated.
   */
  private int indexOf(String s, String find, int start)
  {
    int f = s.indexOf(find, start);
    // A miss yields length+1, larger than any hit (at most the length), so nextQuery's comparisons
    // treat a missing token as lying after every found one; ";" in "a;b" from 0 gives 2.
    return (f<0)?(s.length()+1):f+find.length();
  }

  /// Finds the end of the next statement, skipping quotes and comments and counting parameter markers
  private int nextQuery(String query, int start, ReferenceCount parameterCount) throws Exception
  {
    // Both callers loop only while start is below the length, so -1 is never returned to them.
    if((start<0) || (start>=query.length()))
    {
      return -1;
    }

    int i=start;
    int sc, qm, sq, dq, lc, cc;
    int len = query.length();

    // Each pass finds the nearest semicolon, marker, quote and comment start from i, acts on
    // whichever comes first and moves i past it.
    while(i<len)
    {
      sc = indexOf(query, ";", i);
      qm = indexOf(query, "?", i);
      // No marker remains and no semicolon follows, or only one as the last character, so the
      // statement runs to the end of the text.
      if((sc>=len) && (qm>len))
      {
        return len;  //  No more statements in the query
      }

      sq = indexOf(query, "'", i);
      dq = indexOf(query, "\"", i);
      lc = indexOf(query, "--", i);
      cc = indexOf(query, "/*", i);

      // A marker counts only when it precedes every quote, comment and semicolon; one inside 'a?b'
      // is passed over when the string is skipped.
      if((qm<sc) && (qm<sq) && (qm<dq) && (qm<lc) && (qm<cc))
      {
        parameterCount.increment();
        i = qm; //  Skip past the parameter marker
        continue;
      }

      // sq already points past the opening quote, so the search finds the closing one and i lands
      // after it; 'it''s' reads as two adjacent strings, which skips the same text.
      if( (sq<sc) && (sq<dq) && (sq<lc) && (sq<cc))
      {
        i = indexOf(query, "'", sq);
        if(i>len)
        {
          throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), "Unmatched single quote at position " + sq);
        }
        continue;
      }

      // No test against sq is needed: the single-quote branch failed, so a double quote before the
      // others is also before sq.
      if( (dq<sc) && (dq<lc) && (dq<cc))
      {
        i = indexOf(query, "\"", dq);
        if(i>len)
        {
          throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), "Unmatched double quote at position " + dq);
        }
        continue;
      }

      if((lc<sc) && (lc<cc))
      {
        // A line comment ends after the first line feed or carriage return; with neither, i passes
        // the length and the rest of the text is comment.
        i = Math.min(indexOf(query, "\n", lc), indexOf(query, "\r", lc));
        continue;
      }

      // Reached only when the semicolon precedes any block comment, or neither exists; min caps
      // the not-found value at the length.
      if(cc>=sc)
      {
        return Math.min(sc,len);  //  Next semicolon
      }

      i = indexOf(query, "*/", cc);
      if(i>len)
      {
        throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), "Unended comment at position " + cc);
      }
    }
    return Math.min(i,len);
  }

  /**
   * Builds one nullable column per marker, named col0, col1 and so on, from the statement's first
   * input, mapping each JDBC type to a Java class plus, for some, a column property. Only the
   * first context shapes the schema; errors are logged and the columns built so far are returned,
   * and with no contexts the list is empty.
   */
  private List<Type.Column> getParameterTypes(ExecutionContexts contexts, int firstInput, ReferenceCount parametersInThisQuery)
  {
    List<Type.Column> recordColumns = new ArrayList<Type.Column>();

    Iterator<ExecutionContext> contextsIter = contexts.contextIterator();
    if (contextsIter.hasNext())
    {
      ExecutionContext context = contextsIter.next();
      try
      {
        List<ParameterInputValue> inputs = context.getInputs();
        // Only as many inputs as this statement has markers are described, from the first one that
        // is this statement's, and only the first context's types shape the schema.
        for (int i = 0; firstInput + i < inputs.size() && i < parametersInThisQuery.count(); ++i)
        {
          ParameterInputValue input = inputs.get(firstInput + i);
          String colName = "col" + i;
          switch (input.getMetadata().getTypeMetadata().getType())
          {
          case Types.BIT:
          case Types.TINYINT:
          case Types.BOOLEAN:
            recordColumns.add(new Type.Column(colName, Integer.class, "int8", "nullable"));
            break;

          case Types.SMALLINT:
            recordColumns.add(new Type.Column(colName, Integer.class, "int16", "nullable"));
            break;

          case Types.INTEGER:
            recordColumns.add(new Type.Column(colName, Integer.class, "nullable"));
            break;

          case Types.BIGINT:
            recordColumns.add(new Type.Column(colName, Long.class, "nullable"));
            break;

          case Types.REAL:
            recordColumns.add(new Type.Column(colName, Float.class, "nullable"));
            break;

          case Types.NUMERIC:
          case Types.FLOAT:
          case Types.DOUBLE:
            recordColumns.add(new Type.Column(colName, Double.class, "nullable"));
            break;

          case Types.CHAR:
          case Types.VARCHAR:
          case Types.NVARCHAR:
            recordColumns.add(new Type.Column(colName, String.class, "nullable"));
            break;

          case Types.DATE:
            recordColumns.add(new Type.Column(colName, String.class, "date", "nullable"));
            break;

          case Types.TIME:
            recordColumns.add(new Type.Column(colName, String.class, "time", "nullable"));
            break;

          case Types.TIMESTAMP:
            recordColumns.add(new Type.Column(colName, String.class, "datetime", "nullable"));
            break;

          case Types.BINARY:
          case Types.VARBINARY:
          case Types.LONGVARBINARY:
            recordColumns.add(new Type.Column(colName, ByteBuffer.class, "nullable"));
            break;

          case Types.DECIMAL:
            // Scale picks the form: 0 or less sends a Long, 1 to 4 sends text with the decimal
            // property (DECIMAL(10,2) becomes a decimal string), and 5 or more sends a Double.
            if (input.getMetadata().getTypeMetadata().getScale() < 1)
            {
              recordColumns.add(new Type.Column(colName, Long.class, "nullable"));
            }
            else if (input.getMetadata().getTypeMetadata().getScale() <= 4)
            {
              recordColumns.add(new Type.Column(colName, String.class, "decimal", "nullable"));
            }
            else
            {
              recordColumns.add(new Type.Column(colName, Double.class, "nullable"));
            }
          break;

          default:
            // Any other type, such as a long string, is sent as text, so every marker keeps its
            // column.
            recordColumns.add(new Type.Column(colName, String.class, "nullable"));
            break;
          }
        }
      }
      catch(Exception e)
      {
        LogUtilities.logError(e, m_logger);
      }
    }

    return recordColumns;
  }

  /**
   * Encodes one Avro record per execution context, each holding this statement's inputs from
   * firstInput on, at most one per schema column; a context with fewer inputs leaves its remaining
   * columns unset, and each context is marked SUCCESS once its record is encoded.
   */
  private List<ByteBuffer> getParameterData(ExecutionContexts contexts, int firstInput, Type recordType)
      throws ErrorException
  {
    List<ByteBuffer> data = new ArrayList<ByteBuffer>();

    Iterator<ExecutionContext> contextsIter = contexts.contextIterator();

    while (contextsIter.hasNext())
    {
      try
      {
        ExecutionContext context = contextsIter.next();

        GenericRecord record = new GenericRecord(recordType);
        ArrayList<ParameterInputValue> inputs = context.getInputs();
        for(int i = 0; firstInput + i < inputs.size() && i < recordType.getColumnCount(); ++i)
        {

          ParameterInputValue input = inputs.get(firstInput + i);
          // Column i receives input firstInput+i, the same order getParameterTypes used for
          // col<i>; inputs flagged null are written as null.
          record.put(i, input.isNull() ? null : input.getData().getObject());
        }

        data.add(Avro.encode(record));
        context.setStatus(ExecutionContextStatus.SUCCESS);
      }
      catch(Exception e)
      {
        // A context that fails is logged and fails the statement, which is then not run.
        LogUtilities.logError(e, m_logger);
        // The wrapped error reaches execute's outer catch, so no later statement in the text runs,
        // and contexts after this one are not marked.
        throw KiDriver.s_ULMessages.createGeneralException(KiMessageKey.GENERAL_ERR.name(), e.getLocalizedMessage());
      }
    }
  
    return data;
  }

  private void setBoolOptionFromString(
      Map<String, String> options, String option, String val)
  {
    // val must not be null, or isEmpty throws.
    if(!val.isEmpty())
    {
      // Only "1" or "true" give "true", "true" in any case; any other non-empty value, such as
      // "yes", gives "false". An empty value sends nothing.
      options.put(option, "1".equals(val) || "true".equalsIgnoreCase(val) ? "true" : "false");
    }
  }

}
