// Stand-in for the database server's Java API and its server (its maker's API is not used): H2 in memory does the SQL work, Avro the record encoding.
package com.gpudb;

import java.util.HashMap;
import java.util.Map;

public class GPUdbBase
{
    /** Connection options: credentials are kept, not checked. */
    public static class Options
    {
        private String m_username = "";
        private String m_password = "";
        private int m_timeout;
        private final Map<String, String> m_httpHeaders = new HashMap<>();

        public Options setUsername(String username)        { m_username = username; return this; }
        public Options setPassword(String password)        { m_password = password; return this; }
        /** Milliseconds; 0 is no limit. */
        public Options setTimeout(int timeout)             { m_timeout = timeout; return this; }
        public int getTimeout()                            { return m_timeout; }
        /**
         * Headers are stored but never sent, since no HTTP request is made; the real client adds
         * them to each request.
         */
        public Options addHttpHeader(String name, String value)
        {
            m_httpHeaders.put(name, value);
            return this;
        }
    }

    protected final String m_url;
    protected final Options m_options;

    protected GPUdbBase(String url, Options options)
    {
        m_url = url;
        m_options = options;
    }
}
