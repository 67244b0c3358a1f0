/*
 * Extends the weekly timer application for the simple timer type: each alarm time gets a command
 * read from configuration, data point 1 toggles the vacation days of validity interval 0, and only
 * one interval is used. configurationInitted lets the base class finish, then hands a load of DP
 * functions to the factory's exec, which attaches to each command the function whose address
 * equals its KNX address. A vacation change runs on a temporary SWTValidityDataManagerImpl, is
 * written back, and then the vacation listener is told.
 */
package com.zennotec.cp.impl.app.wtimer;

import com.zennotec.cp.app.wtimer.Command;
import com.zennotec.cp.app.wtimer.SWAlarmTime;
import com.zennotec.cp.app.wtimer.SWTValidityDataManager;
import com.zennotec.cp.app.wtimer.SWTimerApplication;
import com.zennotec.cp.app.wtimer.SWTimerVacationListener;
import com.zennotec.cp.app.wtimer.WAlarmTime;
import com.zennotec.cp.app.wtimer.WProgram;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPFunction;

import java.util.Enumeration;

public class SWTimerApplicationImpl extends WTimerApplicationImpl implements SWTimerApplication {

    private DPFunction[] functions;
    private boolean isLoading;
    private SWTimerVacationListener vacationListener;

    public SWTimerApplicationImpl(String appType, int appId, WTimerApplicationFactory factory) {
        super(appType, appId, factory);
    }

    /**
     * The load runs inside a Runnable passed to the factory's exec, so whether functions are
     * attached on return depends on how exec runs it.
     */
    public synchronized void configurationInitted() {
        super.configurationInitted();
        loadFunctions();
    }

    /**
     * Every other data point goes to the base class with its value; the value sent on data point 1
     * is not used, since the change is a toggle.
     */
    public void handleRequest(int dataPoint, Object value) {
        // data point 1 signals a vacation state change
        if (dataPoint == 1) {
            handleVacationStateChange();
        } else {
            super.handleRequest(dataPoint, value);
        }

    }

    private void handleVacationStateChange() {
        if (Logger.isDebugOn()) {
            Logger.debug("handle vacation state changed");
        }

        // The temporary manager starts from the base class's current interval 0 days, and the
        // result is written back through setValidityDays before the listener is notified.
        SWTValidityDataManagerImpl validityDataManager = new SWTValidityDataManagerImpl(getValidityDays(0));
        validityDataManager.vacationStateChanged();
        setValidityDays(0, validityDataManager.getValidityDays(0));
        if (vacationListener != null) {
            vacationListener.vacationStateChanged();
        }

    }

    /**
     * Reports index 2 to the base class as the release data point.
     */
    protected int getReleaseDPIndex() {
        return 2;
    }

    /**
     * One interval, matching SWTValidityDataManagerImpl, which accepts only index 0.
     */
    protected int getUsedValidityIntervals() {
        return 1;
    }

    private void loadFunctions() {

        // isLoading skips a second load while one is running; it is reset in finally, so a failed
        // load does not block later ones.
        if (!isLoading) {
            isLoading = true;
            ((WTimerApplicationFactory) factory).exec(new Runnable() {

                public void run() {
                    try {
                        // Replaces the functions array, then matches it against all programs as
                        // they exist at that moment.
                        functions = ((WTimerApplicationFactory) factory).protocolCommunicator.loadFunctions();
                        setFunctions(getPrograms(), functions);
                    } finally {
                        isLoading = false;

                    }
                }
            }, "Load functions");

        }

    }

    /**
     * Each alarm time is cast to SWAlarmTime, which holds because createAlarmTime builds only
     * SWAlarmTimerImpl; a command with no matching function is left unchanged.
     */
    private static void setFunctions(WProgram[] programs, DPFunction[] functions) {
        for (int i = 0; i < programs.length; i++) {
            WAlarmTime[] alarmTimes = programs[i].getAlarmTimes();
            for (int j = 0; j < alarmTimes.length; j++) {
                SWAlarmTime swAlarmTime = (SWAlarmTime) alarmTimes[j];
                Command timerCommand = swAlarmTime.getAssociatedCommand();
                DPFunction function = findFunction(functions, timerCommand.getKNXAddress());
                if (function != null) {
                    timerCommand.setDPFunction(function);
                }
            }
        }

    }

    /**
     * Linear search by exact string equality of the address; the first match wins and null means
     * none.
     */
    private static DPFunction findFunction(DPFunction[] functions, String knxAddress) {
        for (int i = 0; i < functions.length; i++) {
            if (functions[i].getAddress().equals(knxAddress)) {
                return functions[i];
            }
        }
        return null;
    }

    /**
     * Resolves the command right after construction, so the configuration tree must be complete
     * then; an IllegalStateException from getTimerCommand leaves the alarm time uncreated.
     */
    protected WAlarmTimeImpl createAlarmTime(WProgramImpl program, String alarmTimeId) {
        SWAlarmTimerImpl wat = new SWAlarmTimerImpl(this, program, alarmTimeId);
        wat.associatedCommand = getTimerCommand(wat);
        return wat;
    }

    /**
     * Follows CP-AUTOMATION/RULES/<alarm time id> to $COMMAND_TYPE_ID, e.g. "DP_COMMAND.7" names
     * command "7", then CP-AUTOMATION/COMMANDS/DP_COMMANDS/7 for its first $DP property, e.g.
     * "$DP3", whose value is the command value, and finally DATA_POINTS/DP3 for the $ADDR0 KNX
     * address. Each missing node throws IllegalStateException.
     */
    private Command getTimerCommand(SWAlarmTime alarmTime) {
        ConfigNode config = getConfig();
        checkConfigNode(config);

        ConfigNode automation = config.getChild("CP-AUTOMATION");
        checkConfigNode(automation);

        ConfigNode timerRules = automation.getChild("RULES");
        checkConfigNode(timerRules);

        ConfigNode timerConfig = timerRules.getChild(alarmTime.getId());
        checkConfigNode(timerConfig);

        String commandTypeId = (String) timerConfig.getProperty("$COMMAND_TYPE_ID");
        // The id must start with DP_COMMAND and contain a dot; everything after the first dot is
        // the command id, so "DP_COMMAND.a.b" gives "a.b".
        if (commandTypeId == null || (!commandTypeId.startsWith("DP_COMMAND") || commandTypeId.indexOf('.') == -1)) {
            throw new IllegalStateException("Illegal command id: " + commandTypeId);
        }

        String commandId = commandTypeId.substring(commandTypeId.indexOf('.') + 1);
        if (Logger.isDebugOn()) {
            Logger.debug("Command for timer " + alarmTime.getId() + ": " + commandId);
        }

        ConfigNode commands = automation.getChild("COMMANDS");
        checkConfigNode(commands);

        ConfigNode dpCommands = commands.getChild("DP_COMMANDS");
        checkConfigNode(dpCommands);

        ConfigNode command = dpCommands.getChild(commandId);
        checkConfigNode(command);

        // the first property of the command node starting with $DP is the key
        // and its value is the value for that DP
        for (Enumeration e = command.propertyKeys(); e != null && e.hasMoreElements();) {
            String property = (String) e.nextElement();
            if (property.startsWith("$DP")) {
                String dpKey = property;
                Object dpValue = command.getProperty(property);

                // remove the prefix for the DPs subtree
                if (property.startsWith("$")) {
                    property = property.substring(1);
                }

                ConfigNode dataPoints = config.getChild("DATA_POINTS");
                checkConfigNode(dataPoints);

                ConfigNode dataPoint = dataPoints.getChild(property);
                checkConfigNode(dataPoint);

                // A data point node without $ADDR0 aborts creation just like a missing node.
                String timerKnxAddress = (String) dataPoint.getProperty("$ADDR0");
                if (timerKnxAddress == null) {
                    throw new IllegalStateException();
                }
                // dpKey keeps its dollar sign, so CommandImpl.save writes the value back under the
                // same property name.
                return new CommandImpl(this, commandId, dpKey, timerKnxAddress, dpValue);
            }
        }
        // A command node with no $DP property is logged, not thrown, and yields a command with
        // empty key and address and a null value.
        Logger.error("", new IllegalStateException());
        return new CommandImpl(this, commandId, "", "", null);
    }

    /**
     * Throws without a message, so the failing level of the path is not reported.
     */
    private void checkConfigNode(ConfigNode node) {
        if (node == null) {
            throw new IllegalStateException();
        }

    }

    /**
     * Only one listener is kept; a later call replaces it and null turns notification off.
     */
    public void setSWTimerVacationListener(SWTimerVacationListener vacationListener) {
        this.vacationListener = vacationListener;

    }

    /**
     * Each call creates a fresh manager over the given array; the application keeps no reference
     * to it.
     */
    public SWTValidityDataManager getSWValidityDataManager(int[] validityDays) {
        return new SWTValidityDataManagerImpl(validityDays);
    }

}
