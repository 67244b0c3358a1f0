package com.zennotec.cp.app.faultalarm.web;

/**
 *
 *  This interface should be implemented by users that are
 *  interested to get notification when the status of alarms
 *  on web servers have changed.
 */
public interface WebChangeListener
{
    /**
     *  Indicate to the users of an interface that we have a change
     *  in the status of the system that we are monitoring.
     */
    public void changeOccured(   );
}
