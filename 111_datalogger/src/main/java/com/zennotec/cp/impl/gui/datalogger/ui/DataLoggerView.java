/*
 * Builds the data logger page: a title, a plot, a channel select box, a legend, and reset and
 * export buttons. After constructing it, callers must call initDataLogger, which fills the select
 * box and registers this view as a listener on every channel. The `channels` array is indexed by
 * the select box selection. Choosing a channel or leaving the screensaver reconfigures the plot
 * and legend for that channel and asks Activator for fresh data. Channel values arrive through
 * channelValuesChanged and are handed to the Qt thread through invokeLater, and release removes
 * the channel listeners and drops the components.
 */
package com.zennotec.cp.impl.gui.datalogger.ui;

import com.zennotec.cp.app.datalogger.data.ChannelListener;
import com.zennotec.cp.app.datalogger.data.LogChannel;
import com.zennotec.cp.app.datalogger.data.LogSubChannel;
import com.zennotec.cp.app.datalogger.data.SubChannelData;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KDataLogger;
import com.zennotec.cp.app.gui.additional.KDataLoggerExplanation;
import com.zennotec.cp.app.gui.additional.KDataLoggerSubChannelData;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KChangeEvent;
import com.zennotec.cp.app.gui.basic.KChangeListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.impl.gui.datalogger.Activator;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QSizeF;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The view containing the actual datalogging functionality.
 * The view listens for LogChannel data arriving from the underlying service.
 * It listens for screensaver events to reset the plot when the screensaver
 * is left.
 */
public class DataLoggerView extends KPanel implements KActionListener, ChannelListener, 
    EventHandler 
{
    // + + + Size + + +
    private final QSizeF SIZE = KUtils.is9Inch() ? 
            new QSizeF(589,319) : new QSizeF(1006,563);
    
    // + + + Composing UI Components + + +
    private KPageTitle pageTitle;
    /**
     * Package-private and set to null in release, which is why the posted data update checks it
     * for null before use.
     */
    KDataLogger dataLogger;
    private KSelectbox channelSelectBox;
    /**
     * Legend that receives the sub channel names and colors alongside the plot.
     */
    KDataLoggerExplanation dataLoggerExplanation;
    private KPushButton resetButton;
    private KPushButton exportButton;

    // + + + Data Fields + + +
    // the channels obtained from the service
    LogChannel[] channels;
    // the page title
    private String title;
    
    /**
     * Constructor.
     */
    public DataLoggerView() 
    {
        super("Data Logger View", true);
        this.setSize(GUIConstants.getApplicationPageSize());
        
        // page title
        title = Activator.getLocalizedString("TITLE");
        pageTitle = new KPageTitle(title, true);
        this.add(pageTitle);
        // Every component sits just below the page title; for example, a 40-unit title places them
        // at y = 41.
        final double componentsYOffset = GUIConstants.getPageTitleSize().height() + 1;
        
        // datalogger
        dataLogger = new KDataLogger();
        // The plot size depends on the screen: 589x319 on a 9-inch display, otherwise 1006x563.
        dataLogger.setBounds(0, componentsYOffset, SIZE.width(), SIZE.height());
        this.add(dataLogger);
        
        // + + + Side panel with channel selection, legend, reset and export + + +
        QPointF cellLocation = GUIConstants.getCellLocation(0, GUIConstants.getLastCellColumn());
        channelSelectBox = new KSelectbox();
        channelSelectBox.setLocation(cellLocation.x(), cellLocation.y() + componentsYOffset);
        // This listener reads `channels` and dataLoggerExplanation, which are only set later
        // (below and in initDataLogger), so it relies on firing only after both exist.
        channelSelectBox.addKChangeListener(new KChangeListener() {
            public void stateChanged(KChangeEvent e) 
            {
                // The selection index maps directly into `channels`, because initDataLogger adds
                // select box entries in array order.
                int selection = channelSelectBox.getSelection();
                
                // update title
                pageTitle.setText(title);
                // The title is reset first so the channel suffix replaces the previous one instead
                // of piling up, e.g. TITLE plus "Flow (l/min)".
                pageTitle.appendTitle(getChannelString(channels[selection]), true);
                
                // get available sub channels
                LogSubChannel[] subChannels = channels[selection].getSubChannels();
                
                // set data
                String[] subChannelNames = new String[subChannels.length];
                // Names and colors are parallel arrays, with index i describing the same sub
                // channel in both the plot and the legend.
                String[] subChannelColors = new String[subChannels.length];
                for (int i = 0; i < subChannelNames.length; i++) {
                    subChannelNames[i] = subChannels[i].getName();
                    subChannelColors[i] = subChannels[i].getGraphColor();
                }
                // The plot is switched to the new channel before data is requested, so values that
                // arrive belong to the configured channel.
                dataLogger.setCurrentChannel(channels[selection].getId(), subChannels.length, subChannelColors);
                dataLoggerExplanation.setSubChannelsData(subChannelNames, subChannelColors);
                
                // fetch data
                Activator.updateChannel(channels[selection].getId());
            }
        });
        this.add(channelSelectBox);
        
        // The legend takes row 1 of the last column, directly under the select box in row 0.
        cellLocation = GUIConstants.getCellLocation(1, GUIConstants.getLastCellColumn());
        dataLoggerExplanation = new KDataLoggerExplanation();
        dataLoggerExplanation.setLocation(cellLocation.x(), cellLocation.y() + componentsYOffset);
        dataLoggerExplanation.setVisible(true);
        this.add(dataLoggerExplanation);
        
        // Reset uses the second-to-last row and export the last row, and both take the size of a
        // single cell.
        cellLocation = GUIConstants.getCellLocation(
                GUIConstants.getLastCellRow() - 1, 
                GUIConstants.getLastCellColumn());
        QSizeF cellSize = GUIConstants.getCellSize(1, 1);
        resetButton = new KPushButton(
                Activator.getLocalizedString("Button.Reset"),
                false, true);
        resetButton.setBounds(
                cellLocation.x(), 
                cellLocation.y() + componentsYOffset,
                cellSize.width(), cellSize.height());
        // Both buttons share this view as their listener, and releasedShort tells them apart by
        // source.
        resetButton.addKActionListener(this);
        this.add(resetButton);
        
        cellLocation = GUIConstants.getCellLocation(
                GUIConstants.getLastCellRow(), 
                GUIConstants.getLastCellColumn());
        exportButton = new KPushButton(
                Activator.getLocalizedString("Button.Export"),
                false, true);
        exportButton.setBounds(
                cellLocation.x(), 
                cellLocation.y() + componentsYOffset,
                cellSize.width(), cellSize.height());
        exportButton.addKActionListener(this);
        this.add(exportButton);
    }
    
    /**
     * Releases the view.
     * @see KComponent#release()
     */
    protected void release()
    {
        // Detaching from every channel stops further channelValuesChanged callbacks into this
        // released view.
        super.release();

        if (channels != null) {
            for (int i = 0; i < channels.length; i++) {
                channels[i].removeChannelListener(this);
            }
        }
        
        // clear components
        pageTitle = null;
        // Only channelValuesChanged guards against these nulls; the other callbacks use the
        // components directly.
        dataLogger = null;
        channelSelectBox = null;
        dataLoggerExplanation = null;
        resetButton = null;
        exportButton = null;
    }
    
    /**
     * Gets the default window size
     * @return the default count of values in a window
     */
    public int getDefaultWindowSize()
    {
        // Forwarded by DataLoggerGUIImpl.getDefaultWindowSize.
        return dataLogger.getDefaultValuesCount();
    }
    
    /**
     * Initializes the log channel data.
     * @param channels the log channels
     */
    public void initDataLogger(LogChannel[] channels)
    {
        // Requires a non-empty array, because channels[0] below is read unconditionally; an empty
        // array throws ArrayIndexOutOfBoundsException.
        this.channels = channels;
        
        for (int i = 0; i < channels.length; i++) {
            channelSelectBox.addElement(getChannelString(channels[i]));
            channels[i].addChannelListener(this);
        }
        
        // update title
        pageTitle.setText(title);
        pageTitle.appendTitle(getChannelString(channels[0]), true);
        
        // configuration of the initially visible channel
        LogSubChannel[] subChannels = channels[0].getSubChannels();
        
        // set data
        String[] subChannelNames = new String[subChannels.length];
        String[] subChannelColors = new String[subChannels.length];
        for (int i = 0; i < subChannelNames.length; i++) {
            subChannelNames[i] = subChannels[i].getName();
            subChannelColors[i] = subChannels[i].getGraphColor();
        }
        // Activator returns 0 here when no data logger service is available.
        dataLogger.setTimeWindow(Activator.getTimeWindow());
        dataLogger.setCurrentChannel(channels[0].getId(), subChannels.length, subChannelColors);
        dataLoggerExplanation.setSubChannelsData(subChannelNames, subChannelColors);
    }
    
    // * * * Helper methods * * * //
    
    /*
     * Utility method returning a user-friendly representation of a log channel.
     * @param channel the log channel
     * @return the channel string in the format <name> (<unit>)
     */
    private String getChannelString(LogChannel channel)
    {
        // A channel named "Pressure" with unit "bar" gives "Pressure (bar)".
        return channel.getName() + " (" + channel.getUnit() + ")";
    }
    
    // * * * Required Elements from KActionListener interface * * * //

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void risingEdge(KAction ka)
    {
        // not used
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void longPress(KAction ka)
    {
        // not used
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void releasedLong(KAction ka)
    {
        // equivalent to releasedShort
        releasedShort(ka);
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
     */
    public void releasedShort(KAction ka)
    {
        // The source is compared by reference against the two button instances.
        KComponent src = ka.getSource();
        
        // get ID of selected channel
        int channelId = channels[channelSelectBox.getSelection()].getId();
        
        // Both actions apply to the channel currently chosen in the select box.
        if (src == resetButton) {
            Activator.resetChannel(channelId);
        } else if (src == exportButton) {
            // The plot is passed as the component the wait dialog is shown for while the export
            // job runs.
            Activator.exportChannel(dataLogger, channelId);
        }
    }

    // * * * Required Elements from ChannelListener interface * * * //

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.datalogger.data.ChannelListener#channelValuesChanged(com.zennotec.cp.app.datalogger.data.SubChannelData[], java.lang.String, java.lang.String)
     */
    public void channelValuesChanged(final SubChannelData[] data, final String displayMin, final String displayMax)
    {
        // Values can arrive off the GUI thread, so the plot update is posted to the Qt event
        // thread instead of being done here.
        QCoreApplication.invokeLater(new QTRunnable()
        {
            public void safeRun()
            {
                if (dataLogger != null) {
                    // instantiate the data logger sub channel data and forward
                    dataLogger.setData(parseData(data), displayMin, displayMax);
                }
            }});
    }

    /*
     * Utility method parsing a data log channel data object
     * @param data the data
     * @return the parsed data to be used inside the KDataLogger
     */
    static KDataLoggerSubChannelData[] parseData(SubChannelData[] data)
    {
        // Converts one to one in the same order; an empty input yields an empty result.
        KDataLoggerSubChannelData[] result = new KDataLoggerSubChannelData[data.length];
        
        for (int i = 0; i < result.length; i++) {
            result[i] = new KDataLoggerSubChannelData(
                    data[i].channelId, data[i].subChannelId, 
                    data[i].values, data[i].minValue, data[i].maxValue);
        }
        
        return result;
    }
    
    // * * * Required Elements from EventHandler interface * * * //
    
    /*
     * (non-Javadoc)
     * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
     */
    public void handleEvent(Event event)
    {
        // handle screensaver state changes
        if ("bje/cp/screensaver/started".equals(event.getTopic())) {
            // The topic carries a Boolean telling whether the screensaver started or ended.
            Boolean isStarted = (Boolean)event.getProperty("bje.cp.screensaver.started");
            
            // Only the FALSE value (the screensaver ending) resets the plot; TRUE or a missing
            // property is ignored.
            if (Boolean.FALSE == isStarted) {
                // reset plot when leaving the screensaver
                final int selection = channelSelectBox.getSelection();
                // The sub channel arrays are built on the event thread and captured as finals by
                // the runnable below.
                final LogSubChannel[] subChannels = channels[selection].getSubChannels();
                
                // set data
                final String[] subChannelNames = new String[subChannels.length];
                final String[] subChannelColors = new String[subChannels.length];
                for (int i = 0; i < subChannelNames.length; i++) {
                    subChannelNames[i] = subChannels[i].getName();
                    subChannelColors[i] = subChannels[i].getGraphColor();
                }
                
                // The plot and legend changes run on the Qt thread, while the data request below
                // is made immediately and may be sent before they take effect.
                QCoreApplication.invokeLater(new QTRunnable()
                {
                    public void safeRun()
                    {
                        dataLogger.setCurrentChannel(
                                channels[selection].getId(), 
                                subChannels.length, subChannelColors);
                        dataLoggerExplanation.setSubChannelsData(subChannelNames, subChannelColors);
                    }
                });
                
                Activator.updateChannel(channels[selection].getId());
            }
        }
    }
}
