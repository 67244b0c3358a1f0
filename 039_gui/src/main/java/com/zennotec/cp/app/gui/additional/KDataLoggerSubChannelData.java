/*
 * Immutable message carrying one sub-channel's samples and value range, tagged with channel and
 * sub-channel ids that KDataLogger.setData uses to filter and place it.
 */
package com.zennotec.cp.app.gui.additional;

public class KDataLoggerSubChannelData {

    public final int channelId;
    public final int subChannelId;
    public final double[] values;
    public final double minValue;
    public final double maxValue;

    /**
     * Gives an empty sample array with a range of 0 to 0.
     */
    public KDataLoggerSubChannelData(int channelId, int subChannelId) {
        this(channelId, subChannelId, new double[0], 0.0, 0.0);
    }

    public KDataLoggerSubChannelData(int channelId, int subChannelId,
            double[] values, double minValue, double maxValue) {
        this.channelId = channelId;
        this.subChannelId = subChannelId;
        this.values = values;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
