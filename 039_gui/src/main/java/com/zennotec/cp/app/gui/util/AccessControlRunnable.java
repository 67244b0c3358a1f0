package com.zennotec.cp.app.gui.util;

/**
 * Class for handling the access control
 *
 */
public abstract class AccessControlRunnable extends QTRunnable{


    /**
     * Alternate run method that is called if this
     * #AccessControlRunnable has no access to execute
     */
    public abstract void noAccess();

}
