/*
 * Provides a "descore" group of console commands that simulate door-station activity.
 * executeCommand matches the command case-insensitively against the first name of each
 * CommandInfo. "call" builds a MockDESIncomingSession, records it in a map keyed by peer ID and
 * hands it to the DESService as an incoming session, while "term" reports sessions as aborted and
 * removes them from the map. "history" and "snapshot" are passed to the LinphoneOperator, with any
 * exception trace printed to the same output stream, and any other text prints the list of
 * commands.
 */
package com.zennotec.cp.sys.impl.des.session;

import com.zennotec.cp.sys.des.DESHistoryEvent;
import com.zennotec.cp.sys.des.DESService;
import com.zennotec.cp.sys.impl.des.LinphoneOperator;
import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DESCoreCommands implements PluggableCommands {
    
    private final static CommandInfo CALL_CMD = new CommandInfo(
            new String[] {"call"}, "Initiates a call", new String[] {});
    private final static CommandInfo TERMINATE_CMD = new CommandInfo(
            new String[] {"term"}, "Terminates a call", new String[] {});
    private final static CommandInfo LIST_CMD = new CommandInfo(
            new String[] {"list"}, "Lists current PeerIDs", new String[] {});
    private final static CommandInfo HISTORY_CMD = new CommandInfo(
            new String[] {"history"}, "Lists current history items", new String[] {});        
    private final static CommandInfo SNAPSHOT_CMD = new CommandInfo(
            new String[] {"snapshot"}, "Makes manual snapshot", new String[] {});        
    /**
     * This order is the order of the help listing printed for unknown commands and of the array
     * returned by getCommandsInfo.
     */
    private final static CommandInfo[] COMMANDS = new CommandInfo[] { CALL_CMD,
            TERMINATE_CMD, LIST_CMD, HISTORY_CMD, SNAPSHOT_CMD};  
    
    /**
     * Maps each peer ID string to its MockDESIncomingSession; a second "call" that yields the same
     * peer ID replaces the earlier entry, so "term" reports that peer once.
     */
    private Map sessions = new HashMap();
    
    private DESService desGUI;
    private LinphoneOperator  operator;
    public DESCoreCommands(DESService desGUI, LinphoneOperator operator) {
        this.desGUI = desGUI;
        this.operator = operator;
    }

    public void executeCommand(String cmd, String[] params, PrintStream stream) {
        // "call" expects two parameters, an address such as host:port and password:user; fewer
        // throws ArrayIndexOutOfBoundsException. The session is kept under its peer ID
        // (user@host) until "term" ends it.
        if (cmd.equalsIgnoreCase(CALL_CMD.getNames()[0])) {
            stream.println("Signalling incoming call ...");
           MockDESIncomingSession session = new MockDESIncomingSession(params[0], params[1], this);
           sessions.put(session.getPeerIP(), session);
           this.desGUI.incomingDESSession(session);
        } else if (cmd.equalsIgnoreCase(TERMINATE_CMD.getNames()[0])) {
            stream.println("Terminating current call ...");
            // With no parameters every session is aborted; otherwise only sessions whose peer ID
            // matches a parameter exactly, so "term admin@door" ends that one and keeps the rest.
            // iter.remove keeps the iteration valid while entries leave the map.
            Iterator iter = sessions.keySet().iterator();
            while (iter.hasNext()) {
                String peer = (String) iter.next();
                if (params.length == 0 || Arrays.asList(params).contains(peer)) {
                    this.desGUI.sessionAborted(peer);
                    iter.remove();
                    stream.println(peer);
                }
            }
        } else if (cmd.equalsIgnoreCase(LIST_CMD.getNames()[0])) {
            // The sessions signalled by "call" and not yet ended by "term".
            stream.println("List of calls");
            Iterator iter = sessions.keySet().iterator();
            while ( iter.hasNext()) {
                stream.println(iter.next());
            }           
        } else if ( cmd.equalsIgnoreCase(HISTORY_CMD.getNames()[0])) {
            try {
                // Exceptions from the operator are printed to the command's stream instead of
                // propagating to the caller of executeCommand.
                DESHistoryEvent[] list = this.operator.getHistory();
                for (int i = 0; i < list.length; i++) {
                    stream.println(list[i].toString());
                }
            } catch(Exception ex) {
                ex.printStackTrace(stream);
            }
        } else if ( cmd.equalsIgnoreCase(SNAPSHOT_CMD.getNames()[0])) {
            try {
                // Prints whatever file name the operator returns for the snapshot it took.
                String fileName = this.operator.takeSnapshot(null);
                stream.println("Image in "+fileName);
            } catch(Exception ex) {
                ex.printStackTrace(stream);
            }
        } else {
            stream.println("Unrecognized DESCORE command !!! Available commands are: ");
            for (int i = 0; i < COMMANDS.length; i++) {
                CommandInfo info   = COMMANDS[i];
                // Prints only the first name of each command next to its description.
                stream.println(info.getNames()[0]+"   "+info.getDescription());
            }
        }
        
    }

    public CommandInfo[] getCommandsInfo() {
        // clone gives callers a new array, so they cannot replace entries of COMMANDS; the
        // CommandInfo objects inside are still shared.
        return COMMANDS.clone();
    }

    public String getGroupHelpMessage() {
        return "Simulates DESCORE actions";
    }

    public String getGroupName() {
        return "descore";
    }

}
