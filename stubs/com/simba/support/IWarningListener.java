// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.support;

public interface IWarningListener
{
    void postWarning(Warning warning);
}
