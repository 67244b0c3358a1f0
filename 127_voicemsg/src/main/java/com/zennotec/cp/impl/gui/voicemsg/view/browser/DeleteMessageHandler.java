package com.zennotec.cp.impl.gui.voicemsg.view.browser;

/**
 * A handler to be used in the {@link DurationPanel} to delete its message.
 */
public interface DeleteMessageHandler
{
    /**
     * Receives the message index held by the panel whose delete button was released.
     */
    void deleteMessage(int messageIndex);
}
