/*
 * Provides the console command group "bje" for inspecting and changing configuration, state,
 * mounts, group addresses and diagnostics on a running panel. executeCommand matches the command
 * word and hands the argument words to one private handler. Each handler looks up the OSGi
 * services it needs through the bundle context at call time and prints results or errors to the
 * given stream. Handlers that address one configurable parse their words with the inner Params
 * class and resolve the target through getCPConfigurable. State kept across calls is the list of
 * mounts made by mount (ids are positions in it), the firmware event registration toggled by fe,
 * and the group-address listener created in the constructor and released by destroy.
 */
package test.bje.cp.tool;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.KShell;
import com.zennotec.cp.sys.automation.ConfigManipulator;
import com.zennotec.cp.sys.automation.PeriodicalTimer;
import com.zennotec.cp.sys.automation.SequenceManipulator;
import com.zennotec.cp.sys.config.CPConfigManager;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.CPState;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.zennotec.cp.sys.dpe.DPFunction;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;
import com.zennotec.cp.sys.firmware.FSMount;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zennotec.cp.sys.net.WLAN;
import com.zennotec.cp.sys.net.WLANScanner;
import com.zennotec.cp.sys.rm.client.CPClient;
import com.zennotec.cp.sys.utils.ConfigDBUtils;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.CurrentTime;
import com.zennotec.cp.sys.utils.DateUtils;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zalnoren.mgui.Env;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PCommandsUtils;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.metatype.ObjectClassDefinitionEx;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Implements the pluggable command contract: the group name, the help text and the CommandInfo
 * table describe the commands, and executeCommand carries them out.
 */
public class ConfigTool implements PluggableCommands {

    public static final String GROUP_NAME = "bje";
    public static final String HELP = "This group enabled bje config commands";

    /**
     * Command words compared in executeCommand; every single-string name is matched exactly except
     * the two export commands, and several commands also accept short aliases written only in
     * executeCommand, such as "ls", "uc", "up", "gp", "mm", "mp", "mr", "mt" and "gcs".
     */
    public static final String LIST_COMMAND = "list";
    public static final String TREE_COMMAND = "tree";
    public static final String DELETE_ALL_COMMAND = "deleteall";
    public static final String RESET_ALL_COMMAND = "resetall";
    public static final String RESET_CP_COMMAND = "resetcp";

    public static final String HIDE_CP_COMMAND = "hidecp";
    public static final String SHOW_CP_COMMAND = "showcp";
    public static final String IDENTIFY_CP_COMMAND = "identify";
    public static final String MOUSE_CURSOR = "mouse";
    
    public static final String CONFIG_COMMAND = "config";
    public static final String EXPORT_CONFIG_COMMAND = "exportconfig";
    public static final String EXPORT_CONFIG_COMMAND_SHORT = "ec";
    
    public static final String UPDATE_COMMAND = "update";
    public static final String CREATE_COMMAND = "create";
    public static final String DELETE_COMMAND = "delete";
    public static final String RESET_COMMAND = "reset";
    
    public static final String LOAD_COMMAND = "load";
    public static final String STATE_COMMAND = "state";
    
    public static final String TREE_STATE_COMMAND = "statetree";
    public static final String EXPORT_STATE_COMMAND = "exportstate";
    public static final String EXPORT_STATE_COMMAND_SHORT = "es";
    
    public static final String UPDATE_CONFIG_COMMAND = "updateconfig";
    public static final String UPDATE_PROPERTY_COMMAND = "updateproperty";
    public static final String GET_PROPERTY_COMMAND = "getproperty";
    
    public static final String IMPORT_PROJECT_COMMAND = "importproject";
    public static final String EXPORT_PROJECT_COMMAND = "exportproject";

    public static final String COMPARE_ZIPS_COMMAND = "compare";
    
    public static final String MOUSE_MOVE_COMMAND = "mousemove";
    public static final String MOUSE_PRESS_COMMAND = "mousepress";
    public static final String MOUSE_RELEASE_COMMAND = "mouserelease";
    public static final String MOUSE_TOUCH_COMMAND = "mousetouch";
    
    public static final String GET_CURRENT_SCREEN_COMMAND = "getcurrentscreen";
    public static final String SET_TIME_LAPSE_COMMAND = "settimelapse";
    public static final String SCAN_WLAN_COMMAND = "scanw";
    public static final String NTP_COMMAND = "ntp";
    
    /**
     * The array-valued names hold the long form at index 0 and, for two-element arrays, a short
     * alias at index 1; executeCommand reads both indexes of the two-element arrays and only index
     * 0 of the one-element ones, and getCommandsInfo passes the whole array as the names.
     */
    public static final String[] MOUNT_COMMAND =		{"mount", "m"};
    
    public static final String[] MOUNTG_COMMAND =		{"getmounts", "gm"};
    public static final String[] MOUNTALLG_COMMAND =		{"getallmounts", "gam"};
    public static final String[] MOUNTLS_COMMAND =		{"mountls", "mls"};
    public static final String[] UNMOUNT_COMMAND =		{"unmount", "um"};
    public static final String[] LOCALPATH_COMMAND =	{"locpath", "lp"};
    public static final String[] TARGETPATH_COMMAND =	{"tarpath", "tp"};
    
    public static final String[] INFO_COMMAND =			{"info"};
    public static final String[] FEVENTS_COMMAND =		{"fe"};
    public static final String[] UPDATEOS_COMMAND =		{"updateos"};
    public static final String[] DATE_COMMAND =			{"date"};
    public static final String[] GA_COMMAND =			{"ga"};
    
    public static final String[] SNAPSHOT_COMMAND =			{"snapshot", "ss"};
    public static final String[] STACKTRACE_COMMAND =		{"threads", "th"};
    public static final String[] HEAP_DUMP_COMMAND =		{"heap"};
    
    public static final String[] CURRENT_TIME_COMMAND =		{"currentime", "ct"};
    public static final String[] IDENTIFY_REMOTE_PANEL_COMMAND =	{"irp"};
    
    public static final String[] LOADF_COMMAND =		{"loadfun", "lf"};
    public static final String[] TIMERS_COMMAND =		{"timers", "tm"};
    
    
    /**
     * Mounts made by the mount command, in order of creation; the id used by getmounts, mls, lp,
     * tp and um is the position in this vector, so unmounting id 0 shifts every later mount down
     * by one id.
     */
    private Vector mounts = new Vector();
    
    /**
     * Null while unsubscribed; fevents switches it between null and a live registration, so there
     * is at most one firmware subscription per tool instance.
     */
    private ServiceRegistration fhEvents; // firmware events subscription
    private BundleContext bc = null;
    /**
     * Used by the ga command for -history, -watch and -nowatch; it is created once per tool in the
     * constructor and set to null in destroy.
     */
    private GAListener gaListener;
    
    /**
     * The context is kept for every later service lookup; no service is fetched here, so each
     * command sees whatever is registered at the moment it runs.
     */
    public ConfigTool(BundleContext bc) {
        this.bc = bc;
        this.gaListener = new GAListener(bc);
    }
    
    /**
     * Registers the handler under the EventHandler interface with a one-element topic array as the
     * event.topics property, which is the property the OSGi Event Admin matches on; a trailing '*'
     * in the topic matches every topic under that prefix, and the returned registration is what
     * later unregisters the handler.
     */
    private ServiceRegistration registerEventHandler(EventHandler h, String topic) {
        String[] topics = new String[] { topic };
        Hashtable props = new Hashtable(2);
        props.put(EventConstants.EVENT_TOPIC, topics);
        return bc.registerService(EventHandler.class.getName(), h, (Dictionary)props);
    }

    /**
     * Dispatches through one if-else chain in which the first matching branch wins. Most handlers
     * have their own try that prints either only the message or the full stack trace to out, and
     * the confirmation text after a handler, such as "updated.", is printed only when it returns
     * without throwing. Handlers called without an inner try, such as ga, ntp, the loadfun and
     * timers commands, rely on the outer catch, which prints the stack trace to out.
     */
    public void executeCommand(String command, String[] args, PrintStream out) {
        try {
            // "ls" is an alias; a failure here prints only the exception message, not the trace.
            if (command.equals(LIST_COMMAND) || command.equals("ls")) {
                try { listCPConfigurables(args, out); } catch (Exception e) { out.println(e.getMessage()); }
            }
            else if (command.equals(TREE_COMMAND)) {
                try { showConfigTree(args, out); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(CONFIG_COMMAND)) {
                try { showConfig(args, out); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(STATE_COMMAND)) {
                try { showState(args, out); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(TREE_STATE_COMMAND)) {
                try { showStateTree(args, out); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(UPDATE_COMMAND)) {
                try { updateConfig(args, out); out.println("updated."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equalsIgnoreCase(EXPORT_CONFIG_COMMAND) || command.equalsIgnoreCase(EXPORT_CONFIG_COMMAND_SHORT)) {
                try { exportConfig(args, out); out.println("exported."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equalsIgnoreCase(EXPORT_STATE_COMMAND) || command.equalsIgnoreCase(EXPORT_STATE_COMMAND_SHORT)) {
                try { exportState(args, out); out.println("exported."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(DELETE_COMMAND)) {
                try { deleteApplication(args, out); out.println("deleted."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(CREATE_COMMAND)) {
                try { createApplication(args, out); out.println("create."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(LOAD_COMMAND)) {
                try { loadConfigFromDB(args, out); out.println("loaded."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(RESET_COMMAND)) {
                try { reset(args, out); out.println("reset."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(DELETE_ALL_COMMAND)) {
                try { deleteAllApplications(args, out); out.println("deleted."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(RESET_ALL_COMMAND)) {
                try { resetAllApplications(args, out); out.println("reset."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(UPDATE_CONFIG_COMMAND)  || command.equals("uc")) {
                try { updateConfigNode(args, out); out.println("updated."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(UPDATE_PROPERTY_COMMAND) || command.equals("up")) {
                try { updateProperty(args, out); out.println("updated."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(GET_PROPERTY_COMMAND) || command.equals("gp")) {
                try { getProperty(args, out); out.println("get."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(IMPORT_PROJECT_COMMAND)) {
                try { importZIP(args, out); out.println("imported."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(EXPORT_PROJECT_COMMAND)) {
                try { exportZIP(args, out); out.println("exported."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(RESET_CP_COMMAND)) {
                try { resetCP(args, out); out.println("reset."); } catch (Exception e) { e.printStackTrace(out); }
            }
            else if (command.equals(COMPARE_ZIPS_COMMAND)) {
                // Unlike most branches, a failed compare prints only the exception message;
                // compareZIPs puts its lists of mismatched entries into that message, so this is
                // where they reach the console, and "compared." appears only when nothing
                // differed.
                try { compareZips(args, out); out.println("compared."); } catch (Exception e) { out.println(e.getMessage()); }
            }
            else if (command.equals(HIDE_CP_COMMAND)) {
                try { 
                	// A missing KShell service is reported as text instead of being thrown;
                	// exceptions from the shell print only their message.
                	KShell shell = getKShellService();
                    if (shell != null)
                    {
                    	shell.hideComfortPanelWindow();
                    	out.println("Comfort Panel hidden."); 
                    }
                    else
                    	out.println("KShell service is not available");
                    } 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(SHOW_CP_COMMAND))
            {
                try { 
                	KShell shell = getKShellService();
                    if (shell != null)
                    {
                    	shell.showComfortPanelWindow();
                    	out.println("Comfort Panel shown."); 
                    }
                    else
                    	out.println("KShell service is not available");
                    } 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(IDENTIFY_CP_COMMAND))
            {
            	// This branch has no inner try and prints nothing itself: a missing shell is
            	// silently skipped, and an exception from identifyPanel is printed by the outer
            	// catch.
            	KShell shell = getKShellService();
                if (shell != null)
                	shell.identifyPanel();
            }
            else if (command.equals(MOUSE_CURSOR))
            {
            	// With no argument the current cursor visibility is inverted; with one, new
            	// Boolean(...) yields true only for "true" in any letter case, so words like "yes"
            	// or "1" hide the cursor.
            	Env env = Env.getShared(); 
                boolean value = !env.isCursorVisible();
                if (args.length > 0 && args[0] != null)
                	value = new Boolean(args[0]).booleanValue();
                env.setCursorVisible(value);
                out.println("mouse cursor " + (value ? "shown." : "hidden."));
            }
            else if (command.equals(MOUSE_MOVE_COMMAND) || command.equals("mm"))
            {
                try { 
                	mouseMove(args, out);
                	out.println("mouse moved."); 
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(MOUSE_PRESS_COMMAND) || command.equals("mp"))
            {
                try { 
                	mousePress(args, out);
                	out.println("mouse pressed."); 
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(MOUSE_RELEASE_COMMAND) || command.equals("mr"))
            {
            	try { 
                	mouseRelease(args, out);
                	out.println("mouse released."); 
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(MOUSE_TOUCH_COMMAND) || command.equals("mt"))
            {
            	try { 
                	mouseTouch(args, out);
                	out.println("mouse touched."); 
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(GET_CURRENT_SCREEN_COMMAND) || command.equals("gcs"))
            {
                try { 
                	getCurrentScreen(args, out);
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(SET_TIME_LAPSE_COMMAND))
            {
            	try { 
                	 setTimeLapse(args, out);
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }
            else if (command.equals(SCAN_WLAN_COMMAND))
            {
            	try { 
                	 scanWLAN(out);
                	} 
                catch (Exception e) 
                { 
                	out.println(e.getMessage()); 
                }
            }else if(command.equals(MOUNT_COMMAND[0]) || command.equals(MOUNT_COMMAND[1])) {
				try {
					mount(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(MOUNTG_COMMAND[0]) || command.equals(MOUNTG_COMMAND[1])) {
				try {
					getmounts(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(MOUNTLS_COMMAND[0]) || command.equals(MOUNTLS_COMMAND[1])) {
				try {
					lsmount(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(UNMOUNT_COMMAND[0]) || command.equals(UNMOUNT_COMMAND[1])) {
				try {
					unmount(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(LOCALPATH_COMMAND[0]) || command.equals(LOCALPATH_COMMAND[1])) {
				try {
					lpath(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(TARGETPATH_COMMAND[0]) || command.equals(TARGETPATH_COMMAND[1])) {
				try {
					tpath(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(MOUNTALLG_COMMAND[0]) || command.equals(MOUNTALLG_COMMAND[1])) {
				try {
					getAllMounts(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(INFO_COMMAND[0])) {
				try {
					info(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(FEVENTS_COMMAND[0])) {
				try {
					fevents(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(UPDATEOS_COMMAND[0])) {
				try {
					updateos(args, out);
				} catch (Exception e) {
					out.println(e.getMessage());
				}
			} else if(command.equals(DATE_COMMAND[0])) {
				try {
					date(args, out);
				} catch (Exception e) {
					// Here the trace goes to the JVM's standard error and only the message goes to
					// out, e.g. the NumberFormatException text for a non-numeric hour.
					e.printStackTrace();
					out.println(e.getMessage());
				}
			} else if(command.equals(GA_COMMAND[0])) {
				// These handlers have no try of their own in this chain; whatever they throw ends
				// in the outer catch below.
				gaCommand(args, out);
			} else if(command.equals(NTP_COMMAND)) {
				ntpCommand(args, out);
			} else if(command.equals(SNAPSHOT_COMMAND[0]) || command.equals(SNAPSHOT_COMMAND[1])) {
				snapshot(out);
			} else if(command.equals(STACKTRACE_COMMAND[0]) || command.equals(STACKTRACE_COMMAND[1])) {
				dumpStackTraces(out);
			} else if(command.equals(HEAP_DUMP_COMMAND[0])) {
				dumpJavaHeap(out);
			} else if(command.equals(CURRENT_TIME_COMMAND[0]) || command.equals(CURRENT_TIME_COMMAND[1])) {
				currentTime(out);
			} else if(command.equals(IDENTIFY_REMOTE_PANEL_COMMAND[0])) {
				indentifyRemotePanel(args, out);
			} else if(command.equals(LOADF_COMMAND[0]) || command.equals(LOADF_COMMAND[1])) {
				loadFunctions(args, out);
			} else if(command.equals(TIMERS_COMMAND[0]) || command.equals(TIMERS_COMMAND[1])) {
				getRunningTimers(args, out);
			} else {
                // Reached for any word not matched above, including correct words in the wrong
                // case for the exactly-compared commands.
                out.println("Unknown command!");
            }
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    public CommandInfo[] getCommandsInfo() {
        // The array has exactly 51 slots, and one CommandInfo is written into each of them in
        // order, so adding a command means raising the size, otherwise the next i++ assignment
        // throws ArrayIndexOutOfBoundsException. Each parameter array alternates a parameter name
        // and its description.
        CommandInfo[] commands = new CommandInfo[51];
        int i = 0;
        // Only the names given here appear in help; the inline aliases accepted by executeCommand,
        // such as "ls" or "mm", are not listed.
        commands[i++] = new CommandInfo(new String[]{LIST_COMMAND}, "List all CPConfigurable", new String[0]);
        commands[i++] = new CommandInfo(new String[]{CONFIG_COMMAND}, "Show config of CPConfigurable", new String[] {"configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable"});
        commands[i++] = new CommandInfo(new String[]{TREE_COMMAND}, "Show config of CPConfigurable", new String[] {"configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable", "false", " optional - not print props, just tree"});
        commands[i++] = new CommandInfo(new String[]{STATE_COMMAND}, "Show state of CPConfigurable", new String[] {"configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable"});
        commands[i++] = new CommandInfo(new String[]{TREE_STATE_COMMAND}, "Show state of CPConfigurable", new String[] {"configType", "the config type of CPConfigurable", "instanceId", "the instacneId of CPConfigurable", "false", " optional - not print props, just tree"});
        commands[i++] = new CommandInfo(new String[]{UPDATE_COMMAND}, "Full config update of CPConfigurable from file. Restart application bundle if config contains automation configuration.", 
                new String[] {"configType", "the config type of CPConfigurable",
                              "instanceId", "the instacneId of CPConfigurable",
                              "-f", "Define xml file",
                              "file", "Config xml file"});
        commands[i++] = new CommandInfo(new String[]{EXPORT_CONFIG_COMMAND, EXPORT_CONFIG_COMMAND_SHORT}, "Export config of CPConfigurable to file", 
                new String[] {"configType", "the config type of CPConfigurable", 
                              "instanceId", "the instacneId of CPConfigurable",
                              "-f", "Define xml file",
                              "file", "Config xml file"});
        commands[i++] = new CommandInfo(new String[]{EXPORT_STATE_COMMAND, EXPORT_STATE_COMMAND_SHORT}, "Export state of CPConfigurable to file", 
                new String[] {"configType", "the config type of CPConfigurable", 
                              "instanceId", "the instacneId of CPConfigurable",
                              "-f", "Define xml file",
                              "file", "State xml file"});
        commands[i++] = new CommandInfo(new String[]{CREATE_COMMAND}, "Create KApplication and set config from file", 
                new String[] {"configType", "the config type of KApplication", 
                              "instanceId", "the instacneId of KApplication",
                              "-f", "Define xml file",
                              "file", "Config xml file"});
        commands[i++] = new CommandInfo(new String[]{RESET_COMMAND}, "Reset CPConfigurable - call setConfig(null)",
                new String[] {"configType", "the config type of CPConfigurable", 
                              "instanceId", "the instacneId of CPConfigurable"});
        commands[i++] = new CommandInfo(new String[]{DELETE_COMMAND}, "Delete KApplication", 
                new String[] {"configType", "the config type of KApplication", 
                              "instanceId", "the instacneId of KApplication"});
        commands[i++] = new CommandInfo(new String[]{LOAD_COMMAND}, "Load config of CPConfigurable from DB", 
                new String[] {"configType", "the config type of CPConfigurable", 
                              "instanceId", "the instacneId of CPConfigurable"});
        commands[i++] = new CommandInfo(new String[]{UPDATE_CONFIG_COMMAND}, "Partial update config of CPConfigurable. Restart application bundle if config contains automation configuration.", 
                new String[] {"configType", "the config type of CPConfigurable",
                              "instanceId", "the instacneId of CPConfigurable",
                              "-t", "Definde tree",
                              "tree", "Tree of the config slash '/' sperated. e.g CP-WELCOME/NODE1",
                              "-f", "Define config xml file",
                              "file", "Config xml file"});
        commands[i++] = new CommandInfo(new String[]{GET_PROPERTY_COMMAND}, "Get config property of CPConfigurable",
                new String[] {"configType", "the config type of CPConfigurable",
                              "instanceId", "the instacneId of CPConfigurable",
                              "-t", "Definde tree",
                              "tree", "Tree of the config slash '/' sperated. e.g CP-WELCOME/NODE1",
                              "key", "Property key"});
        commands[i++] = new CommandInfo(new String[]{UPDATE_PROPERTY_COMMAND}, "Update config property of CPConfigurable. Restart application bundle if config contains automation configuration.",  
                new String[] {"configType", "the config type of CPConfigurable.",
                              "instanceId", "the instacneId of CPConfigurable",
                              "-t", "Definde tree",
                              "tree", "Tree of the config slash '/' sperated. e.g CP-WELCOME/NODE1",
                              "key", "Property key",
                              "value", "Property value",
                              "-type", "Define property type",
                              "type", "Type of the property (string|int|byte|boolean|long|double|float)"});
        commands[i++] = new CommandInfo(new String[]{DELETE_ALL_COMMAND}, "Delete all KApplications", new String[0]);
        commands[i++] = new CommandInfo(new String[]{RESET_ALL_COMMAND}, "Reset all CPConfigurable - call setConfig(null)", new String[0]);
        commands[i++] = new CommandInfo(new String[]{IMPORT_PROJECT_COMMAND}, "Import project ZIP",
                new String[] {"-f", "define project zip",
                              "file", "project zip file"});
        commands[i++] = new CommandInfo(new String[]{EXPORT_PROJECT_COMMAND}, "Export project ZIP",
                new String[] {"-f", "define project zip",
                              "file", "project zip file"});
        commands[i++] = new CommandInfo(new String[]{RESET_CP_COMMAND}, "Reset CP", new String[0]);
        commands[i++] = new CommandInfo(new String[]{COMPARE_ZIPS_COMMAND}, "Compare two project zip files",
                new String[] {"file1", "project zip file 1",
                              "file2", "project zip file 2",
                              "[-crc]", "compare crc",
                              "[-size]", "compare size"});
        commands[i++] = new CommandInfo(new String[]{HIDE_CP_COMMAND}, "Hide Comfort Panel GUI", new String[0]);
        commands[i++] = new CommandInfo(new String[]{SHOW_CP_COMMAND}, "Show Comfort Panel GUI", new String[0]);
        commands[i++] = new CommandInfo(new String[]{IDENTIFY_CP_COMMAND}, "Identify CP", new String[0]);
        commands[i++] = new CommandInfo(new String[]{MOUSE_CURSOR}, "Show hide mouse cursor", new String[] {"state", "true/false"});
        commands[i++] = new CommandInfo(new String[]{MOUSE_MOVE_COMMAND}, "Mouse move", 
                new String[] {"xpos1", "X1 position", 
                              "ypos1", "Y1 position",
                              "xpos2", "X2 position",
                              "ypos2", "Y2 position",
                              "spped", "speed"});
        commands[i++] = new CommandInfo(new String[]{MOUSE_PRESS_COMMAND}, "Mouse press",
                new String[] {"xpos", "X position",
                              "ypos", "Y position"});
        commands[i++] = new CommandInfo(new String[]{MOUSE_RELEASE_COMMAND}, "Mouse release",
                new String[] {"xpos", "X position",
                              "ypos", "Y position"});
        commands[i++] = new CommandInfo(new String[]{MOUSE_TOUCH_COMMAND}, "Mouse touch",
                new String[] {"xpos", "X position",
                              "ypos", "Y position",
                              "presstime", "press time"});
        commands[i++] = new CommandInfo(new String[]{GET_CURRENT_SCREEN_COMMAND}, "Get current screen", new String[0]);
        commands[i++] = new CommandInfo(new String[]{SET_TIME_LAPSE_COMMAND}, "Set time lapse", new String[] {"factor", "time lapse factor"});
        commands[i++] = new CommandInfo(new String[]{SCAN_WLAN_COMMAND}, "Scan for WLANs", new String[0]);
		// From here on the command-name arrays are passed whole, so help shows both the long and
		// the short form where an array has two.
		commands[i++] = new CommandInfo(MOUNT_COMMAND, "Mounts a network share, usb or sd card", new String[] {"target", "net, usb OR sd", "[netpath]", "network path of the share. Only for 'net'", "[user]", "user name for the share. Only for 'net'", "[pass]", "psswaord for the share. Only for 'net'"});
		commands[i++] = new CommandInfo(MOUNTG_COMMAND, "Gets the current mounts", new String[] {});
		commands[i++] = new CommandInfo(MOUNTLS_COMMAND, "List the mount directory", new String[] {"mid", "mount id"});
		commands[i++] = new CommandInfo(UNMOUNT_COMMAND, "Unmount", new String[] {"mid", "mount id"});
		commands[i++] = new CommandInfo(LOCALPATH_COMMAND, "Return the local path of the mount", new String[] {"mid", "mount id"});
		commands[i++] = new CommandInfo(TARGETPATH_COMMAND, "Return the target path of the mount", new String[] {"mid", "mount id"});
		commands[i++] = new CommandInfo(MOUNTALLG_COMMAND, "Return all current mounts", new String[] {});
		commands[i++] = new CommandInfo(INFO_COMMAND, "Return system info", new String[] {});
		commands[i++] = new CommandInfo(FEVENTS_COMMAND, "Enables/disables reception of Firmware events", new String[] {});
		commands[i++] = new CommandInfo(UPDATEOS_COMMAND, "Updates the os", new String[] {"file", "the os image file"});
		commands[i++] = new CommandInfo(DATE_COMMAND, "Changes system date", new String[] {"hh", "hours (0-23)", "mm", "minutes (0-59)", "ss", "seconds (0-59)", "DD", "day of month (0-31)", "MM", "month (1-12)", "YYYY", "year"});
		// The GA help text mirrors gaCommand: a '*' in the address selects the filtered listing,
		// otherwise the address must match a control unit id exactly.
		commands[i++] = new CommandInfo(GA_COMMAND, "Show Group Addresses and their values", new String[] {
					"[<GA>]", "Group Address. Can be a single GA like 1/2/3 or filter like: 1/2/* or '*'/1/0. If nothing is specified list all current Group Addresses.",
				    "-value", "If not specified display GA current value. If specified change the GA value with the entered parameters", 
				    " [<params>]", "If not specified show the required parameters to change the GA value. If specified change the value", 
				    "-history", "If specified display last 20 values of the specified GA.", 
					"-watch", "If specified dump immediately when GA value is changed of the specified GA.",
					"-nowatch", "Stop watching for value changes of the specified GA.",
					"-where", "Shows where is used the given Group Address",
					"-search", "Shows GA which type or info contains the specified word"
		            });
		commands[i++] = new CommandInfo(new String[] { NTP_COMMAND }, "Reads NTP time", new String[] {"server", "NTP server address"});
		commands[i++] = new CommandInfo(SNAPSHOT_COMMAND, "Save gui, state trees, and config trees", new String[] {"", "Save gui, state trees, and config trees"});
		commands[i++] = new CommandInfo(STACKTRACE_COMMAND, "Dumps Stack Traces of all threads for analyzing with IBM Thread and Monitor Dump Analyzer for Java", new String[] {"", ""});
		commands[i++] = new CommandInfo(HEAP_DUMP_COMMAND, "Dumps Java Heap for analyzing with IBM Diagnostic Tool Framework Adapter for Eclipse Memory Analyzer Tool", new String[] {"", ""});
		commands[i++] = new CommandInfo(IDENTIFY_REMOTE_PANEL_COMMAND, "Identify remote panel", new String[] {"host", "host", "[port]", "port default:2339"});
		commands[i++] = new CommandInfo(LOADF_COMMAND, "Loads all or requested Group Addresses.", new String[] {"[ga]", "list of group addresses, separated with space. a/b/c or NN format is supported. If nothing is specified loads all current Group Addresses."});
		commands[i++] = new CommandInfo(TIMERS_COMMAND, "Shows all running timers for requested app type.", new String[] {"<type>", "application type, e.g. CP-TPRG for WeeklyTimer or CP-ALARM for Alarm Clock"});
        return commands;
    }

    public String getGroupHelpMessage() {
        return HELP;
    }

    public String getGroupName() {
        return GROUP_NAME;
    }
    
    //
    // private methods
    //
    
    private void listCPConfigurables(String[] args, PrintStream out) throws Exception {
        // Prints two sections: applications known to the application manager, then every
        // registered CPConfigurable service. Application entries are cast to DefaultCPConfigurable
        // to read type and instance id, so an application of another class makes the cast throw
        // and the dispatcher prints only that message.
        out.println("\r\nAplications\r\n====================");
        Vector apps = getApplications();
        if (apps.size() != 0) {
            for (int i = 0; i < apps.size(); i++) {
                ApplicationService app = (ApplicationService)apps.elementAt(i);
                out.println(((DefaultCPConfigurable)app).getType() + " " + ((DefaultCPConfigurable)app).getInstanceId());
            }
        } else {
            out.println(" none");
        }
        out.println("\r\nServices\r\n====================");
        Vector services = getCPConfigurableServices();
        if (services.size() != 0) {
            for (int i = 0; i < services.size(); i++) {
                CPConfigurable cpConfigurable = (CPConfigurable)services.elementAt(i);
                out.println(cpConfigurable.getType() + " " + cpConfigurable.getInstanceId());
            }
        } else {
            out.println(" none");
        }
    }
    
    private void showConfig(String[] args, PrintStream out) throws Exception {
        // Params uppercases the type and adds "CP-" when absent, so "welcome 1" and "CP-WELCOME 1"
        // address the same configurable; on bad words it has already printed the reason, so the
        // handler just returns.
        Params params = new Params(args, out);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            // Prints the live config node through its toString; unlike the tree command, CP-EIB is
            // not read from the binary file here.
            out.println(app.getConfig());
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void showConfigTree(String[] args, PrintStream out) throws Exception {
        Params params = new Params(args, out);
        if (!params.isOk) return;
        
        // The optional word after type and instance switches property printing: "false" in any
        // case prints only the node tree. With no such word params.args[0] throws, which is
        // swallowed so properties stay on.
        boolean dumpProps = true;
        try { dumpProps = !"false".equalsIgnoreCase(params.args[0].trim()); } catch (Exception ignored) {}
        
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app == null) {
            out.println("No such application instance!");
            return;
        }
        // For CP-EIB the tree comes from the stored .bin file through loadConfigFromBinary instead
        // of getConfig; the application must still exist, because the lookup and its null check
        // run first.
        ConfigNode cfgNode = null;
        boolean toClear = false;
        if (params.configType.equals("CP-EIB")) { // read straight from the stored binary config
        	cfgNode = loadConfigFromBinary(params.configType, params.instanceId);
        	toClear = true;
        } else {
        	cfgNode = app.getConfig();
        }
        if (cfgNode != null) {
            ConfigUtils.printNodeTree(dumpProps, cfgNode, out);
            if (toClear) {
            	cfgNode = null;
            }
        } else {
            out.println("null"); 
        }
    }

    private void showStateTree(String[] args, PrintStream out) throws Exception {
        Params params = new Params(args, out);
        if (!params.isOk) return;
        
        // Same optional "false" word as the config tree: missing or any other word keeps
        // properties in the output.
        boolean dumpProps = true;
        try { dumpProps = !"false".equalsIgnoreCase(params.args[0].trim()); } catch (Exception ignored) {}
        
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app == null) {
            out.println("No such application instance!");
            return;
        }
        // Only configurables that also implement CPState have a state tree; others get a message
        // instead of an exception.
        if (app instanceof CPState) {
            CPState cpState = (CPState)app;
            StateNode stateNode = cpState.getState();
            if (stateNode != null) {
                ConfigUtils.printNodeTree(dumpProps, stateNode, out);
            } else {
                out.println(stateNode); 
            }
        } else {
            out.println("CPConfigurable is not CPState object!");
        }
    }
    
    private void showState(String[] args, PrintStream out) throws Exception {
        Params params = new Params(args, out);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            if (app instanceof CPState) {
                CPState cpState = (CPState)app;
                out.println(cpState.getState());
            } else {
                out.println("CPConfigurable is not CPState object!");
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void updateConfig(String[] args, PrintStream out) throws Exception {
        // Params with plusFile requires "-f file" right after type and optional instance;
        // otherwise it prints the reason and isOk stays false.
        Params params = new Params(args, out, false, true);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            try {
                ConfigNode updatedConfigNode = null;
                // The file name decides the reader: a name ending in ".bin" is read with
                // ConfigNode.readExternal, any other name is parsed as XML. The whole config is
                // replaced by setConfig.
                if (params.fileName.endsWith(".bin")) {
                    updatedConfigNode = deserialize(params.fileName);
                } else {
                    updatedConfigNode = xmlImport(params.fileName);
                }
                app.setConfig(updatedConfigNode);
            } catch (Exception e) {
                // Read and setConfig failures are printed here rather than rethrown, so the
                // dispatcher still prints "updated." after this message.
                out.println("Failed to load file: " + params.fileName);
                e.printStackTrace(out);
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void exportConfig(String[] args, PrintStream out) throws Exception {
        // Writes the config as XML to the "-f" file; failures are printed here, so the dispatcher
        // still prints "exported." afterwards.
        Params params = new Params(args, out, false, true);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            try {
            	ConfigNode cfgNode = null;
                // For CP-EIB the exported node is the stored binary config, matching what the tree
                // command shows for that type.
                if (params.configType.equals("CP-EIB")) { // read straight from the stored binary config
                	cfgNode = loadConfigFromBinary(params.configType, params.instanceId);
                } else {
                	cfgNode = app.getConfig();
                }
                xmlExport(cfgNode, params.fileName);
            } catch (Exception e) {
                out.println("Failed to export file: " + params.fileName);
                e.printStackTrace(out);
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void exportState(String[] args, PrintStream out) throws Exception {
        Params params = new Params(args, out, false, true);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            try {
                // Only CPState objects have a state to export; for others the message is printed
                // and no file is written, yet "exported." still follows from the dispatcher.
                if (app instanceof CPState) {
                    CPState cpState = (CPState)app;
                    xmlExport(cpState.getState(), params.fileName);
                } else {
                    out.println("CPConfigurable is not CPState object!");
                }
            } catch (Exception e) {
                out.println("Failed to export file: " + params.fileName);
                e.printStackTrace(out);
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void updateConfigNode(String[] args, PrintStream out) throws Exception {
        // Params is built with both the tree and the file option, so the words must be type,
        // optional instance, "-t path", "-f file", in that order.
        Params params = new Params(args, out, true, true);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            try {
                // Partial update: the XML file holds one node, and setNode places it at the path
                // given after -t, e.g. "CP-WELCOME/NODE1" turned into path elements by
                // ConfigUtils.pathToTree.
                ConfigNode updatedChildNode = xmlImport(params.fileName);
                app.setNode(params.tree, updatedChildNode);
            } catch (Exception e) {
                out.println("Failed to load file: " + params.fileName); 
                e.printStackTrace(out);
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void updateProperty(String[] args, PrintStream out) throws Exception {
        // After Params strips type, instance and the "-t" tree, params.args must hold key and
        // value, optionally followed by "-type" and a type name. Example: "up welcome 1 -t
        // CP-WELCOME/NODE1 timeout 30 -type int" gives key "timeout", value text "30" and type
        // "int".
        Params params = new Params(args, out, true, false);
        if (!params.isOk) return;
        if (params.args.length < 2) {
            throw new Exception("Wrong arguments");
        }
        String key = null;
        String valueStr = null;
        String type = "string";
        key = params.args[0];
        valueStr = params.args[1];
        // With exactly three remaining words the third is ignored and the type stays "string";
        // with four, the third must be "-type"; five or more also leave the type as "string".
        if (params.args.length == 4) {
            if (!params.args[2].equals("-type")) {
                throw new Exception("Wrong arguments");
            }
            type = params.args[3];
        }
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            try {
                // The text is converted according to the type name, one of the names listed in the
                // help entry (string, int, byte, boolean, long, double, float), before it is
                // stored under the key at the tree path.
                Object value = ConfigUtils.createPropertyValue(valueStr, type);
                app.setProperty(params.tree, key, value);
            } catch (Exception e) {
                out.println("Failed to update property: " + key);
                e.printStackTrace(out);
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void getProperty(String[] args, PrintStream out) throws Exception {
        // Uses the same words as updateproperty up to the key; any words after the key are
        // ignored.
        Params params = new Params(args, out, true, false);
        if (!params.isOk) return;
        if (params.args.length < 1) {
            throw new Exception("Wrong arguments");
        }
        String key = params.args[0];
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            try {
                Object value = app.getProperty(params.tree, key);
                if (value != null) {
                	// The value's runtime class is printed so the stored type is visible, e.g. a
                	// value held as an Integer prints as "key=30 java.lang.Integer".
                	out.println(key + "=" + value + " " + value.getClass().getName());
                } else {
                	out.println(key + " NOT FOUND!");
                }
            } catch (Exception e) {
                out.println("Failed to get property: " + key);
                e.printStackTrace(out);
            }
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void deleteApplication(String[] args, PrintStream out) throws Exception {
        // Deletion goes through the application manager only; a configurable that exists just as a
        // registered service cannot be deleted this way.
        Params params = new Params(args, out);
        if (!params.isOk) return;
        ApplicationManager appManager = getAppManagerService();
        if (appManager != null) {
            appManager.deleteApplication(params.configType, params.instanceId);
        } else {
            out.println("ApplicationManager is not available!");
        }
    }
    
    private void createApplication(String[] args, PrintStream out) throws Exception {
        // The DB key is the type and the requested instance joined with '_', e.g. CP-WELCOME and 2
        // give "CP-WELCOME_2". The new application is then fetched by the id that
        // createApplication returns, and the same node is also set on it directly.
        Params params = new Params(args, out, false, true);
        if (!params.isOk) return;
        ApplicationManager appManager = getAppManagerService();
        if (appManager != null) {
            // Stored first, so a new application is created with it as at a start, its automation
            // (the sequences) included.
            ConfigNode configNode = xmlImport(params.fileName);
            ConfigDBUtils.saveConfig(new String[] {params.configType + "_" + params.instanceId}, configNode);
            int returnId = appManager.createApplication(params.configType, params.instanceId);
            ApplicationService app = appManager.getApplication(params.configType, returnId);
            // A failed lookup becomes an exception, so the dispatcher prints a stack trace instead
            // of "create.".
            if (app == null) {
                throw new Exception("Application is not created.");
            }
            CPConfigurable configurable = ((CPConfigurable)app);
            configurable.setConfig(configNode);
        } else {
            out.println("ApplicationManager is not available!");
        }
    }
    
    private void deleteAllApplications(String[] args, PrintStream out) throws Exception {
        // Ignores its arguments; everything the application manager holds is deleted in one call.
        ApplicationManager appManager = getAppManagerService();
        if (appManager != null) {
            appManager.deleteAllApplications();
        } else {
            out.println("ApplicationManager is not available!");
        }
    }
    
    private void resetAllApplications(String[] args, PrintStream out) throws Exception {
        // Calls setConfig(null) on every application; getApplications only adds non-null entries,
        // so the per-element "Application not found!" message cannot appear for its results.
        Vector apps = getApplications();
        if (apps.size() != 0) {
            for (int i = 0; i < apps.size(); i++) {
                ApplicationService app = (ApplicationService)apps.elementAt(i);
                if (app != null) {
                    app.setConfig(null);
                } else {
                    out.println("Application not found!");
                }
            }
        } else {
            out.println(" Applications not found!");
        }
    }
    
    private void reset(String[] args, PrintStream out) throws Exception {
        // Resets only the one configurable found by getCPConfigurable, which may be a registered
        // service rather than an application.
        Params params = new Params(args, out);
        if (!params.isOk) return;
        CPConfigurable app = getCPConfigurable(params.configType, params.instanceId);
        if (app != null) {
            app.setConfig(null);
        } else {
            out.println("CPConfigurable not found!");
        }
    }
    
    private void loadConfigFromDB(String[] args, PrintStream out) throws Exception {
        Params params = new Params(args, out);
        if (!params.isOk) return;
        // Only reads and prints the node stored under "TYPE_ID"; nothing is applied to the running
        // configurable.
        ConfigNode loadNode = ConfigDBUtils.loadConfig(new String[]{params.configType + "_" + params.instanceId});
        out.println(loadNode);
    }
    
    private void importZIP(String[] args, PrintStream out) throws Exception {
        // Expects the form "-f file"; any words after the file name are ignored.
        if (args.length < 2) {
            throw new Exception("Wrong arguments");
        }
        String fileName = null;
        if (args[0].equals("-f")) {
            fileName = args[1];
        } else {
            throw new Exception("Wrong arguments");
        }
        CPConfigManager cpConfigManager = getCPConfigManager();
        if (cpConfigManager != null) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(fileName);
                // Files ending in ".cp" go through importCPConfigR2, whose status 0 means success,
                // 1 is reported as " INCORRECT" and any other value as "NOT SUPPORTED VERSION";
                // other names go to importCPConfig, which reports no status.
                if (fileName.endsWith(".cp")) {
                    int status = cpConfigManager.importCPConfigR2(fin);
                    if (status != 0) {
                        String errorMessage = (status == 1)?" INCORRECT":"NOT SUPPORTED VERSION";
                        throw new Exception("Project is not OK. Status: " + errorMessage);
                    }
                } else {
                    cpConfigManager.importCPConfig(fin);
                }
            } catch (Exception e) {
                throw e;
            } finally {
                // The stream is closed whether the import succeeds or not; a failing close is
                // ignored so it cannot replace the import's own exception.
                if (fin != null) {
                    try { fin.close(); } catch (Exception ignored) {}
                }
            }
        } else {
            out.println("CPConfigManager service is not available");
        }
    }
    
    private void exportZIP(String[] args, PrintStream out) throws Exception {
        // Same "-f file" form as the import; the file is created or overwritten before the export
        // starts.
        if (args.length < 2) {
            throw new Exception("Wrong arguments");
        }
        String fileName = null;
        if (args[0].equals("-f")) {
            fileName = args[1];
        } else {
            throw new Exception("Wrong arguments");
        }
        CPConfigManager cpConfigManager = getCPConfigManager();
        if (cpConfigManager != null) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(fileName);
                cpConfigManager.exportCPConfig(fout);
            } catch (Exception e) {
                throw e;
            } finally {
                if (fout != null) {
                    try { fout.close(); } catch (Exception ignored) {}
                }
            }
        } else {
            out.println("CPConfigManager service is not available");
        }
    }
    
    private void resetCP(String[] args, PrintStream out) throws Exception {
        // The whole reset is delegated to the CPConfigManager service; without it only a message
        // is printed and the dispatcher still prints "reset.".
        CPConfigManager cpConfigManager = getCPConfigManager();
        if (cpConfigManager != null) {
            cpConfigManager.resetCP();
        } else {
            out.println("CPConfigManager service is not available");
        }
    }
    
    private void compareZips(String[] args, PrintStream out) throws Exception {
        // The first two words are the archives; words three and four may each be "-crc" or "-size"
        // in either order, e.g. "compare a.zip b.zip -size -crc" turns both checks on. Unknown
        // words there are ignored, and with five or more words no flag is read at all.
        if (args.length < 2) {
            throw new Exception("Wrong arguments");
        }
        boolean checkCRC = false;
        boolean checkSize = false;
        if (args.length == 3) {
            if (args[2].equals("-crc")) {
                checkCRC = true;
            }
            if (args[2].equals("-size")) {
                checkSize = true;
            }
        }
        if (args.length == 4) {
            if (args[2].equals("-crc")) {
                checkCRC = true;
            }
            if (args[2].equals("-size")) {
                checkSize = true;
            }
            if (args[3].equals("-crc")) {
                checkCRC = true;
            }
            if (args[3].equals("-size")) {
                checkSize = true;
            }
        }
        compareZIPs(args[0], args[1], checkCRC, checkSize, out);
    }
    
    private void mouseMove(String[] args, PrintStream out) throws Exception {
        // Needs five integers; a non-numeric word throws NumberFormatException, whose message the
        // dispatcher prints instead of "mouse moved.".
        if (args.length < 5) {
            throw new Exception("Wrong arguments");
        }
        int xpos1 = Integer.parseInt(args[0]);
        int ypos1 = Integer.parseInt(args[1]);
        int xpos2 = Integer.parseInt(args[2]);
        int ypos2 = Integer.parseInt(args[3]);
        int speed = Integer.parseInt(args[4]);
        KShell shell = getKShellService();
        if (shell != null)
        	shell.mouseMove(xpos1, ypos1, xpos2, ypos2, speed);
        else
        	out.println("KShell service is not available");
    }
    
    private void mousePress(String[] args, PrintStream out) throws Exception  {
        // Two integer coordinates are required; extra words are ignored. A missing shell is
        // reported, yet the dispatcher still prints "mouse pressed.".
        if (args.length < 2) {
            throw new Exception("Wrong arguments");
        }
        int xpos = Integer.parseInt(args[0]);
        int ypos = Integer.parseInt(args[1]);
        KShell shell = getKShellService();
        if (shell != null)
        	shell.mousePress(xpos, ypos);
        else
        	out.println("KShell service is not available");
    }
    
    private void mouseRelease(String[] args, PrintStream out) throws Exception  {
        // Same argument rules as mousepress, forwarded to the shell's release call.
        if (args.length < 2) {
            throw new Exception("Wrong arguments");
        }
        int xpos = Integer.parseInt(args[0]);
        int ypos = Integer.parseInt(args[1]);
        KShell shell = getKShellService();
        if (shell != null)
        	shell.mouseRelease(xpos, ypos);
        else
        	out.println("KShell service is not available");
    }
    
    private void mouseTouch(String[] args, PrintStream out) throws Exception  {
        // The third integer is the press time handed unchanged to the shell together with the
        // coordinates.
        if (args.length < 3) {
            throw new Exception("Wrong arguments");
        }
        int xpos = Integer.parseInt(args[0]);
        int ypos = Integer.parseInt(args[1]);
        int presstime = Integer.parseInt(args[2]);
        KShell shell = getKShellService();
        if (shell != null)
        	shell.mouseTouch(xpos, ypos, presstime);
        else
        	out.println("KShell service is not available");
    }
    
    private void getCurrentScreen(String[] args, PrintStream out) throws Exception {
    	// Prints nothing when the shell reports no active application GUI; otherwise its type and
    	// instance id.
    	KShell shell = getKShellService();
        if (shell != null)
        {
        	ApplicationGUI app = shell.getActiveApplicationGUI();
        	if (app != null)
        		out.println("currents creen: " + app.getType() + " " + app.getInstanceId());
        }
        else
        	out.println("KShell service is not available");
    }
    
    private void setTimeLapse(String[] args, PrintStream out) throws Exception {
    	// The factor goes to the CurrentTime singleton unconditionally and then to each of the two
    	// timing services that is registered; both are cast to ConfigManipulator to reach
    	// setTimeFactor. A missing service is only reported, so the clock factor is already
    	// changed at that point.
    	if (args.length < 1) {
            throw new Exception("Wrong arguments");
        }
    	int factor = Integer.parseInt(args[0]);
        PeriodicalTimer periodicalTimer = getPeriodicalTimer();
        SequenceManipulator sequenceManipulator = getSequenceManipulator();
        CurrentTime.getInstance().setTimeFactor(factor);
        if (periodicalTimer != null)
        	((ConfigManipulator)periodicalTimer).setTimeFactor(factor);
        else
        	out.println("PeriodicalTimer service is not found");
        if (sequenceManipulator != null)
        	((ConfigManipulator)sequenceManipulator).setTimeFactor(factor);
        else
        	out.println("SequenceManipulator service is not found");
    }
    
    //
    // service methods
    //
    
    private CPConfigManager getCPConfigManager() {
        // Each call asks the registry anew, so a service registered or replaced since the last
        // command is picked up; null means none is registered. The other service getters below
        // follow the same pattern.
        ServiceReference ref = bc.getServiceReference(CPConfigManager.class.getName());
        if (ref != null) {
            return (CPConfigManager)bc.getService(ref);
        }
        return null;
    }
    
    private ApplicationManager getAppManagerService() {
        ServiceReference ref = bc.getServiceReference(ApplicationManager.class.getName());
        if (ref != null) {
            return (ApplicationManager)bc.getService(ref);
        }
        return null;
    }
    
    private KShell getKShellService() {
        ServiceReference ref = bc.getServiceReference(KShell.class.getName());
        if (ref != null) 
        {
            return (KShell)bc.getService(ref);
        }
        return null;
    }
    
    private PeriodicalTimer getPeriodicalTimer() {
        ServiceReference ref = bc.getServiceReference(PeriodicalTimer.class.getName());
        if (ref != null) {
            return (PeriodicalTimer)bc.getService(ref);
        }
        return null;
    }
    
    private SequenceManipulator getSequenceManipulator() {
        ServiceReference ref = bc.getServiceReference(SequenceManipulator.class.getName());
        if (ref != null) {
            return (SequenceManipulator)bc.getService(ref);
        }
        return null;
    }
    
    private Vector getApplications() {
        // getAllApplications is used only for the type and instance id of each entry; each
        // application is fetched again through getApplication and kept only when that returns
        // non-null, so the vector never holds nulls and is empty when the manager is missing.
        Vector apps = new Vector();
        ApplicationManager appManager = getAppManagerService();
        if (appManager != null) {
            ApplicationService[] appInfos = appManager.getAllApplications();
            for (int i = 0; i < appInfos.length; i++) {
                ApplicationService app = appManager.getApplication(appInfos[i].getType(), appInfos[i].getInstanceId());
                if (app != null) {
                    apps.addElement(app);
                }
            }
        }
        return apps;
    }
    
    private Vector getCPConfigurableServices() {
        // Collects every registered CPConfigurable; getServiceReferences returns null when none
        // match, giving an empty vector, and any exception stops the loop silently and returns
        // what was gathered so far.
        Vector services = new Vector();
        try {
            ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), null);
            if (refs != null) {
                for (int i = 0; i < refs.length; i++) {
                    CPConfigurable configurable = (CPConfigurable)bc.getService(refs[i]);
                    if (configurable != null) {
                        services.addElement(configurable);
                    }
                }
            }
        } catch (Exception ignored) {}
        return services;
    }
    
    private CPConfigurable getCPConfigurable(String appType, int instanceId) {
        // Resolution order: first the application manager's application with that type and
        // instance; only when it is absent or the manager is missing is the service registry
        // searched.
        ApplicationManager appManager = getAppManagerService();
        if (appManager != null) {
            CPConfigurable app = appManager.getApplication(appType, instanceId);
            if (app != null) {
                return app;
            }
        }
        // try to find configurable service
        try {
            // The LDAP filter matches on the appType property alone, e.g. type CP-EIB gives
            // "(&(appType=CP-EIB))", so the instance id plays no part in this search and the first
            // returned reference is used. A type that makes the filter invalid ends here in null
            // after the trace goes to standard out.
            String filter = "(&(appType=" + appType + ")" 
                          + ")";
            ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
            if (refs != null && refs.length > 0) {
                // take first
                return (CPConfigurable)bc.getService(refs[0]);
            }
            return null;
        } catch (Exception e) {
            System.out.println("WRONG FILTER");
            e.printStackTrace();
            return null;
        }
    }

    //
    // Utility methods
    //
    
    private ConfigNode deserialize(String fromBin) throws Exception {
        // Reads a ConfigNode in binary form with readExternal; the stream is closed in finally
        // even when reading fails, and close errors are ignored.
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(fromBin));
            ConfigNode configNode = new ConfigNode();
            configNode.readExternal(in);
            return configNode;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) {}
            }
        }
    }
    
    private ConfigNode xmlImport(String fromXML) throws Exception {
        // The fresh node is only a starting value; it is replaced by ConfigNode.fromXML's result,
        // and any read or parse failure is rethrown after the stream is closed.
        ConfigNode node = new ConfigNode();
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fromXML);
            node = ConfigNode.fromXML(fin);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fin != null) {
                try { fin.close(); } catch (Exception e) {}
            }
        }
        return node;
    }
    
    private void xmlExport(ConfigNode node, String fileName) throws Exception {
        // Creates or overwrites the file and writes the node as XML; the stream is closed in
        // finally and close errors are ignored.
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(fileName);
            ConfigNode.toXML(node, fout);
        } catch (Exception e) {
            throw e;
        } finally {
            if (fout != null) {
                try { fout.close(); } catch (Exception e) {}
            }
        }
    }
    
    private void compareZIPs(String importFileName, String exportFileName, boolean checkCRC, boolean checkSize, PrintStream out) throws Exception {
        // Checks every entry of the first archive against the entry of the same name in the
        // second: missing names are sorted into file and directory lists, and with the flags on,
        // the CRC and the uncompressed size recorded for each entry must match. Names present only
        // in the second archive are not examined. Any mismatch ends in an exception whose message
        // carries the lists; a clean comparison returns normally.
        out.println("=======================================================");
        out.println("           COMPARE ZIP " + importFileName + " with " + exportFileName);
        out.println("=======================================================");
        ZipFile importZipFile = null;
        ZipFile exportZipFile = null;
        File importFile = new File(importFileName);
        // Existence is checked before ZipFile opens either archive, so a missing file gives a
        // message naming which of the two is absent.
        if (!importFile.exists()) {
            throw new Exception("Zip import file not exist! " + importFileName);
        }
        File exportFile = new File(exportFileName);
        if (!exportFile.exists()) {
            throw new Exception("Zip export file not exist! " + exportFileName);
        }
        StringBuffer notFoundFiles = new StringBuffer();
        StringBuffer wrongCRCEntries = new StringBuffer();
        StringBuffer wrongSizeEntries = new StringBuffer();
        StringBuffer notFoundDirs = new StringBuffer();
        StringBuffer okEntries = new StringBuffer();
        StringBuffer exportZipEntries = new StringBuffer();
        StringBuffer importZipEntries = new StringBuffer();
        boolean comparingFailes = false;
        try {
            try {
                // An unreadable or non-zip file is turned into an exception that names the file,
                // replacing the ZipFile error text.
                importZipFile = new ZipFile(importFile);
            } catch (Exception e) {
                throw new Exception("Failed to create ZipFile for Zip import file: " + importFileName);
            }
            try {
                exportZipFile = new ZipFile(exportFile);
            } catch (Exception e) {
                throw new Exception("Failed to create ZipFile for Zip export file: " + exportFileName);
            }
            ZipEntry importEntry = null;
            ZipEntry exportEntry = null;
            long importCRC = 0;
            long importSize = 0;
            long exportCRC = 0;
            long exportSize = 0;
            Enumeration importEnum = importZipFile.entries();
            while (importEnum.hasMoreElements()) {
                importEntry = (ZipEntry)importEnum.nextElement();
                String name = importEntry.getName();
                importCRC = importEntry.getCrc();
                importSize = importEntry.getSize();
                importZipEntries.append(name).append("\r\n");
                exportEntry = exportZipFile.getEntry(name);
                if (exportEntry != null) {
                    // An entry counts as matching only if every enabled check passes; with neither
                    // flag set, a name found in both archives is enough.
                    boolean checkOK = true;
                    if (checkCRC) {
                        exportCRC = exportEntry.getCrc();
                        if (importCRC != exportCRC) {
                            comparingFailes = true;
                            wrongCRCEntries.append(name).append("\r\n");
                            checkOK = false;
                        }
                    }
                    if (checkSize) {
                        exportSize = exportEntry.getSize();
                        if (importSize != exportSize) {
                            comparingFailes = true;
                            wrongSizeEntries.append(name).append("\r\n");
                            checkOK = false;
                        }
                    }
                    if (checkOK) {    
                        okEntries.append(name).append("\r\n");
                    }
                } else {
                    comparingFailes = true;
                    if (importEntry.isDirectory()) {
                        notFoundDirs.append(name).append("\r\n");
                    } else {
                        notFoundFiles.append(name).append("\r\n");
                    }
                }
            }
            if (comparingFailes) {
                Enumeration exportEnum = exportZipFile.entries();
                while (exportEnum.hasMoreElements()) {
                    exportZipEntries.append(((ZipEntry)exportEnum.nextElement()).getName()).append("\r\n");
                }
                // All four headings appear even when their lists are empty, so the message always
                // has the same layout.
                throw new Exception("Compraring ZIPs failed!\r\n\r\n"
                                  + "<h3>List of NOT FOUND files in export zip:</h3>\r\n" + notFoundFiles.toString()
                                  + "\r\n<h3>List of NOT FOUND dirs in export zip:</h3>\r\n" + notFoundDirs.toString()
                                  + "\r\n<h3>List of BAD CRC entries in export zip:</h3>\r\n" + wrongCRCEntries.toString()
                                  + "\r\n<h3>List of WRONG size entries in export zip:</h3>\r\n" + wrongSizeEntries.toString() + ""
                                 );
            } 
        } finally {
            // Both archives are closed in finally whether the comparison passed, failed or stopped
            // on an open error.
            try { 
                if (importZipFile != null) {
                    importZipFile.close(); 
                }
                if (exportZipFile != null) {
                    exportZipFile.close();
                }
            } catch (Exception e) {}
        }
    }
    
    //
    // debug
    //

    private void scanWLAN(final PrintStream out) {
		// Takes whatever reference the registry returns and prints each network found by scan
		// through its toString, after a count line.
		ServiceReference sRef = bc.getServiceReference(WLANScanner.class.getName());
		WLANScanner wscan = (WLANScanner) bc.getService(sRef);

		WLAN[] wlans = wscan.scan();
		if (wlans.length == 0)
			out.println("No WLAN networks found.");
		else {
			out.println("Found " + wlans.length + " WLAN network(s).");
			for (int i = 0; i < wlans.length; i++)
				out.println(wlans[i]);
		}
	}
    
    private void getAllMounts(String[] args, PrintStream out) throws Exception {
		// Lists every mount the firmware's mount manager reports, not only the ones made here; the
		// row number is a position in that result and is not an id for mls, lp, tp or um, which
		// index the local mounts vector.
		if(args.length != 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		FSMountManager mmanager = getFWHandler().getFSMountManager();
		FSMount mnts[] = mmanager.listFSMounts();

		if(mnts.length == 0)
			out.println("No mounts found.");
		else {
			out.println("#   Local Path                 Target Path                       Using Application");
			out.println("----------------------------------------------------------------------------------");
			for(int i = 0; i < mnts.length; i++) {
				String s = "" + i;
				out.print(i);
				// printSpaces is given the column width and the length already printed, which
				// lines the text up under the header columns of 4, 27 and 34 characters.
				PCommandsUtils.printSpaces(out, 4, s.length());
				out.print(mnts[i].getLocalPath());
				PCommandsUtils.printSpaces(out, 27, (int) mnts[i].getLocalPath().length());
				out.print(mnts[i].getTargetPath());
				PCommandsUtils.printSpaces(out, 34, mnts[i].getTargetPath().length());
				out.println(mnts[i].getUsingApplication());
			}
			out.println();
		}
	}

	private void tpath(String[] args, PrintStream out) throws Exception {
		// Needs exactly one word, the mount id as shown by getmounts.
		if(args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		int i = Integer.parseInt(args[0]);
		// Valid ids run from 0 to mounts.size() - 1; e.g. with two mounts, id 1 passes because 1 +
		// 1 > 2 is false, and id 2 is rejected because 3 > 2.
		if(i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}
		FSMount mount = (FSMount) mounts.elementAt(i);
		out.println(mount.getTargetPath());
	}

	private void lpath(String[] args, PrintStream out) throws Exception {
		if(args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		// Same id rules as tpath; prints the local path of that mount instead of its target.
		int i = Integer.parseInt(args[0]);
		if(i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}
		FSMount mount = (FSMount) mounts.elementAt(i);
		out.println(mount.getLocalPath());
	}

	private void unmount(String[] args, PrintStream out) throws Exception {
		if(args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		int i = Integer.parseInt(args[0]);
		if(i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}
		// The entry is removed from the vector before unmount is called, so it disappears from the
		// list and the later ids shift down even if unmount throws.
		FSMount mount = (FSMount) mounts.remove(i);
		mount.unmount();
		out.println("Done.");
	}

	private void lsmount(String[] args, PrintStream out) throws Exception {
		if(args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		int i = Integer.parseInt(args[0]);
		if(i + 1 > mounts.size()) {
			out.println("Incorrect mount id.");
			return;
		}
		FSMount mount = (FSMount) mounts.elementAt(i);
		// Lists the mount's local directory: directories are printed first and files second, in
		// two passes over the same listing, and only files get a size column.
		File f = mount.getLocalPath();
		File list[] = f.listFiles();
		if(list.length == 0)
			out.println("Folder is empty.");
		else {
			out.println("Attr File                                    Size");
			out.println("------------------------------------------------------------");
			for(int j = 0; j < list.length; j++)
				if(list[j].isDirectory()) {
					String type = "Dir";
					out.print(type);
					PCommandsUtils.printSpaces(out, 5, type.length());
					out.println(list[j].getName());
				}
			for(int j = 0; j < list.length; j++)
				if(list[j].isFile()) {
					String type = "File";
					out.print(type);
					PCommandsUtils.printSpaces(out, 5, type.length());
					out.print(list[j].getName());
					PCommandsUtils.printSpaces(out, 40, list[j].getName().length());
					out.println(list[j].length());
				}
		}
	}

	private void getmounts(String[] args, PrintStream out) throws Exception {
		if(args.length != 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		// Shows only the mounts made through this tool; the ID column is the value the other mount
		// commands expect.
		if(mounts.size() == 0)
			out.println("No mounts found.");
		else {
			out.println("ID  Target Path                       Using Application");
			out.println("------------------------------------------------------------");
			for(int i = 0; i < mounts.size(); i++) {
				FSMount mount = (FSMount) mounts.elementAt(i);
				String s = "" + i;
				out.print(i);
				PCommandsUtils.printSpaces(out, 4, s.length());
				out.print(mount.getTargetPath());
				PCommandsUtils.printSpaces(out, 34, mount.getTargetPath().length());
				out.println(mount.getUsingApplication());
			}
			out.println();
		}
	}

	private void mount(String[] args, PrintStream out) throws Exception {
		// The first word selects the target: "net" needs exactly the network path, user and
		// password, while "usb" and "sd" ignore any further words.
		if(args.length == 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		FSMountManager mmanager = getFWHandler().getFSMountManager();

		if(args[0].equals("net")) {
			if(args.length != 4) {
				out.println("Wrong number of arguments for taget 'net'.");
				return;
			}

			// Each successful mount is appended, so its id is the vector size before the call; an
			// exception from the manager leaves the vector unchanged. Every mount made here
			// carries the same "Console Reader" string as its using-application argument.
			FSMount mount = mmanager.mountNetShare(args[1], args[2], args[3], "Console Reader");
			mounts.add(mount);

		} else if(args[0].equals("usb")) {
			FSMount mount = mmanager.mountUSBStorage("Console Reader");
			mounts.add(mount);
		} else if(args[0].equals("sd")) {
			FSMount mount = mmanager.mountSDCardStorage("Console Reader");
			mounts.add(mount);
		} else
			out.println("Incorrect target.");
	}

	private void info(String[] args, PrintStream out) throws Exception {
		// Prints each key of the firmware's system-info dictionary in a 30-character column
		// followed by its value, in the dictionary's enumeration order.
		if(args.length != 0) {
			out.println("Wrong number of arguments.");
			return;
		}

		FirmwareHandler fw = getFWHandler();
		Dictionary props = fw.getCurrentSystemInfo();

		for(Enumeration en = props.keys(); en.hasMoreElements();) {
			Object key = en.nextElement();
			out.print(key);
			PCommandsUtils.printSpaces(out, 30, key.toString().length());
			out.println(props.get(key));
		}
		out.println();
	}

	private FirmwareHandler getFWHandler() {
		// Releases the service reference right after getService and still returns the object;
		// returns null when no firmware handler is registered.
		ServiceReference ref = bc.getServiceReference(FirmwareHandler.class.getName());
		if(ref != null) {
			FirmwareHandler fh = (FirmwareHandler) bc.getService(ref);
			bc.ungetService(ref);
			return fh;
		}
		return null;
	}

	/**
	 * Toggles the subscription: the first call registers a handler for all com/zennotec/fwh/ topics,
	 * and the next call unregisters it. Events are printed to the stream of the call that
	 * subscribed.
	 */
	private void fevents(String[] args, final PrintStream out) throws Exception {
		if(fhEvents == null) {
			EventHandler eh = new EventHandler() {
				public void handleEvent(Event ev) {
					out.println("Received event: " + ev.getTopic());
				}
			};
			fhEvents = registerEventHandler(eh, "com/zennotec/fwh/*");
			out.println("Subscribed for firmware events.");
		} else {
			fhEvents.unregister();
			out.println("Unsubscribed for firmware events.");
			fhEvents = null;
		}
	}

	private void date(String[] args, PrintStream out) {
		// With any word count other than six it only prints: local date and time with the default
		// zone's display name, then the current instant formatted in GMT.
		if(args.length != 6) {
			out.println("Current Date:");
                        out.println("  " + DateUtils.getCurrentDate() + ", " + DateUtils.getCurrentTime(true) + ", zone: " + TimeZone.getDefault().getDisplayName());
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd/MMM/yyyy HH:mm:ss z zzzz", Locale.getDefault());
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String result = dateFormat.format(new Date());
			out.println("  GMT: " + result);
			return;
		}

		// Six words are parsed as hours, minutes, seconds, day, month, year in that order and
		// passed unchanged to adjustSystemTime; a non-numeric word throws NumberFormatException
		// before the firmware is called.
		int hours = Integer.parseInt(args[0]);
		int minutes = Integer.parseInt(args[1]);
		int seconds = Integer.parseInt(args[2]);
		int day = Integer.parseInt(args[3]);
		int month = Integer.parseInt(args[4]);
		int year = Integer.parseInt(args[5]);

		FirmwareHandler fw = getFWHandler();
		fw.adjustSystemTime(hours, minutes, seconds, day, month, year);
	}

	private void updateos(String[] args, PrintStream out) throws Exception {
		// Needs exactly one word, the image file path, which is passed as given to the firmware
		// handler.
		if(args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}

		FirmwareHandler fw = getFWHandler();
		fw.updateOSImage(args[0]);
	}
	
	private void gaCommand(String[] args, PrintStream out)
	{
		// With no words every group address is listed; otherwise the first word is either a filter
		// or an exact address.
		if (args.length == 0)
		{
			listAllGA(out, null, null, null);
		}
		else
		{
			String gas = args[0];
			// Any '*' in the first word sends all work to listAllGA with the same option word;
			// otherwise the word must equal a control unit id exactly.
			if (gas.indexOf('*') != -1)
			{
				if (args.length == 1)
					listAllGA(out, gas, null, null);
				else if (args.length == 2 && args[1].equals("-history"))
					listAllGA(out, gas, "-history", args);
				else if (args.length == 2 && args[1].equals("-watch"))
					listAllGA(out, gas, "-watch", args);
				else if (args.length == 2 && args[1].equals("-nowatch"))
					listAllGA(out, gas, "-nowatch", args);
				else if (args.length == 2 && args[1].equals("-where"))
					listAllGA(out, gas, "-where", args);
				else if (args.length >= 2 && args[1].equals("-search")) {
					// -search needs a search word; only the word right after -search is used and
					// any later words are ignored.
					if (args.length == 2) {
						out.println("Required search parameter");
						return;
					}
					listAllGA(out, gas, "-search", args);
				} else {
					out.println("Not valid parameter: "  + args[1]);
				}
			}
			else
			{
				// Exact lookup across every control unit type; an address that matches no id stops
				// here with a message.
				ControlUnit unit = findCU(gas);
				if (unit == null)
				{
					out.println("No such GA: " + gas);
					return;
				}
				// For one address, "-value" alone prints the invoke parameters, "-value" with more
				// words changes the value and prints the unit again, and -history, -watch,
				// -nowatch and -where each take no further words.
				if (args.length == 1)
					dumpGAcu(out, unit);
				else if ((args[1].equals("-value") || args[1].equals("-history") || args[1].equals("-watch") || args[1].equals("-nowatch") || args[1].equals("-where") || args[1].equals("-search")))
				{
					if (args.length == 2 && args[1].equals("-history"))
						gaListener.showStateVarHistory(out, unit.getType(), unit.getId(), "PDU");
					else if (args.length == 2 && args[1].equals("-watch"))
						gaListener.addGAListener(out, unit, "PDU");
					else if (args.length == 2 && args[1].equals("-nowatch"))
						gaListener.removeGAListener(out, unit, "PDU");
					else if (args.length == 2 && args[1].equals("-where"))
						dumpGAwhere(out, unit);
					else if (args.length >= 2 && args[1].equals("-search")) {
						if (args.length == 2) {
							out.println("Required search parameter");
							return;
						}
						// The unit is printed only when its "GA id [type], (info)" text contains
						// the search word.
						dumpGAsearch(out, unit, args[2]);
					} else if (args.length == 2 && args[1].equals("-value"))
						dumpGAActionParams(out, unit);
					else if (args.length > 2 && args[1].equals("-value")) {
						changeGAValue(out, unit, args);
						dumpGAcu(out, unit);
					}
				}
				else
					out.println("Required parameter: -value");
			}
		}
	}
	
	private void listAllGA(PrintStream out, String filter, String action, String[] params)
	{
		// Walks every control unit type and every id of that type, and acts on each id accepted by
		// acceptGAFilter, or on all ids when filter is null. A failed findControlUnits for one
		// type is printed to standard error and that type is skipped.
		int found = 0;
		String[] types = Activator.cuAdmin.getControlUnitTypes();
		if (types != null)
		{
			for (int i = 0; i < types.length; i++)
			{
				String cuType = types[i];
				String[] ids = null;
				try
				{
					ids = Activator.cuAdmin.findControlUnits(cuType, null, null);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				if (ids != null)
				{
					for (int j = 0; j < ids.length; j++)
					{
						String id = ids[j];
						if (filter == null || acceptGAFilter(filter, id))
						{
							// The count is incremented before the action runs, so for -search the
							// final total includes units whose text did not contain the word.
							found++;
							ControlUnit unit = Activator.cuAdmin.getControlUnit(cuType, id);
							if (action == null || action.equals("list"))
								dumpGAcu(out, unit);
							else if (action.equals("-history"))
								gaListener.showStateVarHistory(out, unit.getType(), unit.getId(), "PDU");
							else if (action.equals("-watch"))
								gaListener.addGAListener(out, unit, "PDU");
							else if (action.equals("-nowatch"))
								gaListener.removeGAListener(out, unit, "PDU");
							else if (action.equals("-where"))
								dumpGAwhere(out, unit);
							else if (action.equals("-search"))
								dumpGAsearch(out, unit, params[2]);
						}
					}
				}
			}
		}
		out.println("Found " + found + " group addresses");
	}
	
	private boolean acceptGAFilter(String filter, String id)
	{
		int asteriks = filter.indexOf('*');
		String after = "";
		String before = "";
		if (asteriks >= 0)
			after = filter.substring(asteriks + 1);
		if (asteriks > 0)
			before = filter.substring(0, asteriks);
		if (id.startsWith(before) && id.endsWith(after))
		{
			return true;
		}
		return false;
	}

	private ControlUnit findCU(String ga)
	{
		// Returns the control unit of the first type whose id list contains the address exactly; a
		// type whose id listing fails is skipped after printing to standard error.
		String[] types = Activator.cuAdmin.getControlUnitTypes();
		if (types != null)
		{
			for (int i = 0; i < types.length; i++)
			{
				String cuType = types[i];
				String[] ids = null;
				try
				{
					ids = Activator.cuAdmin.findControlUnits(cuType, null, null);
				}
				catch (Throwable t)
				{
					t.printStackTrace();
				}
				if (ids != null)
				{
					for (int j = 0; j < ids.length; j++)
					{
						String id = ids[j];
						if (ga.equals(id))
						{
							return Activator.cuAdmin.getControlUnit(cuType, id);
						}
					}
				}
			}
		}
		return null;
	}
	
	private synchronized void dumpGAcu(PrintStream out, ControlUnit unit)
	{
		// Prints one line per unit: id, the metatype name or "unknown" with the raw type, the
		// "info" state variable, the PDU bytes as signed decimals and the "value" variable. It
		// shares the tool's monitor with the other synchronized GA dumpers, so their output does
		// not interleave.
		out.print("GA: " + unit.getId());
		try
		{
			ObjectClassDefinition ocd = CuUtils.getFullOCD(unit.getType(), unit.getId());
			if (ocd != null)
				out.print(", [type:" + ocd.getName() + "]");
			else
				out.print(", [type: unknown " + unit.getType() + "]");
			// Any failure, including an "info" value that is not a String, is printed as "
			// problem:" followed by the stack trace on the same stream.
			String info = (String)unit.queryStateVariable("info");
			out.print(", (" + info + ")");
			Object bytesValue = unit.queryStateVariable("PDU");
			String bytesString = byteArray2String(bytesValue);
			out.print(", bytes:" + bytesString);
			Object objectValue = unit.queryStateVariable("value");
			out.print(", value:" + objectValue);
			out.println(" ");
		}
		catch (Throwable t)
		{
			out.println(" problem: " + t);
			t.printStackTrace(out);
		}			
	}
	
	private String getTime(Long timeStamp)
	{
		// A null time stamp means no time is known yet; otherwise the millis are rendered by
		// Date.toString in the JVM's default zone.
		if (timeStamp == null)
			return "not yet";
		long millis = timeStamp.longValue();
		return new Date(millis).toString();
	}
	
	private String getGATypeId(ControlUnit cu)
	{
		// Builds text such as "GA 1/2/3 [suffix], (info)", where the bracket holds the type with
		// as many leading characters removed as the literal dpt package prefix has; a type shorter
		// than that prefix makes substring throw.
		return "GA " + cu.getId() + " [" + cu.getType().substring("com.zalnoren.mbs.services.knx.dpt.".length()) + "], (" + cu.queryStateVariable("info") + ")";
	}
	
	private synchronized void dumpGAwhere(PrintStream out, ControlUnit unit)
	{
		out.println("Usage of " + getGATypeId(unit));
		String ga = "knx://" + unit.getId();
		Vector apps = getApplications();
		for (int i = 0; i < apps.size(); i++) {
            ApplicationService app = (ApplicationService)apps.elementAt(i);
            checkGAUsage(out, app, ga);
        }
        Vector services = getCPConfigurableServices();
        for (int i = 0; i < services.size(); i++) {
            CPConfigurable cpConfigurable = (CPConfigurable)services.elementAt(i);
            checkGAUsage(out, cpConfigurable, ga);
        }
	}
	
	private void checkGAUsage(PrintStream out, CPConfigurable configurable, String groupAddress) {
		// Only the first DATA_POINTS node found in the config is examined. Its children are looked
		// up by the names DP0 to DPn-1, n being the child count, and each one's properties by
		// $ADDR0 to $ADDRk-1, k being its property count; a configurable with no config or no
		// DATA_POINTS prints nothing.
		ConfigNode datapoints = findDataPoints(configurable.getConfig());
		boolean gaFound = false;
		int dpFound = -1;
		if (datapoints == null) return;
		int children = datapoints.getChildrenCount();
		for (int dpIndex = 0; dpIndex < children; dpIndex++) {
			String dpName = "DP" + dpIndex;
			ConfigNode dpX = datapoints.getChild(dpName);
			if (dpX != null) {
				int addrCount = dpX.propertiesSize();
				for (int addrIndex = 0; addrIndex < addrCount; addrIndex++) {
					String addressID = "$ADDR" + addrIndex;
					if (groupAddress.equals(dpX.getProperty(addressID))) {
						if (!gaFound) {
							out.println(" " + configurable.getType() + " " + configurable.getInstanceId());
							gaFound = true;
						}
						if (dpFound != dpIndex) {
							out.print("   " + dpName);
							dpFound = dpIndex;
						}
						out.println("," + addressID + " = " + groupAddress);
					}
				}
			}
		}
	}
	
	private ConfigNode findDataPoints(ConfigNode parentNode) {
		// Searches level by level at each node: first the direct children for one named
		// DATA_POINTS, then each child's subtree in order, returning the first match; a null node
		// or no match gives null.
		if (parentNode == null) return null;
		int children = parentNode.getChildrenCount();
		for (int i = 0; i < children; i++) {
			ConfigNode childNode = parentNode.getChildAt(i);
			if (childNode.getName().equals("DATA_POINTS")) {
				return childNode;
			}
		}		
		for (int i = 0; i < children; i++) {
			ConfigNode childNode = parentNode.getChildAt(i);
			ConfigNode subChildNode = findDataPoints(childNode);
			if (subChildNode != null) {
				return subChildNode;
			}
		}
		return null;
	}
	
	private synchronized void dumpGAsearch(PrintStream out, ControlUnit unit, String search) {
		// Case-insensitive substring match against the same text getGATypeId builds, so a word can
		// hit the id, the type suffix or the info text.
		String type_info = getGATypeId(unit).toLowerCase();
		search = search.toLowerCase();
		if (type_info.indexOf(search) != -1) {
			dumpGAcu(out, unit);
		}
	}
	
	private String byteArray2String(Object bytesValue)
	{
		// Renders bytes as signed decimals in braces, e.g. the bytes 0x01 and 0xFE give "{1, -2}";
		// a non-null value that is not a byte array makes the cast throw.
		if (bytesValue == null)
			return null;
		String result = "{";
		byte[] bytes = (byte[])bytesValue;
		int n = bytes.length;
		for (int i = 0; i < n; i++)
		{
			result += bytes[i];
			if (i < n -1)
				result += ", ";
		}
		result += "}";
		return result;
	}
	
	private String array2String(Object[] values)
	{
		// Same brace format as byteArray2String for any objects, using each element's toString;
		// null gives null.
		if (values == null)
			return null;
		String result = "{";
		int n = values.length;
		for (int i = 0; i < n; i++)
		{
			result += values[i];
			if (i < n -1)
				result += ", ";
		}
		result += "}";
		return result;
	}
	
	private void changeGAValue(PrintStream out, ControlUnit unit, String[] args)
	{
		// The new value starts at the third word: for "ga 1/2/3 -value 1 0" the values are {"1",
		// "0"} and numOfArgs is 2.
		int numOfArgs = args.length - 2;
		String[] values = new String[numOfArgs];
		System.arraycopy(args, 2, values, 0, numOfArgs);
		ObjectClassDefinition ocd = null;
		out.println("GA: " + unit.getId() + ", change value with:" + array2String(values));
		try
		{
			ocd = CuUtils.getFullOCD(unit.getType(), unit.getId());
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		ObjectClassDefinition ocdAction = null;
		if (ocd instanceof ObjectClassDefinitionEx)
			ocdAction = ((ObjectClassDefinitionEx)ocd).getObjectClassDefinition("invoke");
		AttributeDefinition[] inputs = ocdAction.getAttributeDefinitions(3);
		// The number of value words must equal the number of input attributes of the unit's
		// "invoke" action.
		if (inputs != null && numOfArgs != inputs.length)
		{
			out.println("Wrong number of input parameters");
			return;
		}
		Object inputArgs = null;
		// A single value is passed to invokeAction as the converted object itself; two or more are
		// passed as an Object array in attribute order.
		if (numOfArgs == 1)
			inputArgs = CuUtils.getObjectValue(values[0], inputs[0]);
		else
		{
			Object[] inputArgsArray = new Object[numOfArgs];
			for (int i = 0; i < inputs.length; i++)
			{
				inputArgsArray[i] = CuUtils.getObjectValue(values[i], inputs[i]);
				// Each converted argument is logged to standard out, not to the command's stream.
				System.out.println("  [" + i + "] (" + inputs[i].getID() + ") = " + inputArgsArray[i]);
			}
			inputArgs = inputArgsArray;
		}
		try
		{
			// Invocation failures are printed to out with the exception text and the trace goes to
			// standard error; the caller then prints the unit's current value again either way.
			Activator.cuAdmin.invokeAction(unit.getType(), unit.getId(), "invoke", inputArgs);
		}
		catch (Exception e)
		{
			out.println("Cannot change GA value: " + e);
			e.printStackTrace();
		}
	}
	
	private void dumpGAActionParams(PrintStream out, ControlUnit unit)
	{
		// Lists the input attributes of the "invoke" action with index, id, type name and
		// cardinality text from CuUtils, in the form changeGAValue expects the value words.
		out.println("GA: " + unit.getId() + ", parameters:");
		ObjectClassDefinition ocd = null;
		try
		{
			ocd = CuUtils.getFullOCD(unit.getType(), unit.getId());
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
		// A missing metatype definition, including one whose loading threw an IOException, ends
		// here with a message.
		if (ocd == null)
		{
			out.println("No MetaData for 'invoke' action");
			return;
		}
		ObjectClassDefinition ocdAction = null;
		if (ocd instanceof ObjectClassDefinitionEx)
			ocdAction = ((ObjectClassDefinitionEx)ocd).getObjectClassDefinition("invoke");
		AttributeDefinition[] inputParams = ocdAction.getAttributeDefinitions(3);
		if (inputParams != null && inputParams.length != 0)
		{
			for (int i = 0; i < inputParams.length; i++)
			{
				AttributeDefinition attr = inputParams[i];
				String id = attr.getID();
				String type = CuUtils.getUFTypeName(attr);
				String cardinality = CuUtils.getUFCardinality(attr);
				out.println("  [" + i + "] (" + id + ") = " + type + "" + cardinality);
			}
		}
		else
			out.println("No parameters.");
	}
	
	private void ntpCommand(String args[], final PrintStream out) {
		// Needs exactly one word, the NTP server address; any failure prints only its message.
		if(args.length != 1) {
			out.println("Wrong number of arguments.");
			return;
		}
		
		try {
			long time = getFWHandler().getNTPServerTime(args[0]);
			// The calendar is set to the returned millis, and c.getTime() yields a Date whose
			// toString uses the JVM default zone for the printed text.
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			c.setTimeInMillis(time);
			out.println("Date from server: " + c.getTime());
		} catch (Exception ex) {
			out.println(ex.getMessage());
		}
	}
	
	/**
	 * Has the shell write its snapshot (desktop, info, group addresses, configuration and state
	 * trees) into a new folder storage/snapshotYYYY-MM-dd_HH_mm_ss.
	 */
	private void snapshot(PrintStream out) {
		// A missing shell is reported; the folder creation and contents are left to the shell.
		KShell shell = getKShellService();
		if (shell != null)
			shell.createSnapshot(out);
		else
			out.println("KShell service is not available");
	}
	
	private void dumpStackTraces(PrintStream out) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		// The dump class is loaded by name through the system class loader and its static JavaDump
		// method invoked by reflection, so the code has no compile-time dependency on it. Every
		// failure is caught as Throwable and reported, so none of the declared exceptions leaves
		// this method.
		try {
			System.out.println("load class com.ibm.jvm.Dump");
			Class clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			Method method = clazz.getMethod("JavaDump");
			System.out.println("run method JavaDump()");
			method.invoke(null);
			System.out.println("Done!");
			out.println("Threads stack dump stored in /dynamic/bjestorage/javadumps");
		} catch (Throwable t) {
			out.println("Cannot make threads stack dump: " + t);
			t.printStackTrace();
		}
	}
	
	private void dumpJavaHeap(PrintStream out) {
		// Same reflective approach as the stack dump, calling the static HeapDump method instead;
		// on a JVM without that class the ClassNotFoundException is printed as "Cannot make Java
		// Heap dump".
		try {
			System.out.println("preload so file");
			System.out.println("load class com.ibm.jvm.Dump");
			Class clazz = ClassLoader.getSystemClassLoader().loadClass("com.ibm.jvm.Dump");
			Method method = clazz.getMethod("HeapDump");
			System.out.println("run method HeapDump()");
			method.invoke(null);
			System.out.println("Done!");
			out.println("Java Heap dump stored in /dynamic/bjestorage/javadumps");
		} catch (Throwable t) {
			out.println("Cannot make Java Heap dump: " + t);
			t.printStackTrace();
		}
	}
	
	 private void currentTime(PrintStream out) {
         // The JVM clock is always printed; the factored clock from CurrentTime only when the time
         // lapse factor is above 1.
         out.println("Current time : " + new Date(System.currentTimeMillis()));
         int factor = CurrentTime.getInstance().getTimeFactor();
         if (factor > 1) {
        	 out.println("<<<< Factor >>>> " + factor);
        	 out.println("Factor time  : " + new Date(CurrentTime.getInstance().getCurrentTime()));
         }
	 }
	
	 private void indentifyRemotePanel(final String[] args, final PrintStream out) {
         // The host is required. The port is the integer system property bje.cp.rm.port, or 2339
         // when that is unset, and an optional second word overrides both; a non-numeric port
         // stops before any connection.
         if (args.length < 1) {
             out.println("Wrong arguments.");
             return;
         }
         String host = args[0];
         int port = Integer.getInteger("bje.cp.rm.port", 2339);
         if (args.length > 1) {
             try {
                 port = Integer.parseInt(args[1]);
             } catch (Exception e) {
                 out.println("Invalid port. " + e.getMessage());
                 return;
             }
         }
         try
		 {
			 out.println("Iidentify remote panel " + host + ":" + port);
			 CPClient.identifyPanel(host, port);
			 out.println("Ready.");
		 }
		 catch (Exception e)
		 {
			 out.println("Failed to identify remote panel " + host + ":" + port);
			 e.printStackTrace();
		 }
	 }
	
	
	public void destroy() {
		// Releases the group-address listener; the field is then null, so the tool is not meant to
		// run ga commands after this.
		this.gaListener.destroy();
		this.gaListener = null;
	}
	
	private void loadFunctions(String[] args, PrintStream out) {
		// Without words adds stays null and is passed as such, which the help text describes as
		// loading all group addresses.
		String[] adds = null;
		try {
			if (args.length > 0) {
				adds = new String[args.length];
				for (int i = 0; i < args.length; i++) {
					int d = -1;
					try {
						d = Integer.parseInt(args[i]);
					} catch (Exception e) {}
						if (d == -1) {
							adds[i] = "knx://" + args[i];
						} else {
							adds[i] = "knx://" + KnxUtil.toString(d);
						}
				}
			} 
		} catch (Exception ex) {
			out.println("Wrong arguments: " + ex);
			return;
		}
		
		ServiceReference dpRef = bc.getServiceReference(DPProtocolCommunicator.class.getName());
        if (dpRef != null) {
    			DPProtocolCommunicator dpCommunicator = (DPProtocolCommunicator)bc.getService(dpRef);
    			out.print("Fetching ...");
    			// The elapsed milliseconds of the loadFunctions call are printed after it returns.
    			long t = System.currentTimeMillis();
    			DPFunction[] allFunctions = dpCommunicator.loadFunctions(adds);
    			out.println(" Done for: " + (System.currentTimeMillis() - t) + " ms.");
    			out.println("Total Number: " + allFunctions.length);
    			out.println();
				// The address table is printed only when specific addresses were requested;
				// loading all addresses prints just the total.
				if (adds != null) {
					out.println("Group Address  Description");
					out.println("-------------------------------------------------------------------------------");
					for (int i = 0; i < allFunctions.length; i++) {
						out.print(allFunctions[i].getAddress());
						PCommandsUtils.printSpaces(out, 15, allFunctions[i].getAddress().length());
						out.println(allFunctions[i].getName());
					}
					out.println();
				}
		} else {
			out.println("DPProtocolCommunicator service not available.");
		}
	}
	
	private ConfigNode loadConfigFromBinary(String configType, int instanceId) throws Exception {
		// Builds the path from the mbs.storage.root system property (default "storage"), e.g.
		// CP-EIB with instance 1 gives storage/configs/CP-EIB_1.bin with the platform's separator;
		// load time is logged to standard out.
		String dir = System.getProperty("mbs.storage.root", "storage") + File.separator + "configs";
		String binFile = dir + File.separator + configType + "_" + instanceId + ".bin";
		System.out.println("Loading '" + binFile + "'...");
		long time = System.currentTimeMillis();
		ConfigNode binConfig = deserialize(binFile);
		System.out.println("Loaded in " + (System.currentTimeMillis() - time) + " mils");
		return binConfig;
	}
	
	private void getRunningTimers(final String[] args, final PrintStream out) {
		// The type is used exactly as typed, without the "CP-" prefix and uppercasing that Params
		// applies, so e.g. "CP-TPRG" must be written in full.
		if (args.length == 0) {
			out.println("Not specified config type");
			return;
		}
		String type = args[0];
		PeriodicalTimer timer = getPeriodicalTimer();
		String[] timers = timer.getRunningTimers(type);
		for (int i = 0; i < timers.length; i++) {
			String timerId = timers[i];
            // Each line shows the timer's index, its id and the start time reported by the
            // periodical timer service for that id.
            out.println("[" + i + "] = ' " + timerId + "' will start at " + timer.getStartTime(timerId));
		}
        out.println("Total timers " + timers.length + " for " + type);
	}

	/**
	 * Parses the common argument layout "type [instance] [-t tree] [-f file] rest..." into fields;
	 * isOk tells the caller whether to go on, and on failure the reason has already been printed
	 * to the stream.
	 */
	private final class Params {
        String configType;
        int instanceId;
        String[] tree;
        String fileName;
        String[] args;
        boolean isOk;
        
        Params(String[] fArgs, PrintStream out, boolean plusTree, boolean plusFile) {
            String errorMsg = null;
            try {
                int count = 0;
                int length = fArgs.length;
                // With no words the reason is set and the return still passes through the finally
                // block, which prints it and clears the fields.
                if (length == 0) {
                    errorMsg = "The configType is missing!";
                    return;
                }
                if (length >= 1) {
                    configType = fArgs[count];
                    // The type is uppercased and given a "CP-" prefix when it lacks one, so "eib"
                    // and "cp-eib" both become "CP-EIB".
                    configType = configType.toUpperCase();
                    if (!configType.startsWith("CP-")) {
                        configType = "CP-" + configType;
                    }
                    count++;
                }
                instanceId = -1;
                // The instance is optional: a non-integer second word leaves instanceId at -1 and
                // is not consumed, so it is read next as the option or the rest.
                if (length >= 2) {
                    try {
                        instanceId = Integer.parseInt(fArgs[count]);
                        count++;
                    } catch (NumberFormatException e) {}
                }
                if (plusTree) {
                    // Each option needs two words left, the flag and its value. Trace for "eib 3
                    // -t A/B key val": type CP-EIB and count 1, instance 3 and count 2, "-t" found
                    // at index 2, tree from "A/B", count 4, leaving rest {"key", "val"}.
                    if (count + 1 >= length) {
                        errorMsg = "The \"-t\" option or the tree are missing!";
                        return;
                    }
                    if (!fArgs[count].equalsIgnoreCase("-t")) {
                        errorMsg = "The \"-t\" option is missing!";
                        return;
                    }
                    count++;
                    tree = ConfigUtils.pathToTree(fArgs[count++]);
                }
                if (plusFile) {
                    if (count + 1 >= length) {
                        errorMsg = "The \"-f\" option or the file are missing!";
                        return;
                    }
                    if (!fArgs[count].equalsIgnoreCase("-f")) {
                        errorMsg = "The \"-f\" option is missing!";
                        return;
                    }
                    count++;
                    fileName = fArgs[count++];
                }
                // Whatever follows the consumed words becomes args for the handler, e.g. the
                // optional "false" of the tree commands.
                args = new String[length - count];
                System.arraycopy(fArgs, count, args, 0, args.length);
                isOk = true;
            } finally {
                // On any error every field is reset, the tree becomes an empty array and the file
                // null when those options were requested, args holds the full input, and the
                // reason is printed once.
                if (errorMsg != null) {
                    configType = null;
                    instanceId = -1;
                    if (plusTree) {
                        tree = new String[0];
                    }
                    if (plusFile) {
                        fileName = null;
                    }
                    args = fArgs;
                    isOk = false;
                    out.println(errorMsg);
                }
            }
        }
        
        Params(String[] fArgs, PrintStream out) {
            // The form without tree or file options, used by commands that need only type and
            // instance.
            this(fArgs, out, false, false);
        }
        
    }
    
}
