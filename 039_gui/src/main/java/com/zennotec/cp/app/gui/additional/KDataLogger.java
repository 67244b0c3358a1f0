/*
 * Holds the sampled values of the sub-channels of one data-logger channel for a graph that
 * KDataLoggerUI draws. setCurrentChannel must run first: it picks the channel and creates one
 * ChannelData per sub-channel with its colour. setData then fills those slots and ignores data
 * tagged with any other channel id. The UI reads the values, ranges and time span back through the
 * getters, and generateRandomValues builds a moving sample set of its own and feeds it through the
 * same setData path.
 */
package com.zennotec.cp.app.gui.additional;

import com.zennotec.cp.app.gui.additional.ui.KDataLoggerUI;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.gui.QColor;

import java.util.Random;

public class KDataLogger extends KControlPanel {

    /**
     * Upper bound on the samples kept per sub-channel by generateRandomValues: 504 on a 9-inch
     * screen, 888 otherwise.
     */
    public static int MAX_VALUES = KUtils.is9Inch() ? 504 : 888;
    private ChannelData[] channelData;
    private KComponentUI componentUI;
    private String displayMin;
    private String displayMax;
    /**
     * Length in seconds of the period each data set covers; setData turns it into a start time
     * that many seconds before now.
     */
    private int timeWindow;
    private int currentChannelId;
    /**
     * Set by setCurrentChannel and cleared the first time isChannelChanged reads it.
     */
    private boolean isChannelChanged;

    public KDataLogger() {
        super("Data Logger", true);
        setFunctionLineColor(KSkinManager.getColor("Flyout", "Separator 2"));
        setFunctionLineHeight(1);
    }

    // <editor-fold defaultstate="collapsed" desc=" Getter/Setter ">
    public void setTimeWindow(int timeWindow) {
        this.timeWindow = timeWindow;
    }

    public void setCurrentChannel(int currentChannel, int subChannelsCount,
            String[] subChannelColors) {
        // The previous sub-channel data is dropped, and subChannelColors needs at least
        // subChannelsCount entries, one per sub-channel.
        currentChannelId = currentChannel;
        channelData = new ChannelData[subChannelsCount];
        for (int i = 0; i < channelData.length; i++) {
            channelData[i] = new ChannelData();
            channelData[i].color = KSkinManager.getColor(subChannelColors[i]);
        }
        // The display bounds are cleared until setData delivers bounds for the new channel.
        displayMin = null;
        displayMax = null;
        isChannelChanged = true;
        repaint();
    }

    public int getChannelsCount() {
        return channelData != null ? channelData.length : 0;
    }

    public boolean isChannelChanged() {
        // Reads and clears the flag, so only the first caller after a channel switch sees true.
        boolean result = isChannelChanged;
        isChannelChanged = false;
        return result;
    }

    public void setData(KDataLoggerSubChannelData[] data, String displayMin,
            String displayMax) {
        if (data == null || data.length == 0) {
            return;
        }
        // Every element is taken to belong to the channel of the first element; data for a channel
        // no longer selected, for example one arriving after a switch, is dropped.
        if (currentChannelId != data[0].channelId) {
            return;
        }
        this.displayMin = displayMin;
        this.displayMax = displayMax;
        for (int i = 0; i < data.length; i++) {
            // subChannelId is used directly as the slot index, so it must lie between 0 and the
            // count given to setCurrentChannel minus one.
            final ChannelData channel = channelData[data[i].subChannelId];
            channel.minValue = data[i].minValue;
            channel.maxValue = data[i].maxValue;
            // The array is stored by reference, not copied.
            channel.values = data[i].values;
            long currentTimeMillis = System.currentTimeMillis();
            // With timeWindow 60 and a current time of 100000 ms, the span becomes 40000 to 100000
            // ms.
            channel.startTime = currentTimeMillis - timeWindow * 1000;
            channel.endTime = currentTimeMillis;
        }
        repaint();
    }

    public QColor getGraphColor(int subChannelId) {
        return channelData[subChannelId].color;
    }

    public String getDisplayMin() {
        return displayMin;
    }

    public String getDisplayMax() {
        return displayMax;
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Graph Methods ">
    final static double[] getRange(double[] values) {
        double min = values[0];
        double max = min;
        for (int i = 0; i < values.length; i++) {
            if (values[i] > max) {
                max = values[i];
            }
            if (values[i] < min) {
                min = values[i];
            }
        }
        return new double[]{min, max};
    }

    public int getDefaultValuesCount() {
        return MAX_VALUES;
    }

    public int getTimeWindow() {
        return timeWindow;
    }

    public double getMin(int channelId) {
        return channelData[channelId].minValue;
    }

    public double getMax(int channelId) {
        return channelData[channelId].maxValue;
    }

    public double getTotalMin() {
        if (channelData == null || channelData.length == 0) {
            return 0;
        }
        // Sub-channels without values are skipped; if none has values, the result is
        // Double.MAX_VALUE rather than 0.
        double minValue = Double.MAX_VALUE;
        for (int i = 0; i < channelData.length; i++) {
            if (isChannelDataInitialized(channelData[i])) {
                if (channelData[i].minValue < minValue) {
                    minValue = channelData[i].minValue;
                }
            }
        }
        return minValue;
    }

    public double getTotalMax() {
        if (channelData == null || channelData.length == 0) {
            return 0;
        }
        // Likewise returns -Double.MAX_VALUE when no sub-channel has values yet.
        double maxValue = -Double.MAX_VALUE;
        for (int i = 0; i < channelData.length; i++) {
            if (isChannelDataInitialized(channelData[i])) {
                if (channelData[i].maxValue > maxValue) {
                    maxValue = channelData[i].maxValue;
                }
            }
        }
        return maxValue;
    }

    private boolean isChannelDataInitialized(ChannelData data) {
        return data.values != null && data.values.length > 0;
    }

    public long getTotalStart() {
        if (channelData == null || channelData.length == 0) {
            return 0;
        }
        // Unlike the value range, every sub-channel counts here, including one that has not yet
        // received data and still holds 0.
        long startTime = channelData[0].startTime;
        for (int i = 1; i < channelData.length; i++) {
            if (channelData[i].startTime < startTime) {
                startTime = channelData[i].startTime;
            }
        }
        return startTime;
    }

    public long getTotalEnd() {
        if (channelData == null || channelData.length == 0) {
            return 0;
        }
        long endTime = channelData[0].endTime;
        for (int i = 1; i < channelData.length; i++) {
            if (channelData[i].endTime > endTime) {
                endTime = channelData[i].endTime;
            }
        }
        return endTime;
    }

    public double[] getValues(int channelId) {
        // A null array is replaced by an empty one and stored, so callers never receive null.
        if (channelData[channelId].values == null) {
            channelData[channelId].values = new double[0];
        }
        return channelData[channelId].values;
    }

    /**
     * Appends one sample to each sub-channel and passes the result through setData under the
     * current channel id, so the filter there keeps it.
     */
    public void generateRandomValues() {
        final Random random = new Random();
        final KDataLoggerSubChannelData[] data = new KDataLoggerSubChannelData[channelData.length];
        double totalMin = Double.MAX_VALUE;
        double totalMax = -Double.MAX_VALUE;
        for (int i = 0; i < channelData.length; i++) {
            if (channelData[i].values == null) {
                channelData[i].values = new double[0];
            }
            final double[] resultValues;
            // A full window of MAX_VALUES shifts left by one, dropping the oldest sample; a
            // shorter one grows by one.
            if (channelData[i].values.length == MAX_VALUES) {
                resultValues = new double[MAX_VALUES];
                System.arraycopy(channelData[i].values, 1, resultValues, 0,
                        channelData[i].values.length - 1);
            } else {
                resultValues = new double[channelData[i].values.length + 1];
                System.arraycopy(channelData[i].values, 0, resultValues, 0,
                        channelData[i].values.length);
            }
            // An empty sub-channel starts from a random integer in 0..99.
            final double lastValue = channelData[i].values.length > 0
                    ? channelData[i].values[channelData[i].values.length - 1]
                    : random.nextInt(100);
            // The first ten samples repeat the last value; after that each one moves by -3..+3, so
            // a last value of 50 becomes 47 through 53.
            resultValues[resultValues.length - 1] = channelData[i].values.length < 10
                    ? lastValue : lastValue + random.nextInt(7) - 3;
            final double[] range = getRange(resultValues);
            totalMin = Math.min(totalMin, range[0]);
            totalMax = Math.max(totalMax, range[1]);
            data[i] = new KDataLoggerSubChannelData(currentChannelId, i,
                    resultValues,
                    range[0], range[1]);
        }
        // The display bounds are the min and max over all sub-channels, turned into text such as
        // "47.0".
        setData(data, String.valueOf(totalMin), String.valueOf(
                totalMax));
    }

    @Override
    public KComponentUI getComponentUI() {
        if (componentUI == null) {
            componentUI = new KDataLoggerUI();
        }
        return componentUI;
    }
    // </editor-fold>

    public static class ChannelData {

        /**
         * The fields are private but are read and written directly by the enclosing KDataLogger,
         * which Java allows for nested classes.
         */
        private double[] values;
        private double minValue;
        private double maxValue;
        private long startTime;
        private long endTime;
        private QColor color;

        public ChannelData() {
        }
    }
}
