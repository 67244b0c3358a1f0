/*
 * Callback receiving subchannel data arrays plus a filename and title.
 */
package com.zennotec.cp.app.datalogger.data;

public interface ChannelListener
{
    public void channelValuesChanged(SubChannelData[] data, String filename, String title );
}
