/*
 * Serves one statement's SQL and metadata requests. prepare wraps each query text in a new
 * KiQueryExecutor tied to the statement's parent connection, which does the scanning and
 * execution; batch preparation is refused. makeNewMetadataSource maps each metadata request id to
 * a source. Schema, column and table sources get the connection, while type-info, catalog and
 * table-type sources do not, and any other id gets an empty source.
 */
package com.talrotix.jdbc.dataengine;

import com.talrotix.jdbc.core.KiDriver;
import com.talrotix.jdbc.core.KiStatement;
import com.talrotix.jdbc.dataengine.metadata.KiCatalogOnlyMetadataSource;
import com.talrotix.jdbc.dataengine.metadata.KiColumnsMetadataSource;
import com.talrotix.jdbc.dataengine.metadata.KiSchemaMetadataSource;
import com.talrotix.jdbc.dataengine.metadata.KiTablesMetadataSource;
import com.talrotix.jdbc.dataengine.metadata.KiTypeInfoMetadataSource;
import com.simba.dsi.dataengine.impl.DSIDataEngine;
import com.simba.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.simba.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.dsi.exceptions.ParsingException;
import com.simba.dsi.utilities.DSIMessageKey;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.util.List;
import java.util.Map;

public class KiDataEngine extends DSIDataEngine
{
  public KiDataEngine(
      KiStatement statement) 
  {
    super(statement);
    LogUtilities.logFunctionEntrance(getLog(), statement);
  }

  @Override
  public IQueryExecutor prepare(
      String query)
          throws ParsingException, 
          ErrorException 
  {
    LogUtilities.logFunctionEntrance(getLog(), query);
    // A new executor is built on every call, so prepared queries share nothing here; the executor
    // keeps the parent connection to run the query against it later.
    return new KiQueryExecutor(getLog(), query, getParentStatement().getParentConnection());
  }

  @Override
  public IQueryExecutor prepareBatch(
      List<String> queries)
          throws ParsingException,
          ErrorException 
  {
    // Every call throws, whatever the list holds, so several queries can't be prepared at once
    // through this engine.
    throw KiDriver.s_ULMessages.createGeneralException(DSIMessageKey.NOT_IMPLEMENTED.name());
  }

  @Override
  protected IMetadataSource makeNewMetadataSource(
      MetadataSourceID metadataSourceId, 
      Map<MetadataSourceColumnTag, 
      String> restrictions,
      String escapeChar, 
      String identifierQuoteChar,
      boolean filterAsIdentifier) 
          throws ErrorException {
    // Restrictions, escape and quote characters are only logged here; none of the sources built
    // below receives them.
    LogUtilities.logFunctionEntrance(getLog(), metadataSourceId, restrictions, escapeChar, identifierQuoteChar, filterAsIdentifier);
    switch (metadataSourceId)
    {
    case TYPE_INFO:
      LogUtilities.logInfo("Request for Type Info", getLog());
      return new KiTypeInfoMetadataSource(getLog());
    case CATALOG_SCHEMA_ONLY:
      LogUtilities.logInfo("Request for Catalog Schema", getLog());
      return new KiSchemaMetadataSource(getLog(), getParentStatement().getParentConnection());
    // SCHEMA_ONLY and CATALOG_SCHEMA_ONLY are served by the same schema source class with the same
    // arguments.
    case SCHEMA_ONLY:
      LogUtilities.logInfo("Request for Schema", getLog());
      return new KiSchemaMetadataSource(getLog(), getParentStatement().getParentConnection());
    case CATALOG_ONLY:
      LogUtilities.logInfo("Request for Catalog", getLog());
      return new KiCatalogOnlyMetadataSource(getLog());
    case COLUMNS:
      LogUtilities.logInfo("Request for Columns", getLog());
      return new KiColumnsMetadataSource(getLog(), getParentStatement().getParentConnection());
    case TABLES:
      LogUtilities.logInfo("Request for Tables", getLog());
      return new KiTablesMetadataSource(getLog(), getParentStatement().getParentConnection());
    case TABLETYPE_ONLY:
      LogUtilities.logInfo("Request for Table Type", getLog());
      return new DSITableTypeOnlyMetadataSource(getLog());
    }
    // Any id without a case above falls through to here and gets a DSIEmptyMetadataSource instead
    // of an exception.
    LogUtilities.logInfo("Unhandled Metadata Request", getLog());
    return new DSIEmptyMetadataSource(getLog());
  }
}
