// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.core.impl;

import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps, per component id, the resource bundle that holds its message texts. */
public class DSIMessageSource
{
    private static final Map<Integer, String> s_bundles = new ConcurrentHashMap<>();
    private String m_vendorName;

    public void registerMessages(String bundleName, int componentId, String componentName)
    {
        s_bundles.put(componentId, bundleName);
    }

    public void setVendorName(String vendorName)
    {
        m_vendorName = vendorName;
    }

    /** The text for key, formatted with params; the key itself when no text is registered. */
    public static String getMessage(int componentId, String key, Object... params)
    {
        String name = s_bundles.get(componentId);
        ResourceBundle bundle = null == name ? null : ResourceBundle.getBundle(name);
        String text = null != bundle && bundle.containsKey(key) ? bundle.getString(key) : key;
        return MessageFormat.format(text, params);
    }
}
