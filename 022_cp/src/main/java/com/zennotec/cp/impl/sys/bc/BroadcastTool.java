/*
 * Exposes broadcast commands (search, send, list) as a pluggable console command group, delegating
 * each to the BroadcastManager service looked up from the OSGi registry at call time.
 * executeCommand dispatches by command name and prints any exception message to the caller's
 * stream, so argument errors surface as text rather than propagating. Search results arrive later
 * through the ActivePanelsCallback method this class implements, because the manager reports live
 * panels asynchronously. The bundle context given to the constructor is the only state kept.
 */
package com.zennotec.cp.impl.sys.bc;

import com.zennotec.cp.sys.bc.ActivePanelsCallback;
import com.zennotec.cp.sys.bc.BroadcastListener;
import com.zennotec.cp.sys.bc.BroadcastManager;
import com.zennotec.cp.sys.bc.RemoteCP;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class BroadcastTool implements PluggableCommands, ActivePanelsCallback {
	
	public static final String GROUP_NAME     = "bjebc";
	public static final String HELP           = "This group enabled bje broadcast commands";
	public static final String SEARCH_COMMAND = "search";
	public static final String SEND_COMMAND   = "send";
	public static final String LIST_COMMAND   = "list";
	
	private BundleContext bc = null;
	
	public BroadcastTool(BundleContext bc) {
		this.bc = bc;
	}
	
	public void close() {
	}

	/**
	 * Unknown command names fall through all branches and print nothing.
	 */
	public void executeCommand(String command, String[] args, PrintStream out) {
		if (command.equals(SEARCH_COMMAND)) {
			try {
				search(args, out);
			} catch (Exception e) {
				out.println(e.getMessage());
			}
		} else if (command.equals(SEND_COMMAND)) {
			try {
				send(args, out);
			} catch (Exception e) {
				out.println(e.getMessage());
			}
		} else if (command.equals(LIST_COMMAND)) {
			try {
				list(args, out);
			} catch (Exception e) {
				out.println(e.getMessage());
			}
		}
	}

	/**
	 * Each CommandInfo pairs a command name with alternating argument-name and description
	 * strings; the array size must match the three entries added below.
	 */
	public CommandInfo[] getCommandsInfo() {
		CommandInfo[] commands = new CommandInfo[3];
		int i = 0;
		commands[i++] = new CommandInfo(new String[]{SEARCH_COMMAND}, "Search live panels", new String[] {"appType", "application type"});
		commands[i++] = new CommandInfo(new String[]{SEND_COMMAND}, "Broadcast message", new String[] {"topic", "message topic", "comand", "message command", "[<key>:<value>]", "message properties comma separated"});
		commands[i++] = new CommandInfo(new String[]{LIST_COMMAND}, "List listeners", new String[]{});
		return commands;
	}

	public String getGroupHelpMessage() {
		return HELP;
	}

	public String getGroupName() {
		return GROUP_NAME;
	}
	
	
	/**
	 * Runs when a search completes, possibly on a timer thread, and the callback receives no
	 * stream, so results go to standard output. An empty array prints a count of 0 and no rows.
	 */
	public void activePanels(RemoteCP[] panels) {
		System.out.println("Live panels: " + panels.length);
		for (int i = 0; i < panels.length; i++) {
			System.out.println(panels[i].getSerialNumber() + "\t" + panels[i].getIp() + "\t" + panels[i].getFriendlyName());
		}
	}
	
	
	private void list(String[] args, PrintStream out) throws Exception {
		BroadcastManager broadcast = getBroadcastService();
		if (broadcast == null) {
			out.println("No BroadcastManager service");
			return;
		}
		Vector listeners = broadcast.getListeners();
		BroadcastListener listener = null;
		for (int i = 0; i < listeners.size(); i++) {
			listener = (BroadcastListener) listeners.elementAt(i);
			// The hashCode is printed next to each topic so several listeners on the same topic
			// can be told apart.
			out.println(listener.getTopic() + " " + listener.hashCode());
		}
	}
	
	
	/**
	 * Needs one argument, the application type; extra arguments are ignored. Results do not come
	 * back from this call but appear later via activePanels.
	 */
	private void search(String[] args, PrintStream out) throws Exception {
		if (args.length < 1) {
			throw new Exception("Wrong arguments");
		}
		String appType = args[0];
		BroadcastManager broadcast = getBroadcastService();
		if (broadcast == null) {
			out.println("No BroadcastManager service");
			return;
		}
		try {
			broadcast.searchLivePanels(appType, this);
		} catch (Exception e) {
			out.println("Failed to search. Reason: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Expects topic and command, plus an optional third argument of properties; with only two
	 * arguments the message is broadcast with null properties.
	 */
	private void send(String[] args, PrintStream out) throws Exception {
		if (args.length < 2) {
			throw new Exception("Wrong arguments");
		}
		String topic = args[0];
		String command = args[1];
		String propertiesLine = null;
		Properties properties = null;
		if (args.length > 2) {
			propertiesLine = args[2];
			properties = parseProperties(propertiesLine);
		}
		BroadcastManager broadcast = getBroadcastService();
		if (broadcast == null) {
			out.println("No BroadcastManager service");
			return;
		}
		try {
			broadcast.broadcastMessage(topic, command, properties);
		} catch (Exception e) {
			out.println("Failed to broadcast message. Reason: " + e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Returns null when no BroadcastManager is registered, which each command reports as a message
	 * instead of failing.
	 */
	private BroadcastManager getBroadcastService() {
		ServiceReference refs = bc.getServiceReference(BroadcastManager.class.getName());
		if (refs != null) {
			BroadcastManager broadcastService = (BroadcastManager) bc.getService(refs);
			bc.ungetService(refs);
			return broadcastService;
		} else {
			return null;
		}
	}
	
	
	/**
	 * Splits on semicolons, then on the first colon of each part, so "a:1;b:x:y" yields a=1 and
	 * b=x:y. Parts without a colon are skipped, and an empty input gives an empty Properties.
	 */
	private Properties parseProperties(String propertiesLine) {
		Properties properties = new Properties();
		try {
			StringTokenizer st = new StringTokenizer(propertiesLine, ";");
			while (st.hasMoreTokens()) {
				String prop = st.nextToken();
				if (prop.length() == 0) {
					continue;
				}
				int index = prop.indexOf(":");
				if (index != -1) {
					String key = prop.substring(0, index);
					String value = prop.substring(index + 1, prop.length());
					properties.put(key, value);
				}
			}
			return properties;
		} catch (Exception e) {
			System.out.println("WRONG properties format.");
			return null;
		}
	}

}
