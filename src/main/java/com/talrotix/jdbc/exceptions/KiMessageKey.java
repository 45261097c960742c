/*
 * Message keys that callers pass by name() to the message source, as the catalog metadata source
 * does with METADATA_COLUMN_NOT_FOUND.
 */
package com.talrotix.jdbc.exceptions;

/**
 * Keys of the driver's messages, whose texts are in the resource com.talrotix.jdbc.core.messages.
 */
public enum KiMessageKey
{
    CONN_DEFAULT_PROP_ERR,
    DRIVER_DEFAULT_PROP_ERR,
    GENERAL_ERR,
    METADATA_COLUMN_NOT_FOUND,
    UNKNOWN_TYPE_ERR,
    GPUDB_ERR
}
