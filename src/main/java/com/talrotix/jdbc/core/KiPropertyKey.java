/*
 * Names the setting keys the driver recognises. KiConnection.updateConnectionSettings verifies all
 * of them, and connect reads URL, UID, PWD, Timeout and the SSL keys from the request map.
 */
package com.talrotix.jdbc.core;

import com.simba.dsi.utilities.DSIPropertyKey;

/**
 * <p>
 * Enumeration for all Talrotix properties key.
 * </p>
 */
public class KiPropertyKey extends DSIPropertyKey
{
    // Connection Properties
    public static final String URL             = "URL";
    public static final String USERNAME        = "UID";
    public static final String PASSWORD        = "PWD";
    /**
     * Read as minutes; connect multiplies it by 60000.
     */
    public static final String TIMEOUT         = "Timeout";

    /**
     * Takes precedence; TrustedStorePath is used only when this key is absent.
     */
    public static final String CERT_PATH                 = "SslCACertPath";
    public static final String TRUSTED_STORE_PATH        = "TrustedStorePath";
    /**
     * Any positive integer installs a JVM-wide host name verifier that accepts every host.
     */
    public static final String SSL_ALLOW_HOST_MISMATCH   = "SslAllowHostMismatch";

    /**
     * In the code here, this key and the ones below are only verified by updateConnectionSettings,
     * never read.
     */
    public static final String ROWS_PER_FETCH            = "RowsPerFetch";
    public static final String TTL                       = "TTL";
    public static final String PAGING_TABLE_TTL          = "PagingTableTtl";
    public static final String COST_BASED_OPTIMIZATION   = "CostBasedOptimization";
    public static final String DISTRIBUTED_JOINS         = "DistributedJoins";
    public static final String LATE_MATERIALIZATION      = "LateMaterialization";
    public static final String PARALLEL_EXECUTION        = "ParallelExecution";
    public static final String PLAN_CACHE                = "PlanCache";
    public static final String RESULTS_CACHING           = "ResultsCaching";
    public static final String RULE_BASED_OPTIMIZATIONS  = "RuleBasedOptimization";
    public static final String SSQ_OPTIMIZATIONS         = "SsqOptimization";
    public static final String UPDATE_ON_EXISTING_PK     = "UpdateOnExistingPk";
    public static final String VALIDATE_CHANGE           = "ValidateChange";

}
