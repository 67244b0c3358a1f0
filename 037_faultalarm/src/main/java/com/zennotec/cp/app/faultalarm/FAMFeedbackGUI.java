package com.zennotec.cp.app.faultalarm;

import java.util.Vector;

public interface FAMFeedbackGUI
{
    /**
     * Receives the full message list to redraw.
     */
    public void refreshMessages(final Vector messages);
    
    /**
     * Displays modal dialog with message details
     */
    public void showDialog(final FAMMessage msg, String acktext, int datatype);

    /**
     * Returns the notification category id used for the banners
     * @return
     */
    Integer getNotificationCategoryId();
}
