package com.zennotec.cp.app.faultalarm.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.appmodel.ApplicationServiceAt;
import com.zennotec.cp.app.appmodel.SceneAndSequenceInfo;
import com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider;
import com.zennotec.cp.app.faultalarm.FAMApplication;
import com.zennotec.cp.app.faultalarm.FAMChannel;
import com.zennotec.cp.app.faultalarm.FAMFeedbackGUI;
import com.zennotec.cp.app.faultalarm.FAMMessage;
import com.zennotec.cp.app.faultalarm.web.WebLogic;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.StateNode;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Wrapper class for The Messages Center application.
 *
 */
public class FAMApplicationImpl extends ApplicationServiceAt implements FAMApplication, ScenesAndSequencesProvider, TimerListener {

    private static final String CUSTOM_DB = "bje_faults";

    /**
     * The activator object.
     */
    Activator activator;

    private FAMEmailSender emailSender;

    private FAMExporter exporter;

    private FAMConfig generalConfig;

    /**
     * The available messages channels.
     */
    private FAMChannel[] channels;

    /**
     * The message collection.
     */
    private Vector messages;

    /**
     * The service registration for the ScenesProvider service.
     */
    private ServiceRegistration reg;

    private WebLogicImpl webLogicService;

    /**
     * The service registration for the WebLogic service.
     */
    private ServiceRegistration webRegistration;

    private boolean doIHaveAnythingToSave = false;

    /**
     * The feedback GUI of the application.
     */
    private FAMFeedbackGUI feedback;

    /**
     * Class constructor.
     *
     * @param bc the <code>BundleContext</code> instance representing the Framework context under which this application operates.
     * @param appType the type of the corresponding application configuration.
     * @param appId the unique identifier of the corresponding application configuration.
     * @param activator the activator object.
     */
    public FAMApplicationImpl(BundleContext bc, String appType, int appId, Activator activator) {
        super(bc, appType, appId, activator);
        this.activator = activator;
        messages = new Vector();
        emailSender = new FAMEmailSender(this);
        generalConfig = new FAMConfig();
        exporter = new FAMExporter(activator, this);
        webLogicService = new WebLogicImpl(this);
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ApplicationService#activateGUI()
     */
    public void activateGUI() {
        Logger.debug("Wrapper initialized!");
        Timer timer = activator.getTimer();
        if (timer != null) {
            // Check every 30 seconds whether the messages buffer has to be saved.
            timer.addNotifyListener(this, 1, 0, 30 * 1000, 1);
        } else {
            Logger.error("Timer service not available. Cannot store messages vector in the database!");
        }
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ApplicationService#deactivateGUI()
     */
    public void deactivateGUI() {
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ApplicationServiceAt#configurationInitted()
     */
    protected synchronized void configurationInitted() {
        super.configurationInitted();

        Logger.debug("Wrapper configuration inited!");

        // Init general config.
        generalConfig.init(this.root);

        // Init channels.
        int count = generalConfig.getChannelsCount();
        channels = new FAMChannel[count];
        Logger.debug("Initializing channels #: " + count);
        for (int i = 0; i < count; i++) {
            channels[i] = new FAMChannel(i, root, this);
        }

        // Load F&A messages buffer.
        loadMessagesVector();

        registerScenesProviderService();
        registerWebService();

        Logger.debug("Congiguration inited!");

    }

    /**
     * Without a configuration the messages are still there for the web page.
     */
    public void initDefaultConfiguration() {
        registerWebService();
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.sys.config.DefaultCPConfigurable#checkSequencesNodes()
     */
    public boolean checkSequencesNodes() {
        boolean res = super.checkSequencesNodes();
        if (!res) {
            return false;
        }
        try {
            // Each channel index needs a matching CP-AUTOMATION/SEQUENCES/SEQUENCEn node. A
            // missing intermediate node makes getChild fail, which the catch reports as a wrong
            // configuration.
            int channelsCount = generalConfig.getChannelsCount();
            for (int index = 0; index < channelsCount; index++) {
                String[] arr = new String[3];

                arr[0] = "CP-AUTOMATION";
                arr[1] = "SEQUENCES";
                arr[2] = "SEQUENCE" + index;

                ConfigNode tmp = root;
                for (int i = 0; i < arr.length; i++) {
                    tmp = tmp.getChild(arr[i]);
                }
                if (tmp == null) {
                    Logger.error("SEQUNCE" + index + " is required in the FAM configuration for " + "CHANNEL" + index + "!", null);
                    return false;
                }
            }
        } catch (Exception ex) {
            Logger.error("Wrong SEQUENCE configuration in FAM configuration!", null);
            return false;
        }
        return true;
    }

    /* (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ApplicationService#stopApp()
     */
    public void stopApp() {
        super.stopApp();

        // The buffer is written before the services are unregistered and the configuration is
        // disposed.
        saveMessagesVector();

        try { // Try to unregister the ScemesProvider service.
            // reg may be null if registration failed; the resulting exception is swallowed.
            reg.unregister();
            reg = null;
        } catch (Exception e) {
        }

        // Clear the configuration buffer and remove the application listeners.
        super.dispose();

        Logger.debug("Wrapper disposed!");

        if (webRegistration != null) {
            try { // Try to unregister the WebLogic service.
                webRegistration.unregister();
                webRegistration = null;
            } catch (Exception e) {
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.faultalarm.FAMApplication#handleRequest(int, java.lang.Object)
     */
    public synchronized void handleRequest(int dpId, Object data) {
        Logger.debug("Handle request");
        Logger.debug("  DP: " + dpId);
        Logger.debug("  data: " + data);
        // Datapoints come in pairs per channel: even id 2n carries the message for channel n, odd
        // id 2n+1 carries its acknowledgement. For example dp 6 is channel 3's message and dp 7 is
        // channel 3's ack.
        if (dpId % 2 != 0) { // Ignore odd datapoints they are for the acknowledgements.
            return;
        }
        // Integer division maps the even datapoint to its channel, e.g. dp 8 gives channel 4.
        // Datapoints beyond the configured channel count are dropped below instead of indexing
        // past the array.
        int channelId = dpId / 2;
        if (channelId > channels.length - 1) {
            return;
        }

        synchronized (messages) { // For thread safety.
            FAMChannel channel = channels[channelId];
            String details = channel.getName();
            // A null payload is treated like an empty string, so it clears the channel's current
            // messages rather than raising one.
            if (data == null) {
                data = "";
            }
            if (data instanceof String) { // Message is raised.
                String msg = (String) data; // Get the message itself.
                if (msg.length() > 0) {
                    //Display the broadcasted message.
                    newMessageGenerated(channelId, msg, details);
                } else { // End dummy message comes on failure. We should eliminate the current messages.
                    eliminateMessagesForChannel(channelId);
                }
            } else {
                // Any non-String payload is assumed to be a Boolean; another type throws
                // ClassCastException out of this method.
                boolean bdata = ((Boolean) data).booleanValue();
                if (bdata) {
                    // Get the default message for this channel.
                    String msg = getLocalizer().getLocalizedConfigProperty(channel.getDefaultMessage(), "Default.Text", "<Text>");
                    // Display the default message.
                    newMessageGenerated(channelId, msg, details);
                } else { // end default
                    eliminateMessagesForChannel(channelId);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.faultalarm.FAMApplication#saveConfigProperty(int, java.lang.String, java.lang.Object)
     */
    public void saveConfigProperty(int channelId, String key, Object value) {
        saveMessagesVector();
        // The pending buffer is saved first, then the property is written under
        // CP-MSGCNTR/CHANNELn.
        saveConfigProperty(new String[]{"CP-MSGCNTR", "CHANNEL" + channelId}, key, value);
    }

    /**
     * Raises new message in the Application buffer.
     *
     * @param channelId the number of the channel from which the message comes.
     * @param msg the message content of the message itself.
     * @param details the details of the message.
     */
    private synchronized void newMessageGenerated(int channelId, String msg, String details) {
        FAMChannel ch = channels[channelId];

        // Check for already added message for this type and channel.
        for (int i = 0; i < messages.size(); i++) {
            FAMMessage temp = (FAMMessage) messages.elementAt(i);
            // If we have current message for the current type and channel do not do anything else.
            if (temp.isCurrent() && temp.getChannelID() == channelId) {
                return;
            }
        }

        FAMMessage message = new FAMMessage(channelId, msg, details, this);
        // Newest messages go to index 0, so the buffer is ordered newest first and the trimming
        // below drops the oldest entries.
        messages.insertElementAt(message, 0);

        // A failure while trimming is swallowed so that alerts, email, scene and notifications for
        // the new message still run.
        try {
            optimiseMessagesBuffer(generalConfig.getAlarmBuffer(), generalConfig.getFaultBuffer());
        } catch (Exception ex) {
        }

        Logger.debug("New message generated for channel: " + ch.getId());
        int type = ch.getType();

        // Process alerts.
        // Get the sound (0 - alarm, 2 - fault, 1 - hint).
        String sound = null;
        // The channel type selects the sound: 0 alarm, 1 hint, 2 fault. Any other type leaves
        // sound null, as does a disabled blip.
        if (ch.isBlipEnabled()) {
            if (type == 0) {
                sound = generalConfig.getAlarmBlip();
            }
            if (type == 2) {
                sound = generalConfig.getFaultBlip();
            }
            if (type == 1) {
                sound = generalConfig.getHintBlip();
            }
        }

        // Display the acoustic alarm.
        // First get the duration/
        int acoustic = 0;
        if (ch.isAcousticAlarmEnabled()) {
            acoustic = ch.getAlarmDuration();
        }

        // Check send email.
        if (ch.isEmailEnabled()) {
            // Prepare email.
            emailSender.sendEmail(ch.getEmailAddress(), getLocalizer().getLocalizedConfigProperty("EMAIL_ADD_TEXT", ""), message, ch);
        }

        // Check execute scene.
        if (ch.isSceneEnabled()) {
            activateScene(ch.getStandardSceneNumber());
        }

        postNewMessagesNotifications(message, type, sound, acoustic);

        // Marks the buffer dirty; the 30 second timer performs the actual database write.
        refresh(true);
    }

    /**
     * Eliminates all current messages for specific channel.
     *
     * @param channelId the if of the channel.
     */
    private void eliminateMessagesForChannel(int channelId) {
        // Every message of the channel is eliminated, not only the current one; with implicit ack
        // each is also acknowledged.
        for (int i = 0; i < messages.size(); i++) {
            FAMMessage famMsg = (FAMMessage) messages.elementAt(i);
            if (famMsg.getChannelID() == channelId) {
                famMsg.eliminate();
                if (generalConfig.isImplicitAck()) {
                    famMsg.acknowledge();
                }
            }
        }
        refresh(true);
    }

    /**
     * Returns the state node for export.
     *
     * @return The state node.
     */
    public StateNode getState() {
        StateNode node = new StateNode();
        node.setName("CP-MSGCNTR");

        StateNode dp = new StateNode();
        dp.setName("DATA_POINTS");

        for (int i = 0; i < generalConfig.getChannelsCount(); i++) {
            // Each channel exports both its message datapoint (2i) and its ack datapoint (2i+1);
            // null raw values are skipped.
            byte[] dpValue = getDataPointRawValue(i * 2);
            if (dpValue != null) {
                dp.setProperty("@DS_VALUE" + (i * 2), dpValue);
            }
            dpValue = getDataPointRawValue(i * 2 + 1);
            if (dpValue != null) {
                dp.setProperty("@DS_VALUE" + (i * 2 + 1), dpValue);
            }
        }
        node.addChild(dp);

        return node;
    }

    /**
     * Exports the messages to the file system (if it is set) in a separate thread.
     */
    public void export() {
        Runnable exporter = new Runnable() {
            public void run() {
                exportMessages();
            }
        };

        ThreadPoolManager tpManager = getTPManager();
        if (tpManager != null) {
            // uses the TPManager to execute the exporter if available
            tpManager.execute(exporter, "FAM Export Thread");
        } else {
            // otherwise starts a new thread
            (new Thread(exporter, "FAM Export Thread")).start();
        }
    }

    /**
     * Exports the messages to the file system (if it is set).
     */
    public synchronized void exportMessages() {
        // Copy F&A messages for export.
        Vector clonedMessages = new Vector();
        // Messages are cloned under the lock so the slow file write below does not hold the buffer
        // lock.
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
               FAMMessage cloned = ((FAMMessage) messages.elementAt(i)).cloneFAMMessageForExport();
               clonedMessages.add(cloned);
            }
        }

        OutputStream os = null;
        BufferedWriter out = null;
        ApplicationLocalizer localizer = getLocalizer();
        try {
            os = exporter.getExportStream(generalConfig.getSharePath(), generalConfig.getShareFileName(), generalConfig.getShareExt());
            out = new BufferedWriter(new OutputStreamWriter(os));

            out.write("Time, Channel ID, Channel Name, Channel Type, Message, Eliminate Time, Ack Time");
            out.newLine();

            for (int i = 0; i < clonedMessages.size(); i++) {
                FAMMessage message = (FAMMessage) clonedMessages.elementAt(i);
                // Assumes every stored channel id is still configured; a stale id gives a null
                // channel and the loop fails through the generic catch.
                FAMChannel ch = getChannel(message.getChannelID());
                String channelName = localizer.getLocalizedConfigProperty(ch.getName(), "Default.Text", "<Text>");
                String channelType = null;
                // Channel types outside 0 to 2 leave channelType null, which is written as the
                // text "null".
                switch (ch.getType()) {
                    case 0:
                        channelType = localizer.getLocalizedProperty("Level.Alarm");
                        break;
                    case 1:
                        channelType = localizer.getLocalizedProperty("Level.Hint");
                        break;
                    case 2:
                        channelType = localizer.getLocalizedProperty("Level.Fault");
                        break;
                }
                String ackTimeStr = "";
                if (message.isAcknowledged()) {
                    ackTimeStr = new Date(message.getAckTime()).toString();
                }
                String eliminateTime = "";
                if (!message.isCurrent()) {
                    eliminateTime = new Date(message.getEliminateTime()).toString();
                }

                String messageTxt = message.getMessageText();
                if (messageTxt == null) {
                    messageTxt = localizer.getLocalizedConfigProperty(ch.getDefaultMessage(), "Default.Text", "<Text>");
                }

                // Fields are joined with plain commas and are not quoted, so a comma inside a
                // message or name shifts the columns.
                out.write(new Date(message.getCauseTime()) + "," + message.getChannelID() + "," + channelName + "," + channelType + "," + messageTxt + ","
                          + eliminateTime + "," + ackTimeStr);
                out.newLine();
            }
            out.flush();
        } catch (IOException ioex) {
            Logger.error("Cannot export fault and alarms data!", ioex);
            showShareErrorDialog();
        } catch (Exception ex) {
            Logger.error("Cannot export fault and alarms data!", ex);
            showExportErrorDialog();
        } finally { // Close the out stream if we have such.
            // If the stream was never opened, out is null and the resulting exception is swallowed
            // by the Throwable catch.
            try {
                out.close();
            } catch (IOException ioe) {
                Logger.error("Couldn't close output stream", ioe);
            } catch (Throwable th) {
            }
            exporter.close();
        }
    }

    /**
     * Returns the channels for this application.
     *
     * @return the channels of this application.
     */
    public FAMChannel[] getChannels() {
        return channels;
    }

    /**
     * Returns the available not elimminated messages.
     *
     * @return the available messages.
     */
    public Vector getMessages() {
        Vector result = new Vector();
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                FAMMessage msg = (FAMMessage) messages.elementAt(i);
                if (!msg.isOld()) {
                    result.add(msg);
                }
            }
        }
        return result;
    }

    /**
     * Returns the available elimminated messages.
     *
     * @return the available old message.
     */
    public Vector getOldMessages() {
        Vector result = new Vector();
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                FAMMessage msg = (FAMMessage) messages.elementAt(i);
                if (msg.isOld()) {
                    result.add(msg);
                }
            }
        }
        return result;
    }

    /**
     * Removes the specified message from the available ones.
     *
     * @param message the message to remove.
     */
    public void delete(FAMMessage message) {
        synchronized (messages) {
            if (!message.isCurrent()) {
                messages.remove(message);
            }
        }
        refresh(true);
    }

    /**
     * Removes all not current messages.
     */
    public void deleteAll() {
        synchronized (messages) {
            // After a removal the index is stepped back, because the next element has shifted into
            // the current slot.
            for (int i = 0; i < messages.size(); i++) {
                FAMMessage msg = (FAMMessage) messages.elementAt(i);
                if (!msg.isCurrent()) {
                    messages.remove(msg);
                    i--;
                }
            }
        }
    }

    /**
     * Returns channel for specified ID.
     *
     * @param id ID of the channel to return.
     * @return the channel for the netered ID.
     */
    public FAMChannel getChannel(int id) {
        if (id >= 0 && id < channels.length) {
            return channels[id];
        }
        return null;
    }

    /**
     * Determines if the export feature is enabled or disabled.
     *
     * @return <code>true</code> if the export feature is enabled and <code>false</code> otherwise.
     */
    public boolean exportEnabled() {
        return generalConfig.isExportEnabled();
    }

    /**
     * Sends the acknowledge DPs back to the Driver.
     *
     * @param msg the message to acknowledge.
     */
    public void sendMessageAcknowledgedDPs(FAMMessage msg) {
        // Force message auto confirmation.
        if (generalConfig.isForceAck() && msg.isCurrent()) {
            msg.eliminate();
        }

        // Report acknowledgement.
        int dp = msg.getChannelID() * 2 + 1;
        FAMChannel channel = getChannel(msg.getChannelID());
        try {
            // getSendAck 2 sends a Boolean ack, above 2 sends localized text; values below 2 send
            // nothing.
            if (channel.getSendAck() == 2) { // ACK
                sendRequest(dp, Boolean.TRUE);
            }
            if (channel.getSendAck() > 2) { // TEXT
                String text = getLocalizer().getLocalizedConfigProperty(channel.getAckText(), "Default.Text", "<Text>");
                sendRequest(dp, text);
            }
        } catch (Exception ex) {
            Logger.error("Unable to send acknowledge DP for channel: " + msg.getChannelID(), ex);
        }

        refresh(true);
    }

    /**
     * Activates the specified scene.
     *
     * @param number the number of the scene to activate.
     */
    private void activateScene(int number) {
        SequenceCommandProvider scm = activator.getSequenceCommandProvider();
        Logger.debug("Activate scene with number: " + number);
        Logger.debug("Activate scene with id    : " + "CP-MSGCNTR$SEQUENCE" + number);

        try {
            // The command id is built from the channel's scene number; checkSequencesNodes
            // requires a SEQUENCE node for each channel.
            scm.runCommand("CP-MSGCNTR$SEQUENCE" + number);
        } catch (Exception ex) {
            Logger.error("Unable to execute sequnce " + number + "!", ex);
        }
    }

    /**
     * Registers the ScenesAndSequencesProvider service.
     */
    private void registerScenesProviderService() {
        try {
            // Registration happens once; a repeated configurationInitted call keeps the existing
            // registration.
            if (reg != null) {
                return;
            }
            Hashtable h = new Hashtable();
            h.put("APP_ID", new Integer(id));
            h.put("APP_TYPE", type);
            reg = activator.bc.registerService(ScenesAndSequencesProvider.class.getName(), this, h);
        } catch (Exception ex) {
            Logger.error("Unable to register ScenesAndSequencesProvider service!", ex);
        }
    }

    /**
     * Registers the WebLogic service.
     */
    private void registerWebService() {
        try {
            if (webRegistration != null) {
                return;
            }
            webRegistration = activator.bc.registerService(WebLogic.class.getName(), webLogicService, null);
        } catch (Throwable ex) {
            Logger.error("Unable to register Web access service!", ex);
        }
    }

    public String getApplicationType() {
        return type;
    }

    public int getApplicationId() {
        return id;
    }

    public String getApplicationLocalizedName() {
        return getLocalizer().getLocalizedProperty("TITLE");
    }

    // Implements ScenesAndSequencesProvider methods.

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getGroups()
     */
    public String[] getGroups() {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.zennotec.cp.app.appmodel.ScenesAndSequencesProvider#getScenesAndSequencesByGroup(int)
     */
    public SceneAndSequenceInfo[] getScenesAndSequencesByGroup(int groupIndex) {
        SceneAndSequenceInfo[] result = new SceneAndSequenceInfo[channels.length];
        ApplicationLocalizer localizer = getLocalizer();
        for (int i = 0; i < channels.length; i++) {
            String name = localizer.getLocalizedConfigProperty("CHANNEL" + channels[i].getId() + ".$SCENE_NAME", "Default.Text", "<Text>");
            result[i] = new SceneAndSequenceInfo(name, getType() + "$SEQUENCE" + channels[i].getId());
        }
        return result;
    }

    public ApplicationService getApplicationService() {
        return this;
    }

    /**
     * Optimise application messages buffer.
     *
     * @param maxAlalrm the maximal count of alarm messages that should reman in the application buffer.
     * @param maxHintFault the maximal count of all other messages that should remain in the application buffer.
     */
    private void optimiseMessagesBuffer(int maxAlalrm, int maxHintFault) {
        Logger.debug("Optimise message buffer with max alarm msgs: " + maxAlalrm + " and max hint msgs: " + maxHintFault);
        int alarmCount = 0;
        int hintFaultCount = 0;
        Vector toRemove = new Vector();

        // Alarms (type 0) and all other types are counted separately in buffer order. Since the
        // newest messages come first, the oldest beyond each limit are removed. For example with
        // maxAlalrm 2 and three alarms, the third (oldest) alarm is dropped.
        for (int i = 0; i < messages.size(); i++) {
            FAMMessage msg = (FAMMessage) messages.elementAt(i);

            if (msg.getType() == 0) { // alarm
                if (++alarmCount > maxAlalrm) {
                   toRemove.add(msg);
                }
            } else {
                if (++hintFaultCount > maxHintFault) {
                   toRemove.add(msg);
                }
            }
        }

        // Removal is deferred until after the scan so the loop index is not disturbed by removing
        // while iterating.
        messages.removeAll(toRemove);
    }

    /**
     * Deletes the applications storage.
     * This method is a cooperation of the super method plus
     * deleting of the messages buffer entry from database.
     */
    public void deleteApp() {
        super.deleteApp();

        Logger.debug("DELETE DB MESSAGES BUFFER!");
        // The in-memory buffer is cleared before the stored MESSAGES and SIZE entries are deleted.
        messages.clear();

        DBManager dbManager = activator.getDBService();

        if (dbManager != null) {
            try {
                DB famDB = dbManager.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));
                famDB.delete(new String[] {"MESSAGES"});
                famDB.delete(new String[] {"SIZE"});

                dbManager.ungetCustomDB(famDB);
            } catch (Exception ex) {
                Logger.error("Cannot FAM Messages!!!", ex);
            }
        } else {
            Logger.error("Cannot FAM Messages. DB amanager is NOT available!!!");
        }
    }

    /**
     * Save messages vector in the database.
     */
    private void saveMessagesVector() {
        Logger.debug("SAVE MESSAGES BUFFER IN THE DB");
        DBManager dbManager = activator.getDBService();

        if (dbManager != null) {
            try {
                // Copy F&A messages for saving.
                Vector clonedMessages = new Vector();
                synchronized (messages) {
                    // The dirty flag is cleared under the lock before copying; a change made
                    // during the write sets it again, and a failed write restores it in the catch.
                    doIHaveAnythingToSave = false;
                    for (int i = 0; i < messages.size(); i++) {
                       FAMMessage cloned = ((FAMMessage) messages.elementAt(i)).cloneFAMMessageForExport();
                       clonedMessages.add(cloned);
                    }
                }

                DB famDB = dbManager.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));
                // Old entries are deleted first so a smaller buffer leaves no stale indexes behind
                // SIZE.
                famDB.delete(new String[] {"MESSAGES"});

                famDB.setValue(new String[] {"SIZE"}, clonedMessages.size());
                for (int i = 0; i < clonedMessages.size(); i++) {
                    FAMMessage msg = (FAMMessage) clonedMessages.elementAt(i);

                    famDB.setValue(new String[] { "MESSAGES", "" + i, "CHID"}, msg.getChannelID());
                    famDB.setValue(new String[] { "MESSAGES", "" + i, "causeTime"}, msg.getCauseTime());
                    famDB.setValue(new String[] { "MESSAGES", "" + i, "eliminateTime"}, msg.getEliminateTime());
                    famDB.setValue(new String[] { "MESSAGES", "" + i, "ackTime"}, msg.getAckTime());

                    if (msg.getDetails() != null) {
                        famDB.setValue(new String[] { "MESSAGES", "" + i, "details"}, msg.getDetails(), (byte) 2);
                    }

                    if (msg.getMessageText() != null) {
                        famDB.setValue(new String[] { "MESSAGES", "" + i, "message"}, msg.getMessageText(), (byte) 2);
                    }
                }

                dbManager.ungetCustomDB(famDB);
            } catch (Exception ex) {
                doIHaveAnythingToSave = true;
                Logger.error("DB exception saving F&A messages!", ex);
            }
        } else {
            Logger.error("DB service not available - cannot save fault and alarm messages!!!");
        }
    }

    /**
     * Load messages vector from the database.
     */
    private void loadMessagesVector() {
        Logger.debug("LOAD MESSAGES BUFFER FROM DB");
        DBManager dbManager = activator.getDBService();
        // The buffer is cleared before the database check, so a missing DB service leaves it
        // empty.
        messages.clear();

        if (dbManager != null) {
            try {
                DB famDB = dbManager.getCustomDB(CUSTOM_DB, getDBRootFile(CUSTOM_DB));
                synchronized (messages) {
                    int size = 0;
                    // With no SIZE entry there is nothing saved; the early return skips
                    // ungetCustomDB and refresh.
                    if (famDB.isPresent(new String[] {"SIZE"})) {
                        size = famDB.getIntValue(new String[] {"SIZE"});
                    } else {
                        Logger.debug("No saved FAM Messages available!");
                        return;
                    }

                    for (int i = 0; i < size; i++) {
                        // A single unreadable entry is logged and skipped without aborting the
                        // rest of the load.
                        try {
                            int channelId;
                            long causeTime;
                            long eliminateTime;
                            long ackTime;
                            String message = null;
                            String details = null;

                            channelId = famDB.getIntValue(new String[] { "MESSAGES", "" + i, "CHID"});
                            causeTime = famDB.getLongValue(new String[] { "MESSAGES", "" + i, "causeTime"});
                            eliminateTime = famDB.getLongValue(new String[] { "MESSAGES", "" + i, "eliminateTime"});
                            ackTime = famDB.getLongValue(new String[] { "MESSAGES", "" + i, "ackTime"});

                            if (famDB.isPresent(new String[] { "MESSAGES", "" + i, "message"})) {
                                message = (String) famDB.getValue(new String[] { "MESSAGES", "" + i, "message"});
                            }

                            if (famDB.isPresent(new String[] { "MESSAGES", "" + i, "details"})) {
                                details = (String) famDB.getValue(new String[] { "MESSAGES", "" + i, "details"});
                            }

                            FAMMessage msg = new FAMMessage(channelId, message, details, causeTime, ackTime, eliminateTime, this);

                            messages.add(msg);
                        } catch (Exception ex) {
                            Logger.error("Error loading FAM message with ID=" + i, ex);
                        }
                    }
                }
                dbManager.ungetCustomDB(famDB);
            } catch (Exception ex) {
                Logger.error("DB exception loading F&A messages!", ex);
            }
        } else {
            Logger.error("DB service not available - cannot load previos fault and alarm messages!!!");
        }
        // Loading leaves the buffer clean, so it is not written back.
        refresh(false);
    }

    ///// PART RELATED TO FEEDBACK NOTIFICATIONS ////////////////////////////////////////////////

    /**
     * Gets/Posts the notifications for new post messages.
     *
     * @param message the new generated message.
     * @param type tye level of the alarm.
     * @param sound the sound to be played.
     * @param acoustic the duration in seconds for which the acoustic alarm should not be repeated (0 means alarm should catinue for ever).
     */
    private void postNewMessagesNotifications(FAMMessage message, int type, String sound, int acoustic) {
        FAMFeedbackGUI appFeedback = getApplicationFeedback();
        NotificationCenter notifCenter = activator.getNotificationCenter();

        // Both the feedback GUI and the notification center are required; if either is absent
        // nothing is shown or posted.
        if (appFeedback != null && notifCenter != null) {
            // show feedback
            appFeedback.showDialog(message, sound, acoustic);

            Integer catId = appFeedback.getNotificationCategoryId();
            if (catId != null) {
                int entryId = notifCenter.postNotification(catId,
                    message.getDetails() == null? "" : getLocalizer().getLocalizedConfigProperty(message.getDetails(), "Default.Text", "<Text>"),
                    getMessage(message),
                    message.getCauseTime());
                message.setNotificationId(entryId, catId, notifCenter);
            }
        }
    }

    private String getMessage(FAMMessage message) {
        String messageText = message.getMessageText();
        // Messages without text fall back to the channel's localized TXT_MSG property.
        return messageText != null? messageText : getLocalizer().getLocalizedConfigProperty("CHANNEL" + message.getChannelID() + "." + "TXT_MSG", "Default.Text", "<Text>");
    }

    /**
     * Defines if the messages buffer should be saved in the DB and notifiers about changes should be raised.
     *
     * @param save <code>true</code> if the messages buffer should be saved in the DB.
     */
    private void refresh(boolean save) {
        FAMFeedbackGUI appFeedback = getApplicationFeedback();
        if (appFeedback != null) {
            appFeedback.refreshMessages(getMessages());
        }

        if (webLogicService != null) {
            webLogicService.notifyForChange();
        }

        if(save) {
            doIHaveAnythingToSave = true;
        }
    }

    /**
     * Gets the property from the image storage with the specified name.
     *
     * @param shareName the local name of the image share.
     * @param property the name of the property to get value for.
     * @return the value of the specified property in the image ffile storage.
     */
    public String getPropertyFromFileBrowsera(String shareName, String property) {
        ApplicationService fileBrowserApp = activator.getFileBrowser();
        if (fileBrowserApp != null) {
            ConfigNode cfNode = fileBrowserApp.getConfig(new String[] {"CP-FILE", shareName});
            if (cfNode != null) {
                return (String) cfNode.getProperty(property);
            }
        }
        return null;
    }

    /**
     * Show error dialog and pend the specified error message.
     *
     * @param error the erro to display.
     */
    public void showErrorDialog(String error) {
        if (error != null) {
            activator.postWarningMessage(error);
        }
    }

    public void showExportErrorDialog() {
        showErrorDialog("FaultAlarms.Message.EXPORT_FAILED");
    }

    public void showShareErrorDialog() {
        // Share paths starting with "share", in any case, are treated as network shares.
        if (generalConfig.getSharePath() != null && generalConfig.getSharePath().toLowerCase().startsWith("share")) {
           showErrorDialog("Message.MOUNT_NET_SHARE_FAILED");
        } else {
           showErrorDialog("Message.MOUNT_STORAGE_FAILED");
        }
    }

    /**
     * The timer fires once; the listener re-registers itself every time, giving a 30 second save
     * cycle.
     */
    public void timer(int arg){
        if (doIHaveAnythingToSave) {
            Thread th = Thread.currentThread();
            String oldName = th.getName();
            // The thread name is tagged during the save and restored afterwards.
            th.setName(oldName + "Fault&Alarm->saveMessages");
            saveMessagesVector();
            th.setName(oldName);
        }

        Timer timer = activator.getTimer();
        if (timer != null) {
            timer.addNotifyListener(this, 1, 0, 30 * 1000, 1);
        } else {
            Logger.error("Timer service not available. Cannot store messages vector in the database!");
        }
    }

    /**
     * Returns the instance of the Thread Pool Manager.
     *
     * @return the instance of the available Thread Pool Manager service or <code>null</code> if no such service is available.
     */
    public ThreadPoolManager getTPManager() {
        return activator.getTPManager();
	}

    public FAMFeedbackGUI getApplicationFeedback() {
        return feedback;
    }

    public void setApplicationFeedback(FAMFeedbackGUI feedback) {
        this.feedback = feedback;
    }

}
