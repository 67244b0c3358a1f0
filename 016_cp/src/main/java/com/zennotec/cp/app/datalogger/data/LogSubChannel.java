/*
 * Read-only view of one graph in a channel: id, name, color.
 */
package com.zennotec.cp.app.datalogger.data;

public interface LogSubChannel
{
    public int getId();
    public String getName();
    public String getGraphColor();
}
