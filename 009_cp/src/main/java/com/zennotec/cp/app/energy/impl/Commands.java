package com.zennotec.cp.app.energy.impl;

import com.zennotec.cp.sys.dpe.DPListener;
import com.zennotec.cp.sys.energy.ConfigurationListener;
import com.zennotec.cp.sys.energy.EnergyDatapoints;
import com.zennotec.cp.sys.energy.EnergyGUI;
import com.zennotec.cp.sys.energy.EnergyGUIListener;
import com.zennotec.cp.sys.energy.EnergyService;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.IOException;
import java.io.PrintStream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The commands class which holds all Energy Application commands and 
 * pluggable commands executor in order convenient operations to be performed.
 */
public class Commands implements PluggableCommands, EnergyGUIListener, DPListener, ConfigurationListener, ServiceTrackerCustomizer {
    /**
     * The array of commands supported in current application
     */
    CommandInfo[] commands;

    /**
     * The filter matches only services registered under the EnergyService interface name; the
     * "(|...)" wrapper holds a single term, so further service classes can be added as extra terms
     * inside it.
     */
    private static final String FILTER = "(|" + "(objectClass=" + EnergyService.class.getName() + ")" + ")";

    /** The command name for listening for gui events */
    public static final String[]COMMAND_LISTEN_GUI      = new String[]{"listen-gui", "lgui"};

    /** The command name for listening for datapoint events */
    public static final String[]COMMAND_LISTEN_DP       = new String[]{"listen-dp", "ldp"};

    /** The command name for listening for configuration events */
    public static final String[]COMMAND_LISTEN_CONFIG   = new String[]{"listen-config", "lcfg"};

    /** The command name for sending MUC connected status */
    public static final String[]COMMAND_MUC_CONNECT     = new String[]{"connect", "con"};

    /** The command name for sending MUC disconnected status */
    public static final String[]COMMAND_MUC_DISCONNECT  = new String[]{"disconnect", "disc"};


    /** The command name for show an information message box with given code */
    public static final String[]COMMAND_MESSAGE_INFO    = new String[]{"info", "inf"};

    /** The command name for show a warning message box dialog with given code */
    public static final String[]COMMAND_MESSAGE_WARNING = new String[]{"warning", "warn"};

    /** The command name for show an error message box dialog with given code */
    public static final String[]COMMAND_MESSAGE_ERROR   = new String[]{"error", "err"};

    /** The command name for getting the configuration by given name */
    public static final String[]COMMAND_GET_CONFIG      = new String[]{"config", "cfg"};


    /** The command name for mounting internal point with given name */
    public static final String[]COMMAND_MOUNT_IN        = new String[]{"mount-i", "mi"};

    /** The command name for mounting external point with given name */
    public static final String[]COMMAND_MOUNT_EX        = new String[]{"mount-e", "me"};


    /** The command name for sending KNX telegram */
    public static final String[]COMMAND_DP_SEND         = new String[]{"dp-send", "dsend"};

    /** The command name for updating a data-point value without sending it */
    public static final String[]COMMAND_DP_SET          = new String[]{"dp-set", "dset"};

    /** The command name for reading a value of given data-point */
    public static final String[]COMMAND_DP_GET          = new String[]{"dp-get", "dget"};


    /** The command name for displaying given tariff information in the GUI */
    public static final String[]COMMAND_GUI_TARIFF             = new String[]{"gui-tariff", "gtf"};

    /** The command name for displaying given actual consumption information in the GUI */
    public static final String[]COMMAND_GUI_ACTUAL             = new String[]{"gui-actual", "gact"};

    /** The command name for displaying given total consumption information in the GUI */
    public static final String[]COMMAND_GUI_TOTAL              = new String[]{"gui-total", "gtot"};

    /** The command name for displaying given statistics informations in the GUI */
    public static final String[]COMMAND_GUI_STATS_ACTUAL         = new String[]{"gui-stats-actual", "gstact"};

    /** The command name for displaying given statistics informations in the GUI */
    public static final String[]COMMAND_GUI_STATS_PREV_TOTAL     = new String[]{"gui-stats-prev-total", "gspt"};

    /** The command name for displaying given statistics informations in the GUI */
    public static final String[]COMMAND_GUI_STATS_PREV_RELATIVE  = new String[]{"gui-stats-prev-relative", "gspr"};

    /** The command name for displaying given statistics informations in the GUI */
    public static final String[]COMMAND_GUI_STATS_SET_TOTAL      = new String[]{"gui-stats-set-total", "gsst"};

    /** The command name for displaying given statistics informations in the GUI */
    public static final String[]COMMAND_GUI_STATS_SET_RELATIVE   = new String[]{"gui-stats-set-relative", "gssr"};

    /** The command name for displaying given statistics informations in the GUI */
    public static final String[]COMMAND_GUI_STATS_GRAPH         = new String[]{"gui-stats-graph", "gsg"};




    /** The bundle service tracker  */
    private ServiceTracker tracker;

    /** The bundle context of this bundle */
    public BundleContext bc;

    /** The energy service for accessing energy methods */
    private EnergyService energyService;

    /** The stream for the output */
    private PrintStream ps;

    /**
     * Creates a new Commands and starts trackers
     * @param bc The bundle context
     */
    public Commands(BundleContext bc) {
        // The context must be stored before the tracker opens, because opening can call
        // addingService at once and that method reads bc.
        this.bc = bc;
        // Commands are built before tracking starts so getCommandsInfo never returns null once the
        // constructor has run.
        initCommands();

        try {
            // This object is the tracker customizer, so addingService and removedService below
            // receive every matching EnergyService.
            tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
            tracker.open();
        } catch (InvalidSyntaxException e) {
            // On a bad filter the tracker stays null, energyService is never set, and every
            // command fails with "No energy service".
            Logger.error("Major error adding service trackers!", e);
        }
    }

    /**
     * Destroys the trackers
     */
    public void destroy() {
        // The null check makes destroy safe to call twice or after a failed constructor.
        if (tracker != null) {
            tracker.close();
            tracker = null;
        }
        // After destroy, addingService would throw on bc, so no tracker may call back into this
        // object afterwards.
        bc = null;
    }

    private void initCommands() {
        // The array size must equal the number of entries added below, which is 23; adding a
        // command without raising it throws ArrayIndexOutOfBoundsException, and lowering it leaves
        // null slots that checkCommand would dereference.
        commands = new CommandInfo[23];
        int i = 0;
        commands[i++] = new CommandInfo(COMMAND_LISTEN_GUI,
                                        "Starts or stops Energy GUI listener.",
                                        new String[]{"state", "on/off"});
        commands[i++] = new CommandInfo(COMMAND_LISTEN_DP,
                                        "Starts or stops Energy Data-Point listener.",
                                        new String[]{"state", "on/off"});
        commands[i++] = new CommandInfo(COMMAND_LISTEN_CONFIG,
                                        "Starts or stops Energy Config listener.",
                                        new String[]{"state", "on/off"});


        commands[i++] = new CommandInfo(COMMAND_MUC_CONNECT,
                                        "Sends MUC connected.",
                                        new String[]{});
        commands[i++] = new CommandInfo(COMMAND_MUC_DISCONNECT,
                                        "Sends MUC discconnected.",
                                        new String[]{});

        // The ranges shown in the help text are only advice; the code passes any parsed integer on
        // to the service.
        commands[i++] = new CommandInfo(COMMAND_MESSAGE_INFO,
                                        "Shows info message.",
                                        new String[]{"message key", "<1-5>"});
        commands[i++] = new CommandInfo(COMMAND_MESSAGE_WARNING,
                                        "Shows warning message.",
                                        new String[]{"message key", "<1-5>"});
        commands[i++] = new CommandInfo(COMMAND_MESSAGE_ERROR,
                                        "Shows error message.",
                                        new String[]{"message key", "<1-10>"});

        commands[i++] = new CommandInfo(COMMAND_GET_CONFIG,
                                        "Gets configuration value.",
                                        new String[]{"configuration path", "Path must start with CP-ENERGY/ (e.g. CP-ENERGY/METER1/METER_ACTIVE)"});

        commands[i++] = new CommandInfo(COMMAND_MOUNT_IN,
                                        "Mounts internal point.",
                                        new String[]{"shareName", "see API for EnergyService.mountInternalPoint()"});
        commands[i++] = new CommandInfo(COMMAND_MOUNT_EX,
                                        "Mounts external point.",
                                        new String[]{"shareName", "see API for EnergyService.mountExternalPoint()"});


        // The 0 to 39 range is not checked here; the datapoint layer decides what happens outside
        // it.
        commands[i++] = new CommandInfo(COMMAND_DP_GET,
                                        "Gets the data point value.",
                                        new String[]{"dp number", "<0-39>"});
        commands[i++] = new CommandInfo(COMMAND_DP_SEND,
                                        "Send KNX Data-Point.",
                                        new String[]{"dp number", "<0-39>", "dp value", "double value"});
        commands[i++] = new CommandInfo(COMMAND_DP_SET,
                                        "Updates the value of the datapoint but does not send KNX frame.",
                                        new String[]{"dp number", "<0-39>", "dp value", "double value"});

        // The forecast argument is parsed with Integer.parseInt, so "-1", "0" or "1" work but "+1"
        // fails on older runtimes and "1.0" always fails.
        commands[i++] = new CommandInfo(COMMAND_GUI_TARIFF,
                                        "Sets tariff information.",
                                        new String[]{"rate", "current rate in ct/kWh (e.g. 0,25)",
                                                     "timeLeft", "The time left the current rate is valid (e.g 1:28)",
                                                     "forecast", "An indication if the future rate will decrease (-1), stay constant (0) or increase (1)"});

        commands[i++] = new CommandInfo(COMMAND_GUI_ACTUAL,
                                        "Sets the actual consumption values.",
                                        new String[]{"currentConsumption", "in kW", "currentCosts", "in ct/h"});

        commands[i++] = new CommandInfo(COMMAND_GUI_TOTAL,
                                        "Sets the total consumption values.",
                                        new String[]{"accumulatedConsumption", "in kWh", "accumulatedCosts", "in Euro"});

        commands[i++] = new CommandInfo(COMMAND_GUI_STATS_ACTUAL,
                                        "Sets the statistics values for the actual consumption.",
                                        new String[]{"calculatedConsumption", "in kWh", "calculatedCosts", "in Euro"});

        commands[i++] = new CommandInfo(COMMAND_GUI_STATS_PREV_TOTAL,
                                        "Sets the statistics values for previous total period (e.g. whole 2008 year).",
                                        new String[]{"period", "the concrete period according the time-frame (e.g. 2008 for years or month name for months or week number for week ...", "periodConsumption", "in kWh", "periodCosts", "in Euro"});

        commands[i++] = new CommandInfo(COMMAND_GUI_STATS_PREV_RELATIVE,
                                        "Sets the statistics values for previous period relative to the current point of time (e.g. until 11/2008).",
                                        new String[]{"period", "the concrete period according the time-frame (e.g. 11/2008)", "periodConsumption", "in kWh", "periodCosts", "in Euro"});

        commands[i++] = new CommandInfo(COMMAND_GUI_STATS_SET_TOTAL,
                                        "Sets the statistics setpoint values for the total period (e.g. whole 2009 year).",
                                        new String[]{"period", "the concrete period according the time-frame (e.g. 2009 for years or month name for months or week number for week ...)", "periodConsumption", "in kWh"});

        commands[i++] = new CommandInfo(COMMAND_GUI_STATS_SET_RELATIVE,
                                        "Sets the statistics setpoint values for period relative to the current point of time (e.g. until 11/2009).",
                                        new String[]{"period", "the concrete period according the time-frame (e.g. 2009 for years or month name for months or week number for week ...)", "periodConsumption", "in kWh"});

        // The graph command accepts any even count, including zero arguments, which sends an empty
        // array to the GUI.
        commands[i++] = new CommandInfo(COMMAND_GUI_STATS_GRAPH,
                                        "Draws the statistics graph values for current and previous periods",
                                        new String[]{"[<value> <value>]+", ": total number of parameters must be n*2. The first n/2 parameters must be set to the currents values, the second n/2 parameters must be set to to the values of the previous period. e.g. {1.2 1.3 2.2 2.3}"});
    }

    /**
     * Checks if given String command is recognizable.
     *
     * @param command   the command to be checked
     * @return  the index of this command in the array of the commands supported by the application,
     *          -1 if the command is not recognizable.
     */
    protected int checkCommand(String command) {
        // Matching ignores case only here; executeCommand compares names exactly, so "LGUI" is
        // found by this method but answered with "No such command!".
        command = command.toLowerCase();
        int size = commands.length;
        for (int i = 0; i < size; i++) {
            String[] names = commands[i].getNames();
            for (int j = 0, len = names.length; j < len; j++) {
                if (command.equals(names[j])) {
                    return i;
                }
            }
        }

        // Callers must treat -1 as unknown; it is never a valid index.
        return -1;
    }

    /**
    * Executes automatically defined here commands
    *
    * @param   command the command name
    * @param   args the command arguments
    * @param   ps the PrintStream where all output must be dumped
    */
   public void executeCommand(String command, String[] args, PrintStream ps) {
       // The stream is kept so the listener callbacks below print to the console of the last
       // command; before any command has run it is null and those callbacks would throw
       // NullPointerException.
       this.ps = ps;
       // The variable holds the success text by default and is overwritten only on a known failure
       // path.
       String error = "Command '" + command + "' completed successfully";
       try {

           String param1 = null;
           // Missing and null first arguments both leave param1 null; commands that parse it then
           // fail with NumberFormatException, which the catch below reports.
           if (args.length > 0 && args[0] != null) {
               param1 = args[0];
           }

           // The service check comes before dispatch, so even unknown commands report "No energy
           // service" while the service is absent.
           if (energyService == null) {
               throw new RuntimeException("No energy service");
           }

           if (command.equals(COMMAND_LISTEN_GUI[0]) || command.equals(COMMAND_LISTEN_GUI[1])) {
               // Any value other than "off", including no argument, turns the listener on.
               if (param1 != null && param1.equalsIgnoreCase("off")) {
                   // Passing null is how the listener is removed; this relies on the service
                   // accepting null.
                   energyService.registerGUIListener(null);
               } else {
                   energyService.registerGUIListener(this);
               }
           } else if (command.equals(COMMAND_LISTEN_DP[0]) || command.equals(COMMAND_LISTEN_DP[1])) {
               if (param1 != null && param1.equalsIgnoreCase("off")) {
                   energyService.registerDPListener(null);
               } else {
                   energyService.registerDPListener(this);
               }
           } else if (command.equals(COMMAND_LISTEN_CONFIG[0]) || command.equals(COMMAND_LISTEN_CONFIG[1])) {
               if (param1 != null && param1.equalsIgnoreCase("off")) {
                   energyService.registerConfigurationListener(null);
               } else {
                   energyService.registerConfigurationListener(this);
               }
           } else if (command.equals(COMMAND_MUC_CONNECT[0]) || command.equals(COMMAND_MUC_CONNECT[1])) {
               energyService.mucConnected();
           } else if (command.equals(COMMAND_MUC_DISCONNECT[0]) || command.equals(COMMAND_MUC_DISCONNECT[1])) {
               energyService.mucDisconnected();
           } else if (command.equals(COMMAND_MESSAGE_INFO[0]) || command.equals(COMMAND_MESSAGE_INFO[1])) {
               int code = Integer.parseInt(param1);
               energyService.showInfoMessageDialog(code);
           } else if (command.equals(COMMAND_MESSAGE_WARNING[0]) || command.equals(COMMAND_MESSAGE_WARNING[1])) {
               int code = Integer.parseInt(param1);
               energyService.showWarningMessageDialog(code);
           } else if (command.equals(COMMAND_MESSAGE_ERROR[0]) || command.equals(COMMAND_MESSAGE_ERROR[1])) {
               int code = Integer.parseInt(param1);
               energyService.showErrorMessageDialog(code);
           } else if (command.equals(COMMAND_GET_CONFIG[0]) || command.equals(COMMAND_GET_CONFIG[1])) {

               // A null path goes to the service unchanged.
               Object result = energyService.getConfigurationValue(param1);
               ps.println("current config value: " + result);
           } else if (command.equals(COMMAND_MOUNT_IN[0]) || command.equals(COMMAND_MOUNT_IN[1])) {

               // The mount is inspected and then released at once; it is not kept open for later
               // commands.
               FSMount result = energyService.mountInternalPoint(param1);
               ps.println("mount successfull: " + result.isMounted());
               ps.println("mount type: " + result.getTargetType());
               ps.println("mount target path: " + result.getTargetPath());
               ps.println("mount local path: " + result.getLocalPath());
               // If unmount throws, "mount unmounted" is not printed and the error path reports
               // the exception.
               result.unmount();
               ps.println("mount unmounted");
           } else if (command.equals(COMMAND_MOUNT_EX[0]) || command.equals(COMMAND_MOUNT_EX[1])) {

               FSMount result = energyService.mountExternalPoint(param1);
               ps.println("mount successfull: " + result.isMounted());
               ps.println("mount type: " + result.getTargetType());
               ps.println("mount target path: " + result.getTargetPath());
               ps.println("mount local path: " + result.getLocalPath());
               result.unmount();
               ps.println("mount unmounted");
           } else if (command.equals(COMMAND_DP_GET[0]) || command.equals(COMMAND_DP_GET[1])) {

                EnergyDatapoints dps = energyService.getDatapoints();
                int dpId = Integer.parseInt(param1);

                // The read value is printed under the same label used by the config command.
                Object result = dps.getDatapoint(dpId);
                ps.println("current config value: " + result);
           } else if (command.equals(COMMAND_DP_SEND[0]) || command.equals(COMMAND_DP_SEND[1])) {

                EnergyDatapoints dps = energyService.getDatapoints();
                int dpId = Integer.parseInt(param1);
                // A second argument is required; without it, args[1] throws
                // ArrayIndexOutOfBoundsException, which is reported as a command error.
                Double dpData = new Double(args[1]);
                dps.sendDatapoint(dpId, dpData);
                ps.println("sent datapoint " + dpId + ", value: " + dpData);
           } else if (command.equals(COMMAND_DP_SET[0]) || command.equals(COMMAND_DP_SET[1])) {

               EnergyDatapoints dps = energyService.getDatapoints();
               int dpId = Integer.parseInt(param1);
               Double dpData = new Double(args[1]);
               dps.setDatapoint(dpId, dpData);
               ps.println("set datapoint " + dpId + ", value: " + dpData);
           } else if (command.equals(COMMAND_GUI_TARIFF[0]) || command.equals(COMMAND_GUI_TARIFF[1])) {
               EnergyGUI gui = getGUI();
               gui.setTariff(param1, args[1], Integer.parseInt(args[2]));
           } else if (command.equals(COMMAND_GUI_ACTUAL[0]) || command.equals(COMMAND_GUI_ACTUAL[1])) {
               EnergyGUI gui = getGUI();
               gui.setActualValues(param1, args[1]);
           } else if (command.equals(COMMAND_GUI_TOTAL[0]) || command.equals(COMMAND_GUI_TOTAL[1])) {
               EnergyGUI gui = getGUI();
               gui.setTotalValues(param1, args[1]);
           } else if (command.equals(COMMAND_GUI_STATS_ACTUAL[0]) || command.equals(COMMAND_GUI_STATS_ACTUAL[1])) {
               EnergyGUI gui = getGUI();
               gui.setStatisticsActual(param1, args[1]);
           } else if (command.equals(COMMAND_GUI_STATS_PREV_TOTAL[0]) || command.equals(COMMAND_GUI_STATS_PREV_TOTAL[1])) {
               EnergyGUI gui = getGUI();
               gui.setStatisticsPreviousTotal(param1, args[1], args[2]);
           } else if (command.equals(COMMAND_GUI_STATS_PREV_RELATIVE[0]) || command.equals(COMMAND_GUI_STATS_PREV_RELATIVE[1])) {
               EnergyGUI gui = getGUI();
               gui.setStatisticsPreviousRelative(param1, args[1], args[2]);
           } else if (command.equals(COMMAND_GUI_STATS_SET_TOTAL[0]) || command.equals(COMMAND_GUI_STATS_SET_TOTAL[1])) {
               EnergyGUI gui = getGUI();
               gui.setStatisticsSetpointTotal(param1, args[1]);
           } else if (command.equals(COMMAND_GUI_STATS_SET_RELATIVE[0]) || command.equals(COMMAND_GUI_STATS_SET_RELATIVE[1])) {
               EnergyGUI gui = getGUI();
               gui.setStatisticsSetpointRelative(param1, args[1]);
           } else if (command.equals(COMMAND_GUI_STATS_GRAPH[0]) || command.equals(COMMAND_GUI_STATS_GRAPH[1])) {
                // An odd count sets the error text and draws nothing; for example, three values
                // are rejected while four are drawn.
                if (args.length % 2 != 0) {
                    error = "Number of parameters must be n*2 (even)!";
                } else {
                    // Parsing runs before the GUI is looked up, so a bad number is reported even
                    // when no GUI is shown.
                    double[] values = toDoubles(args);
                    EnergyGUI gui = getGUI();
                    gui.setStatisticsGraphValues(values);
                }
           } else {
               error = "No such command!";
           }
           // This prints either the success text or the error text set above.
           ps.println(error);
       } catch (Throwable t) {
           error = "Error occured while executing command '" + command + "' : " + t.getMessage();
           ps.println(error);
           t.printStackTrace(ps);
       }
   }

    /*
     ****************************************
     *           Helper                     *
     ****************************************
     */

    private EnergyGUI getGUI() {
        // A null GUI means it is not currently displayed; turning that into an exception lets
        // every GUI command share one error path.
        EnergyGUI gui = energyService.getGUI();
        if (gui == null) {
            throw new RuntimeException("Energy GUI is not shown!");
        }
        return gui;
    }

    private double[] toDoubles(String[] args) {
        // Every argument is parsed in order; the first bad one throws and no values are returned.
        double[] values = new double[args.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = Double.parseDouble(args[i]);
        }
        return values;
    }

    /**
     * Return all available commands
     *
     * @return the array of available commands
     */
    public CommandInfo[] getCommandsInfo() {
        return commands;
    }

    /**
     * Returns current group help message
     *
     * @return the help message
     */
    public String getGroupHelpMessage() {
        return "Holds the pluggable commands of the Energy Application";
    }

    /**
     * Returns the group name
     *
     * @return the group name
     */
    public String getGroupName() {
        return "energy";
    }

    /*
    ***************************************************
    *                                                 *
    *            Debug methods                        *
    *                                                 *
    ***************************************************
    */
    private void dumpTest(PrintStream ps, Object object) {
      // This pads the line to a 100-character column before the arrow; longer text is printed
      // without padding.
      StringBuffer buffer = new StringBuffer(100);
      buffer.append("object: '" + object + "'");
      ps.print(buffer);
      if (buffer.length() < 100) {
        ps.print(getSpaces(100 - buffer.length()));
      }
      ps.println(" -> " + object);
    }

    private static String getSpaces(int num) {
      // Strings are joined in a loop, which costs quadratic time; this is acceptable for at most
      // 100 spaces.
      String res = "";
      for (int i = 0; i < num; i++) {
        res += " ";
      }
      return res;
    }

    /*
     ****************************************
     *        EnergyGUIListener             *
     ****************************************
     */

    /**
     * Called if user closed application.
     */
    public void applicationGUIClosing() {
        // All callbacks below print to the stream of the most recent command and depend on a
        // command having run first.
        ps.println("applicationGUIClosing()");
    }

    /**
     * Called when user calls show application GUI action.
     */
    public void applicationGUIShowing() {
        ps.println("applicationGUIShowing()");
    }

    /**
     * Called if user changed the energy form.
     *
     * @param meterID   the ID of the meter
     * @param energyFormType    the type of the energy form
     * @param userFriendlyName  the name of the energy type (friendly/user-readable name)
     */
    public void energyFormChanged(String meterID, int energyFormType, String userFriendlyName) {
        ps.println("energyFormChanged(" + meterID + "," + energyFormType + "," + userFriendlyName + ")");
    }


    /**
     * Called to read tariff history from the mount point and given fileName.
     *
     * @param mountPoint    the mount point to be used
     * @param selectedFileName  the name of the file or folder to read tariff history from
     * @see EnergyService#mountInternalPoint(String)
     * @see EnergyService#mountExternalPoint(String)
     */
    public void readTariffHistory(FSMount mountPoint, String selectedFileName) {
        ps.println("readTariffHistory(" + mountPoint + "," + selectedFileName + ")");
        try {
            // The listener owns the mount it receives and releases it once the call has been
            // logged.
            mountPoint.unmount();
        } catch (IOException e) {
            // An unmount failure is printed to standard error, not to the command stream.
            e.printStackTrace();
        }
    }

    /**
     * Called to write tariff history in to the mount point and given folder name.
     *
     * @param mountPoint    the mount point to be used
     * @param selectedFolderName    the name of the folder to write tariff history to
     * @see EnergyService#mountInternalPoint(String)
     * @see EnergyService#mountExternalPoint(String)
     */
    public void writeTariffHistory(FSMount mountPoint, String selectedFolderName) {
        ps.println("writeTariffHistory(" + mountPoint + "," + selectedFolderName + ")");
        try {
            mountPoint.unmount();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Called if user changed the time-frame period type of the statistics.
     *
     * @param periodType    the type of the observation period
     */
    public void observationPeriodChanged(int periodType) {
        ps.println("observationPeriodChanged(" + periodType + ")");
    }

    /**
     * Called when user calls show consumption page action.
     */
    public void pageConsumptionShowing() {
        ps.println("pageConsumptionShowing()");
    }

    /**
     * Called when user calls show statistics page action.
     */
    public void pageStatisticsShowing() {
        ps.println("pageStatisticsShowing()");
    }


    /*
     ****************************************
     *            DPListener            *
     ****************************************
     */

    /**
     * Called to handle data-point request with the given data-point ID and data.
     * @param dpID  the data-point ID (0 - 39)
     * @param data  the data that will be handled for the data-point.
     */
    public void handleRequest(int dpID, Object data) {
        ps.println("handleRequest(" + dpID + "," + data + ")");
    }


    /*
     ****************************************
     *            ConfigurationListener     *
     ****************************************
     */
    /**
     * Called if the corresponding configuration element is updated.
     */
    public void configurationUpdated() {
        ps.println("configurationUpdated()");
    }


   /*
    ****************************************
    *            Service Tracker           *
    ****************************************
    */

   /**
    * Called by service tracker. Used to obtain Energy Service.
    *
    * @param     reference the referenced service
    */
    public Object addingService(ServiceReference reference) {
        // The tracker only offers EnergyService references, so the check below guards the cast;
        // the object is returned even when it does not match, so the tracker keeps tracking it.
        Object service = bc.getService(reference);
        if (service instanceof EnergyService) {
            // The most recently added service wins; a second registration replaces the first one
            // here.
            energyService = (EnergyService) service;
            String path = "CP-ENERGY/MUC_IP";
            // The value read here is thrown away; the call only contacts the new service once at
            // bind time.
            energyService.getConfigurationValue(path);

        }

        return service;
    }

    /**
     * Called by service tracker. Used to release Energy Service if
     * corresponding energy service is unregistered.
     *
     * @param reference   the referenced service
     * @param service  object returned by addingService().
     */
    public void removedService(ServiceReference reference, Object service) {
        // Any removed EnergyService clears the field, even if a different instance is the one
        // currently held.
        if (service instanceof EnergyService) {
            energyService = null;
        }
    }

    /**
     * Property changes need no action because the held reference stays valid.
     */
    public void modifiedService(ServiceReference reference, Object service) {
    }
}
