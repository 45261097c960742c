// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class ExecutingException extends ErrorException
{
    public ExecutingException(String message)
    {
        super(message);
    }
}
