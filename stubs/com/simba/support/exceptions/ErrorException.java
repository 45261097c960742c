// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support.exceptions;

public class ErrorException extends Exception
{
    public ErrorException(String message)
    {
        super(message);
    }

    public ErrorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
