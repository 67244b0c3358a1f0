/*
 * Declares the logger application contract: attach a GUI handler, set the time window, and update,
 * reset or export channels by id.
 */
package com.zennotec.cp.app.datalogger;

import com.zennotec.cp.app.datalogger.data.LogChannel;

public interface DataLoggerApp
{
    public void setGUIHandler(DataLoggerGUI handler);
    public void setWindowSize(int size);
    
    public LogChannel[] getChannels();
    public void         updateChannel(int id);
    public void         resetChannel(int id);
    public void         exportChannel(int id);

    public int getTimeWindow();
}
