// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.interfaces.IColumn;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;

/** A forward-only result set; the row counter starts before the first row, at -1. */
public abstract class DSISimpleResultSet
{
    private long m_currentRow = -1;

    public abstract boolean getData(int column, long offset, long maxSize, DataWrapper data) throws ErrorException;

    public abstract long getRowCount() throws ErrorException;

    public abstract ArrayList<? extends IColumn> getSelectColumns() throws ErrorException;

    public abstract boolean hasMoreRows() throws ErrorException;

    public abstract boolean hasRowCount();

    protected abstract void doCloseCursor() throws ErrorException;

    protected abstract boolean doMoveToNextRow() throws ErrorException;

    public boolean moveToNextRow() throws ErrorException
    {
        ++m_currentRow;
        return doMoveToNextRow();
    }

    public long getCurrentRow()
    {
        return m_currentRow;
    }

    public void closeCursor() throws ErrorException
    {
        doCloseCursor();
    }
}
