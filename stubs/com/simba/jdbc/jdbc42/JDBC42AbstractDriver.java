// Stand-in for the JDBC SDK (no registry serves it), written from the callers in src/.
package com.simba.jdbc.jdbc42;

import com.simba.jdbc.common.AbstractDriver;

public abstract class JDBC42AbstractDriver extends AbstractDriver
{
}
