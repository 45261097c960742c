/*
 * Implements the DSI driver. The constructor creates the driver logger, registers this package's
 * message resource under the Talrotix error code and component, and sets default driver
 * properties. createEnvironment then yields a KiEnvironment for each request. The static
 * s_ULMessages builder is shared with KiConnection so that all errors are raised from KiMessageKey
 * names.
 */
package com.talrotix.jdbc.core;

import com.talrotix.jdbc.Talrotix;
import com.talrotix.jdbc.exceptions.KiMessageKey;
import com.simba.dsi.core.impl.DSIDriver;
import com.simba.dsi.core.impl.DSILogger;
import com.simba.dsi.core.interfaces.IEnvironment;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;
import com.simba.support.exceptions.ExceptionBuilder;
import com.simba.support.exceptions.ExceptionUtilities;

/**
 * <p>
 * Provides the implementation for the <i>Talrotix</i> Driver object.
 * </p>
 */
public class KiDriver extends DSIDriver
{
    // Public Final Member Variables...
    // ================================

    /** Driver name. */
    final public static String  DRIVER_NAME   = Talrotix.UL_CATALOG;

    /** Log file base name. */
    final static String LOG_NAME = DRIVER_NAME + "JDBC.log";

    /** Resource name. */
    final public static String RESOURCE_NAME = "messages";

    /** Exception builder. */
    public static ExceptionBuilder s_ULMessages = new ExceptionBuilder(Talrotix.UL_ERROR);

    // Private Member Variables...
    // ===========================

    private ILogger m_log;

    // Public Methods...
    // =================

    /**
     * <p>
     * Instantiates driver object.
     * </p>
     * 
     * @throws ErrorException
     *             Thrown if the driver cannot create a new driver object.
     */
    public KiDriver() throws ErrorException
    {
        super();

        // Must precede setDefaultProperties, whose error path logs to m_log.
        m_log = new DSILogger(LOG_NAME);

        // Registering all messages for this driver object.
        StringBuilder messagesFileName = new StringBuilder(ExceptionUtilities.getPackageName(this
                .getClass()));
        messagesFileName.append(".");
        messagesFileName.append(RESOURCE_NAME);

        // For this class the resource name is "com.talrotix.jdbc.core.messages".
        m_msgSrc.registerMessages(messagesFileName.toString(), Talrotix.UL_ERROR,
                Talrotix.UL_COMPONENT_NAME);
        m_msgSrc.setVendorName(DRIVER_NAME);

        setDefaultProperties();
    }

    @Override
    public IEnvironment createEnvironment() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(getDriverLog());
        return new KiEnvironment(this);
    }

    @Override
    public ILogger getDriverLog()
    {
        return m_log;
    }

    /**
     * After this, getDriverLog returns null.
     */
    public void unload()
    {
      // Release the logger.
      m_log = null;
    }

    // Private Methods...
    // ==================

    /**
     * <p>
     * Sets the default value of driver properties.
     * </p>
     */
    private void setDefaultProperties() throws ErrorException
    {
        try {
            setProperty(3, new Variant(0, DRIVER_NAME));
            setProperty(1000, new Variant(5, (short) 1));
        } catch (Throwable e) {
            LogUtilities.logError("Driver Error: " + e.getLocalizedMessage(), m_log);
            throw s_ULMessages.createGeneralException(
                    KiMessageKey.DRIVER_DEFAULT_PROP_ERR.name());
        }
    }
}
