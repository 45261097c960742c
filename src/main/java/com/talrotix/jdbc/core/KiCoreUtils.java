/*
 * Turns the subname of a connection URL into Properties entries: a base server entry plus trimmed
 * Key=Value settings.
 */
package com.talrotix.jdbc.core;

import java.util.Properties;

/**
 * Helpers shared by the driver and the data source.
 */
public class KiCoreUtils
{
    /**
     * <p>
     * Parses the part of the URL after the subprotocol: the text before the first <code>;</code> is
     * the server entry, stored under <code>__KI_BASE_ENTRY</code>; the rest are
     * <code>Key=Value</code> settings separated by <code>;</code>.
     * </p>
     *
     * @return false if a setting has no <code>=</code>.
     */
    public static boolean parseSubName(String subname, Properties properties)
    {
        // String.split drops trailing empty strings, so a trailing ";" adds nothing. For example,
        // "host:1;UID=bob" gives a base of "host:1" and UID=bob.
        String[] parts = subname.split(";");
        properties.put("__KI_BASE_ENTRY", parts[0]);
        for (int i = 1; i < parts.length; i++)
        {
            int equals = parts[i].indexOf('=');
            if (equals < 0)
            {
                // Blank parts, such as those from ";;", are skipped. Any other text without '='
                // fails the whole parse, but the entries already put into properties stay there.
                if (!parts[i].trim().isEmpty())
                {
                    return false;
                }
                continue;
            }
            // The split is at the first '=', so a value may itself contain '='. A repeated key
            // overwrites its earlier value.
            properties.put(parts[i].substring(0, equals).trim(), parts[i].substring(equals + 1).trim());
        }
        return true;
    }
}
