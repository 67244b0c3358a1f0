/*
 * Declares an alarm source that registers and unregisters WebChangeListener callbacks and returns
 * its current messages.
 */
package com.zennotec.cp.app.faultalarm.web;

import java.util.Vector;

public interface WebLogic
{
    public void addChangeListener( WebChangeListener l );
    public void removeChangeListener( WebChangeListener l );
    
    public Vector getMessages(   );
}
