/*
 * Provides dummy listeners for watching the back-end from the console. execute registers a state
 * listener that echoes account, backend and message events to standard output, and a call listener
 * that accepts each incoming call. The intercepted call is kept in the call field of the instance,
 * where the answer command reads it through getInstance. A per-call state listener clears that
 * field again when the state becomes -1.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zennotec.cp.sys.linphone.CallListener;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zennotec.cp.sys.linphone.VoipStateListener;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExADDLISTENER implements CommandEx {
    private static CommandEx in = new CommandExADDLISTENER();
    public static CommandEx getInstance() { return in; }
    
    public CommandExADDLISTENER() {
    }
    
    /**
     * State listener of the currently held call; it is replaced on every incoming call and reset
     * together with call.
     */
    CallStateListener csl = null;
    private VoipStateListener sl = new VoipStateListener() {
        public void accountAuthenticated(VoipAccount account) {
            System.out.println("accountAuthenticated " + account);
        }

        public void authenticationFailed(VoipAccount account) {
            System.out.println("authenticationFailed " + account);
        }

        public void backendState(int state) {
            System.out.println("backendState " + state);
        }

        public void messageReceived(String from, String msg) {
            System.out.println("Message received:\r\n\tFrom: " + from + "\r\n\t" + msg);
        }
        public String passwordRequested(VoipAccount account) {
            System.out.println("passwordRequested " + account);
            // Always answers a password request with the fixed string test.
            return "test";
        }
    };
    VoipCall call = null;
    private CallListener cl = new CallListener() {
        public boolean incomingCall(final VoipCall call) {
            System.out.println("Incommong Call" + call.getCallerId());
            // Overwrites any previously held call, so only the latest incoming call can be
            // answered.
            CommandExADDLISTENER.this.call = call;
            csl = new CallStateListener() {
                public void DTMFReceived(char tone) {
                }
                public void stateChanged(int state) {
                    System.out.println("Call state changed to " + state);
                    if (state == -1) {
                        CommandExADDLISTENER.this.call = null;
                        csl = null;
                    }
                }
            };
            call.setCallStateListener(csl);
            return true;
        }
    };
    
    /**
     * Prints nothing to pStream; all listener output goes to System.out.
     */
    public void execute(PCommands self, String[] params, PrintStream pStream) {
        self.svc.addStateListener(sl);
        self.svc.addCallListener(cl, 99);
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"add_listener","addl","l"}, "adds a dummy back-end listener", new String[]{});
    }
}
