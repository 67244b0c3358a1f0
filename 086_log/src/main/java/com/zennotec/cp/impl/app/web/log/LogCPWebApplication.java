/*
 * Provides a web settings page for data logging: export options, a time window and per-channel
 * display settings. initComponents builds the widgets and binds each one to a property. The
 * channel fields are not stored directly; they edit LogChannel objects in channelList, which
 * updateDependentComponents rebuilds from the CHANNELn config nodes. stateChanged routes each edit
 * to the channel selected in the current session, and handleSubmit writes every channel back into
 * the configuration. The export path combo is rebuilt when the file configuration topic reports a
 * changed share list, and TIME_WINDOW_SIZE is converted between stored seconds and HH:MM:SS text.
 */
package com.zennotec.cp.impl.app.web.log;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.TimeValidator;
import com.zennotec.cp.app.web.Utils;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Vector;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.validator.ValidationException;

public class LogCPWebApplication extends BaseWebApplication
    implements ActionListener {
    /**
     * Prefix of the per-channel config child names, numbered from 1 (CHANNEL1, CHANNEL2, ...);
     * createLogChannels and handleSubmit both build names from it.
     */
    public static final String CHANNEL = "CHANNEL";

    private WCheckBox autoExportCheckBox;
    private WComboBox exportPathComboBox;
    private WTextField filenameTextField;
    private WTextField timeWindowSizeTextField;
    private WTextField timeWindowDaysTextField;
    private WComboBox channelListComboBox;
    private WTextField channelNameTextField;

    private WTextField decPlacesTextField;
    private WTextField valueMinTextField;
    private WTextField valueMaxTextField;
    private WTextField displayMinTextField;
    private WTextField displayMaxTextField;
    private WLabel    graph1NameLabel;
    private WTextField graph1NameTextField;
    private WLabel    graph2NameLabel;
    private WTextField graph2NameTextField;
    private WLabel    graph3NameLabel;
    private WTextField graph3NameTextField;
    private WLabel    graph4NameLabel;
    private WTextField graph4NameTextField;

    /**
     * One LogChannel per CHANNELn node found; element i belongs to node CHANNEL(i+1) and to combo
     * option value i+1. It is null before updateDependentComponents runs and after
     * releaseComponents.
     */
    private Vector    channelList = null;
    /**
     * Current result of getShareList; only row 0 is compared when deciding whether the export path
     * combo must be rebuilt.
     */
    private String[][] shareList = null;
    /**
     * Kept so addChannelOption can create options for the same web instance after initComponents
     * has returned.
     */
    private String webInstanceId = null;

    public LogCPWebApplication() {
    }

    /**
     * Component ids are startIndex plus fixed offsets, and channel options later take
     * startIndex+100+n, so new offsets must not collide with these. A ValidationException stops
     * creation part way, leaving later fields null, but notifyChannel still runs.
     */
    public void initComponents(String app, String ws_name) {
    	try {
    	    this.webInstanceId = ws_name;
    	    // automatic export
    	    this.autoExportCheckBox = new WCheckBox(
                        startIndex+1, ws_name);
            initTextComponent("AUTO_EXPORT", new Boolean(false), autoExportCheckBox);

    	    // export path
    	    this.exportPathComboBox = new WComboBox(startIndex+2, ws_name);

            // Stored before filling the combo because isChannelListChanged and
            // fileConfigurationUpadated reuse it later.
            this.shareList = getShareList();

            // The same startIndex+3 is passed again from additionalConfigurationUpadated, so a
            // refresh builds the options the same way.
            initShareListComboBox(this.shareList,this.exportPathComboBox, startIndex+3);
            initTextComponent("EXPORT_PATH", "", exportPathComboBox);

            // filename
            this.filenameTextField = new WTextField(startIndex+20, ws_name);
            initTextComponent("FILENAME", "", this.filenameTextField);

            // time window days
            this.timeWindowDaysTextField = new WTextField(startIndex+19, ws_name);
            ((WResource)timeWindowDaysTextField).setTooltip("[0..15]");
            // Stored as a Byte with default 0 and limited to 0 to 15, the range the tooltip shows.
            initIntegerComponent("$TIME_WINDOW_DAYS", new Byte((byte)0),
                                 0, 15, this.timeWindowDaysTextField);

            // time window size
            this.timeWindowSizeTextField = new WTextField(startIndex+21, ws_name);
            ((WResource)this.timeWindowSizeTextField).setTooltip("[00:00:01..23:59:59]");
            // Bounds are in seconds: 1 up to 23*3600+59*60+59 = 86399, matching the tooltip range
            // 00:00:01 to 23:59:59.
            TimeValidator timeValidator = new TimeValidator(
                    TimeValidator.HHMMSS_TIME_FORMAT,
                    new Integer(1), new Integer(23*3600+59*60+59));
            // The default of 461 seconds is 7 minutes 41 seconds; convertToWebValue turns the
            // stored Integer into HH:MM:SS text for the field.
            WebProperty timeWeb = initComponent("TIME_WINDOW_SIZE",
                                 new Integer(461),
                                 this.timeWindowSizeTextField, timeValidator);
            timeWeb.setAllowEmpty(false);
            timeWeb.setFormatable(true);

            // user level
            this.userLevelComboBox = new WComboBox(startIndex+22, ws_name);
            initUserLevelComboBox(this.userLevelComboBox, startIndex+23);

            // log channels section:
            // channel list
            this.channelListComboBox = new WComboBox(startIndex+40, ws_name);
            ((WInput)channelListComboBox).setAutoUpdate(true);
            // Not a real property: the selection only chooses which channel the fields below show.
            // The default of 1 is the first channel, since option values are 1-based.
            WebProperty webProp = initComponent("LIST", new Byte("1"),
                                                this.channelListComboBox);
            webProp.setRealProperty(false);

            // channel name
            this.channelNameTextField = new WTextField(startIndex+50, ws_name);
            // Every channel field is marked not real because its value lives in the selected
            // LogChannel, and handleSubmit writes it into the config nodes itself.
            webProp = initTextComponent("CH_NAME", "", this.channelNameTextField);
            webProp.setRealProperty(false);

            // decimal places
            this.decPlacesTextField = new WTextField(startIndex+51, ws_name);
            webProp = initTextComponent("DP_DEC_PLACES", "", this.decPlacesTextField);
            webProp.setRealProperty(false);

            // value min/max
            this.valueMinTextField = new WTextField(startIndex+52, ws_name);
            webProp = initTextComponent("DP_VALUE_MIN", "", this.valueMinTextField);
            webProp.setRealProperty(false);
            this.valueMaxTextField = new WTextField(startIndex+53, ws_name);
            webProp = initTextComponent("DP_VALUE_MAX", "", this.valueMaxTextField);
            webProp.setRealProperty(false);

            // display min/max
            this.displayMinTextField = new WTextField(startIndex+54, ws_name);
            webProp = initTextComponent("DP_DISPLAY_MIN", "", this.displayMinTextField);
            webProp.setRealProperty(false);
            this.displayMaxTextField = new WTextField(startIndex+55, ws_name);
            webProp = initTextComponent("DP_DISPLAY_MAX", "", this.displayMaxTextField);
            webProp.setRealProperty(false);

            // Labels are not bound to any property, so releaseComponents releases them explicitly.
            this.graph1NameLabel = new WLabel(startIndex+56, ws_name);
            this.graph1NameTextField = new WTextField(startIndex+57, ws_name);
            webProp = initTextComponent("GRAPH_NAME1", "",
                                        this.graph1NameTextField);
            webProp.setRealProperty(false);

            this.graph2NameLabel = new WLabel(startIndex+58, ws_name);
            this.graph2NameTextField = new WTextField(startIndex+59, ws_name);
            webProp = initTextComponent("GRAPH_NAME2", "",
                                        this.graph2NameTextField);
            webProp.setRealProperty(false);

            this.graph3NameLabel = new WLabel(startIndex+60, ws_name);
            this.graph3NameTextField = new WTextField(startIndex+61, ws_name);
            webProp = initTextComponent("GRAPH_NAME3", "",
                                        this.graph3NameTextField);
            webProp.setRealProperty(false);

            this.graph4NameLabel = new WLabel(startIndex+62, ws_name);
            this.graph4NameTextField = new WTextField(startIndex+63, ws_name);
            webProp = initTextComponent("GRAPH_NAME4", "",
                                        this.graph4NameTextField);
            webProp.setRealProperty(false);
        } catch (ValidationException e) {
	       // The error is only logged; fields after the failing one stay null.
	       Logger.error("Error in initComponents!", e);
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Rebuilds the channel section for the current configuration. Old options are released first
     * so the re-added ones don't pile up, per-session tooltips are dropped, channels are re-read
     * from config, and one option is added per channel. With zero channels no selection is made,
     * because elementAt(0) would throw.
     */
    public void updateDependentComponents() {
        releaseComboBoxOptions(this.channelListComboBox);

        // Remove tooltips
        ((WResource)decPlacesTextField).removeTooltipSessionValues();
        ((WResource)valueMinTextField).removeTooltipSessionValues();
        ((WResource)valueMaxTextField).removeTooltipSessionValues();
        ((WResource)displayMinTextField).removeTooltipSessionValues();
        ((WResource)displayMaxTextField).removeTooltipSessionValues();

        // Setup log channels
        createLogChannels();
        // Init channel list
        initChannelList();
        if (this.channelList.size() > 0) {
            // Selects the first channel with no session id.
            selectChannel(0, null);
        }
    }

    /** Implement ActionListener interface
     */
    public void stateChanged(ChangeEvent event) {
        // Events from an invalid session are ignored without any notification.
        if (!SessionHandler.isValidSession(event)) {
            return;
        }
        // Components are compared by reference against the fields, so each branch handles exactly
        // one widget.
        WInput cmp = (WInput)((WebEvent)event).getWComponent();
        String sessionId = ((WebEvent)event).getSessionId();

    	try {
    	    if (cmp == this.channelListComboBox) {
                String selectedIndex = event.getValue();
                // The option value is 1-based, so a value of "3" selects channelList element 2.
                int channelIndex = Integer.parseInt(selectedIndex)-1;
                selectChannel(channelIndex, sessionId);
            } else if (cmp == this.channelNameTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                String newValue = event.getValue();
                // Empty input is stored as null, so handleSubmit removes CH_NAME instead of
                // writing an empty string.
                if (newValue.equals("")) {
                    newValue =null;
                }
                logChannel.setName(newValue);
                updateComponentLocaleValue(channelNameTextField, "CH_NAME",
                                           newValue);
            } else if (cmp == this.graph1NameTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                String newValue = event.getValue();
                // The same empty-to-null rule applies to each graph name, letting handleSubmit
                // remove GRAPH_NAME1..4.
                if (newValue.equals("")) {
                    newValue =null;
                }
                logChannel.setGraph1Name(newValue);
                updateComponentLocaleValue(this.graph1NameTextField, "GRAPH_NAME1",
                                           newValue);

            } else if (cmp == this.graph2NameTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                String newValue = event.getValue();
                if (newValue.equals("")) {
                    newValue =null;
                }
                logChannel.setGraph2Name(newValue);
                 updateComponentLocaleValue(this.graph2NameTextField, "GRAPH_NAME2",
                                           newValue);
            } else if (cmp == this.graph3NameTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                String newValue = event.getValue();
                if (newValue.equals("")) {
                    newValue =null;
                }
                logChannel.setGraph3Name(newValue);
                updateComponentLocaleValue(this.graph3NameTextField, "GRAPH_NAME3",
                                           newValue);
            } else if (cmp == this.graph4NameTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                String newValue = event.getValue();
                if (newValue.equals("")) {
                    newValue =null;
                }
                logChannel.setGraph4Name(newValue);
                updateComponentLocaleValue(this.graph4NameTextField, "GRAPH_NAME4",
                                           newValue);
            } else if (cmp == this.decPlacesTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                // The setter can reject the text. On success the typed text is kept in the field;
                // on failure the field is reset to the channel's current value, and updateValue
                // pushes it back to the page.
                try {
                    logChannel.setDecPlaces(event.getValue());
                    ((WInput)decPlacesTextField).setValue(event.getValue(),
                                                          sessionId);
                } catch (Exception e) {
                   ((WInput)decPlacesTextField).setValue(
                            logChannel.getDecPlaces().toString(),
                            sessionId);
                    ((WInput)decPlacesTextField).updateValue(sessionId);
                }
            } else if (cmp == this.valueMinTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                // Same accept-or-restore pattern as decimal places, using the channel's value
                // minimum.
                try {
                    logChannel.setValueMin(event.getValue());
                    ((WInput)valueMinTextField).setValue(event.getValue(),
                                                         sessionId);
                } catch (Exception e) {
                    ((WInput)valueMinTextField).setValue(
                        logChannel.getValueMin().toString(),
                        sessionId);
                    ((WInput)valueMinTextField).updateValue(sessionId);
                }
            } else if (cmp == this.valueMaxTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                // Same accept-or-restore pattern for the value maximum.
                try {
                    logChannel.setValueMax(event.getValue());
                    ((WInput)valueMaxTextField).setValue(event.getValue(),
                                                         sessionId);
                } catch (Exception e) {
                    ((WInput)valueMaxTextField).setValue(
                        logChannel.getValueMax().toString(),
                        sessionId);
                    ((WInput)valueMaxTextField).updateValue(sessionId);
                }
            } else if (cmp == this.displayMinTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                // Same accept-or-restore pattern for the display minimum.
                try {
                    logChannel.setDisplayMin(event.getValue());
                    ((WInput)displayMinTextField).setValue(event.getValue(),
                                                           sessionId);
                } catch (Exception e) {
                    ((WInput)displayMinTextField).setValue(
                        logChannel.getDisplayMin().toString(),
                        sessionId);
                    ((WInput)displayMinTextField).updateValue(sessionId);
                }
            } else if (cmp == this.displayMaxTextField) {
                LogChannel logChannel = getCurrentChannel(sessionId);
                // Same accept-or-restore pattern for the display maximum.
                try {
                    logChannel.setDisplayMax(event.getValue());
                    ((WInput)displayMaxTextField).setValue(event.getValue(),
                                                           sessionId);
                } catch (Exception e) {
                    ((WInput)displayMaxTextField).setValue(
                        logChannel.getDisplayMax().toString(),
                        sessionId);
                    ((WInput)displayMaxTextField).updateValue(sessionId);
                }
	    } else {
    		// Components not handled here, such as export and time window fields, go to the base
    		// class.
    		super.stateChanged(event);
	    }
	    } catch (Exception e) {
	    	WebAppActivator.notifyChannel();
    		Logger.error("", e);
	    }
        // Runs for every event from a valid session, including after an error.
        WebAppActivator.notifyChannel();
    }

    /**
     * Probes CHANNEL1, CHANNEL2 and so on, stopping at the first missing node, so a gap ends the
     * list. With CHANNEL1 and CHANNEL3 present only one channel is created. Each LogChannel
     * receives the root node and its 0-based index.
     */
    private void createLogChannels() {
        this.channelList = new Vector();
        ConfigNode root = getConfigNode(null, false);
        int index=0;
        // The path array is reused; only its second element changes on each pass.
        String[] tree = {"/", ""};
        ConfigNode node = null;
        LogChannel channel = null;

        while (true) {
            tree[1] = CHANNEL+(index+1);
            node = getConfigNode(tree,false);
            if (node == null) {
                break;
            }
            channel = new LogChannel(root, index);
            this.channelList.addElement(channel);
            index++;
       }
    }

    private void initChannelList() {
        // Adds option values 1..n, matching the 1-based parsing in stateChanged and
        // getCurrentChannel.
        for(int i=0; i<this.channelList.size(); i++) {
            addChannelOption(i+1);
        }
    }

    /**
     * Shows the channel at a 0-based index in all channel fields for the given session and selects
     * its option. An exception is printed, and the remaining field updates for that call are
     * skipped.
     */
    private void selectChannel(int channelIndex, String sessionId) {
        LogChannel logChannel = (LogChannel)this.channelList.elementAt(channelIndex);

        String name = logChannel.getName();
        Object decPlaces = logChannel.getDecPlaces();
        Object valueMin = logChannel.getValueMin();
        Object valueMax = logChannel.getValueMax();
        Object displayMin = logChannel.getDisplayMin();
        Object displayMax = logChannel.getDisplayMax();
        String tooltip = logChannel.getTooltip();

        try {
            channelListComboBox.setValue(""+(channelIndex+1), sessionId);

            updateComponentLocaleValue(channelNameTextField, "CH_NAME", name);
            // Decimal places always get the fixed tooltip [0..3]; the four min/max fields share
            // the channel's own tooltip.
            initChannelValue(decPlacesTextField, decPlaces, "[0..3]", sessionId);
            initChannelValue(valueMinTextField, valueMin, tooltip, sessionId);
            initChannelValue(valueMaxTextField, valueMax, tooltip, sessionId);
            initChannelValue(displayMinTextField, displayMin, tooltip, sessionId);
            initChannelValue(displayMaxTextField, displayMax, tooltip, sessionId);

            // show only the graph name fields the channel has
          ((WComponent)graph2NameLabel).setVisible(logChannel.getGraphCount() > 1);
          ((WComponent)graph2NameTextField).setVisible(logChannel.getGraphCount() > 1);
          ((WComponent)graph3NameLabel).setVisible(logChannel.getGraphCount() > 2);
          ((WComponent)graph3NameTextField).setVisible(logChannel.getGraphCount() > 2);
          ((WComponent)graph4NameLabel).setVisible(logChannel.getGraphCount() > 3);
          ((WComponent)graph4NameTextField).setVisible(logChannel.getGraphCount() > 3);
          updateComponentLocaleValue(this.graph1NameTextField,
                                       "GRAPH_NAME1", logChannel.getGraph1Name());
          updateComponentLocaleValue(this.graph2NameTextField,
                                      "GRAPH_NAME2", logChannel.getGraph2Name());
          updateComponentLocaleValue(this.graph3NameTextField,
                                       "GRAPH_NAME3", logChannel.getGraph3Name());
          updateComponentLocaleValue(this.graph4NameTextField,
                                     "GRAPH_NAME4", logChannel.getGraph4Name());

        } catch (Exception e) {
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Writes every channel back into the configuration. Name and graph names go on the child
     * CHANNEL(i+1), while the numeric values go on the root as $DP<i>_... with the 0-based i. For
     * example, channel index 1 uses child CHANNEL2 and key $DP1_VALUE_MIN.
     */
    protected void handleSubmit(ConfigNode rootNode) {
        LogChannel logChannel = null;
        for (int i=0; i<this.channelList.size(); i++) {
            logChannel = (LogChannel)this.channelList.elementAt(i);
            String name = logChannel.getName();
            Object decPlaces = logChannel.getDecPlaces();
            Object valueMin = logChannel.getValueMin();
            Object valueMax = logChannel.getValueMax();
            Object displayMin = logChannel.getDisplayMin();
            Object displayMax = logChannel.getDisplayMax();
            String gr1Name = logChannel.getGraph1Name();
            String gr2Name = logChannel.getGraph2Name();
            String gr3Name = logChannel.getGraph3Name();
            String gr4Name = logChannel.getGraph4Name();

            // update channel configuration node if
            // channel is configured
            ConfigNode channelNode =
                rootNode.getChild(CHANNEL+(i+1));
            // channel name
            if (name != null) {
                // A missing child node is created only when the channel has a name. Because this
                // step runs before the graph names, a node made here receives them in the same
                // pass.
                if (channelNode == null) {
                    channelNode = new ConfigNode();
                    channelNode.setName(CHANNEL+(i+1));
                    rootNode.addChild(channelNode);
                }
                channelNode.setProperty("CH_NAME",name);
            } else if (channelNode != null) {
                channelNode.removeProperty("CH_NAME");
            }

            // graph names
            if (gr1Name != null) {
                // Without a child node the graph name is not written anywhere.
                if (channelNode != null) {
                    channelNode.setProperty("GRAPH_NAME1",gr1Name);
                }
            } else if (channelNode != null) {
                channelNode.removeProperty("GRAPH_NAME1");
            }
            if (gr2Name != null) {
                if (channelNode != null) {
                    channelNode.setProperty("GRAPH_NAME2",gr2Name);
                }
            } else if (channelNode != null) {
                channelNode.removeProperty("GRAPH_NAME2");
            }
            if (gr3Name != null) {
                if (channelNode != null) {
                    channelNode.setProperty("GRAPH_NAME3",gr3Name);
                }
            } else if (channelNode != null) {
                channelNode.removeProperty("GRAPH_NAME3");
            }
            if (gr4Name != null) {
                if (channelNode != null) {
                    channelNode.setProperty("GRAPH_NAME4",gr4Name);
                }
            } else if (channelNode != null) {
                channelNode.removeProperty("GRAPH_NAME4");
            }

            // decimal places
            if (decPlaces == null || logChannel.isDefaultDecPlaces(decPlaces)) {
                rootNode.removeProperty("$DP"+i+"_DEC_PLACES");
            } else {
                rootNode.setProperty("$DP"+i+"_DEC_PLACES", decPlaces);
            }

            // value min/max
            if (valueMin == null || logChannel.isDefaultValueMin(valueMin))  {
                rootNode.removeProperty("$DP"+i+"_VALUE_MIN");
            } else {
                rootNode.setProperty("$DP"+i+"_VALUE_MIN", valueMin);
            }

            if (valueMax == null || logChannel.isDefaultValueMax(valueMax)) {
                rootNode.removeProperty("$DP"+i+"_VALUE_MAX");
            } else {
                rootNode.setProperty("$DP"+i+"_VALUE_MAX", valueMax);
            }

            // display min/max
            if (displayMin == null || logChannel.isDefaultDisplayMin(displayMin)) {
                rootNode.removeProperty("$DP"+i+"_DISPLAY_MIN");
            } else {
                rootNode.setProperty("$DP"+i+"_DISPLAY_MIN",displayMin);
            }

            if (displayMax == null || logChannel.isDefaultDisplayMax(displayMax)) {
                rootNode.removeProperty("$DP"+i+"_DISPLAY_MAX");
            } else {
                rootNode.setProperty("$DP"+i+"_DISPLAY_MAX",displayMax);
            }
        }
    }

    /**
     * Releases the graph labels on top of super.releaseComponents and drops channelList;
     * updateDependentComponents must run again before channel events can be handled.
     */
    protected void releaseComponents() {
        super.releaseComponents();

        // A page whose init failed part way holds only the components made until then.
        if (graph1NameLabel != null) graph1NameLabel.release();
        if (graph2NameLabel != null) graph2NameLabel.release();
        if (graph3NameLabel != null) graph3NameLabel.release();
        if (graph4NameLabel != null) graph4NameLabel.release();

        if (this.channelList != null) this.channelList.clear();
        this.channelList = null;
    }



    /**
     * Subscribes to the file configuration topic, which additionalConfigurationUpadated handles.
     */
    protected String[] getAdditionalConfigTopic() {
        return new String[]{CP_FILE_CONFIG};
    }

    /**
     * Rebuilds a share-list combo: it releases the old options, refills them from shareList, drops
     * per-session values and refreshes the bound value. A ValidationException while refilling is
     * ignored, and the later steps still run.
     */
    protected void fileConfigurationUpadated(WComboBox combo, int index) {
        // Re-init the combo box from the current share list
        releaseComboBoxOptions(combo);
        try {
            initShareListComboBox(this.shareList,combo, index);
        } catch (ValidationException ve) {
        }
        releaseSessionValues(combo);
        updateComponentValue(getWebProperty(combo));
        WebAppActivator.notifyChannel();
    }

    protected void additionalConfigurationUpadated(String topic) {
        // Only the file configuration topic is handled here, and the combo is rebuilt only when
        // row 0 of the share list changed; all other topics go to the base class.
        if (topic.equals(BaseWebApplication.CP_FILE_CONFIG)) {
            String[][] newShareList = getShareList();
            if (isChannelListChanged(newShareList[0])) {
                this.shareList = newShareList;
                if (Logger.isDebugOn()) {
                    Logger.debug("Update share list");
                }
                fileConfigurationUpadated(this.exportPathComboBox, startIndex+3);
            }
        } else {
            super.additionalConfigurationUpadated(topic);
        }
    }

    /**
     * Compares the new row 0 with the stored row 0, first by length and then element by element
     * with equals. For example, old {"a","b"} against new {"a","c"} returns true at i=1, and
     * identical rows return false.
     */
    private boolean isChannelListChanged(String[] newShareList) {
        if (newShareList.length != shareList[0].length) {
            return true;
        }
        for (int i=0; i<newShareList.length; i++) {
            if (!newShareList[i].equals(this.shareList[0][i]))
                return true;
        }
        return false;
    }

    /**
     * TIME_WINDOW_SIZE is held as an Integer count of seconds and shown as HH:MM:SS; the cast
     * requires that type.
     */
    protected String convertToWebValue(String property, Object propertyValue) {
        if ("TIME_WINDOW_SIZE".equals(property)) {
            int value = ((Integer)propertyValue).intValue();
            return Utils.formatTimeToHHMMSS(value);
        }
        return super.convertToWebValue(property, propertyValue);
    }

    /**
     * The reverse of convertToWebValue: HH:MM:SS text is turned back into a seconds string for
     * storage.
     */
    protected String convertToPropertyValue(String property, String componentValue) {
        if ("TIME_WINDOW_SIZE".equals(property)) {
            return ""+Utils.formatTimeFromHHMMSS(componentValue);
       }
        return super.convertToPropertyValue(property, componentValue);
    }

    protected String formatPropertyValue(String property,
                                         String propertyValue) {
        // Only TIME_WINDOW_SIZE gets the HH:MM:SS formatting; other properties use the base
        // formatting.
        if ("TIME_WINDOW_SIZE".equals(property)) {
            return Utils.formatTimeHHMMSS(propertyValue);
        }

        return super.formatPropertyValue(property,propertyValue);
    }

    /**
     * Creates option number index, which is 1-based, with id startIndex+100+index, so the first
     * option has id startIndex+101. Its text is the $list_items resource with the index as
     * argument, and its value is the index string that stateChanged later parses.
     */
    private void addChannelOption(int index) {
        WOption option = new WOption(startIndex+100+index, this.webInstanceId);
        this.channelListComboBox.addOption(option);
        WebAppActivator.notifyChannel();
        ((WComponent)option).setCssClass("option");
        ((WResource)option).setResourceType(this.resourceType);
        ((WSelect)option).setText("$list_items");
        ((WResource)option).setArgs(new String[]{index+""});
        try {
            ((WInput)option).setValue(index+"");
        } catch (Exception e) {
            // A failure to set the value is only printed; the option stays in the combo.
            e.printStackTrace();
        }
        WebAppActivator.notifyChannel();
    }

    /**
     * Fills one channel field for a session. A null value means the channel has no such setting,
     * so the field is disabled, cleared and its tooltip removed; otherwise it is enabled and shows
     * the value and tooltip.
     */
    private void initChannelValue(WInput input,
                                  Object value,
                                  String tooltip,
                                  String sessionId) throws Exception {
        if (value != null) {
            ((WComponent)input).setEnabled(true, sessionId);
            input.setValue(value.toString(), sessionId);
            ((WResource)input).setTooltip(tooltip, sessionId);
        } else {
            ((WComponent)input).setEnabled(false, sessionId);
            input.setValue("",sessionId);
            ((WResource)input).removeTooltip(sessionId);
        }
    }

    /**
     * Reads the option value selected in this session and applies the same 1-based to 0-based
     * conversion as stateChanged. Non-numeric text throws NumberFormatException, which
     * stateChanged catches.
     */
    private LogChannel getCurrentChannel(String sessionId) {
        // find the channel selected in this session
        String selectedIndex = getFormValue(this.channelListComboBox, sessionId);
        int channelIndex = Integer.parseInt(selectedIndex)-1;
        return (LogChannel)this.channelList.elementAt(channelIndex);
    }
}
