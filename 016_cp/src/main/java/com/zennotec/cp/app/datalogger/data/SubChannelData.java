/*
 * Holds one subchannel's sample values and their min and max, tagged with channel and subchannel
 * ids, all in final fields; the values array is stored as passed, not copied.
 */
package com.zennotec.cp.app.datalogger.data;

public class SubChannelData
{
    /**
     * The subchannel data values.
     */
    public final double[] values;
    
    public final double minValue;
    public final double maxValue;
    
    /**
     * The id of the channel.
     */
    public final int channelId;
    
    /**
     * The id of the Subchannel.
     */
    public final int subChannelId;
    

    public SubChannelData(int channelId,int subChannelId)
    {
        // Empty series: a zero-length array with min and max both 0.
        this(channelId,subChannelId,new double[]{},0,0);
    }

    public SubChannelData(int channelId,int subChannelId,double[] values,double minValue,double maxValue)
    {
        this.channelId =  channelId;
        this.subChannelId = subChannelId;
        this.values = values;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

}
