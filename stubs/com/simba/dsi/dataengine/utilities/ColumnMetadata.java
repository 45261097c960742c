// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.dataengine.interfaces.IColumn;

public class ColumnMetadata implements IColumn
{
    private final TypeMetadata m_typeMetadata;
    private String m_name;
    private String m_label;
    private long m_columnLength;
    private Nullable m_nullable;
    private boolean m_autoUnique;
    private boolean m_caseSensitive;
    private Searchable m_searchable;
    private Updatable m_updatable;

    public ColumnMetadata(TypeMetadata typeMetadata)
    {
        m_typeMetadata = typeMetadata;
    }

    @Override
    public TypeMetadata getTypeMetadata()             { return m_typeMetadata; }
    public void setName(String name)                  { m_name = name; }
    @Override
    public String getLabel()                          { return m_label; }
    public void setLabel(String label)                { m_label = label; }
    public void setColumnLength(long length)          { m_columnLength = length; }
    public void setNullable(Nullable nullable)        { m_nullable = nullable; }
    public void setAutoUnique(boolean autoUnique)     { m_autoUnique = autoUnique; }
    public void setCaseSensitive(boolean sensitive)   { m_caseSensitive = sensitive; }
    public void setSearchable(Searchable searchable)  { m_searchable = searchable; }
    public void setUpdatable(Updatable updatable)     { m_updatable = updatable; }
}
