/*
 * Places an outgoing call through the service. The first argument is the number or SIP id, and an
 * optional -a flag anywhere after it picks an account by index into the back-end's accounts array.
 * Without -a, a null account is passed to svc.call. The returned call is kept in the call field,
 * and a shared listener echoes its state changes to standard output.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.Logger;
import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zennotec.cp.sys.linphone.CallStateListener;
import com.zennotec.cp.sys.linphone.VoipAccount;
import com.zennotec.cp.sys.linphone.VoipCall;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExCALL implements CommandEx {
    private static int ___dbgindex = Logger.addDebugProperty("bje.linphone.debug.CommandExCALL");
    
    private static CommandEx in = new CommandExCALL();
    public static CommandEx getInstance() { return in; }
    
    VoipCall call = null;
    
    CallStateListener csl = new CallStateListener() {
        public void DTMFReceived(char tone) {
        }
        public void stateChanged(int state) {
            System.out.println("Call state changed to " + state);
        }
    };
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            if (params != null && params.length > 0) {
                int id = -1;
                // Starts at 1 because params[0] is the callee. A later -a overrides an earlier
                // one, and -a without a value throws, which the catch below prints.
                for (int i = 1; i < params.length; ++i) {
                    if (params[i].equals("-a")) {
                        id = Integer.valueOf(params[++i]).intValue();
                    }
                }

                VoipAccount ac = null;
                if (id > -1) {
                    if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("CommandExCALL.java:59 --> [CommandExCALL][execute] - Account id for the call is " + id);
                    // Example: call 100 -a 0 with one account gives 0 < 1, so accounts[0].server
                    // is used. With -a 1 the error is printed and the method returns without
                    // calling.
                    if (id < self.backend.accounts.length && self.backend.accounts.length > 0) {
                        ac = self.backend.accounts[id].server;
                    } else {
                        p.println("There is no account with id " + id);
                        return;
                    }
                }

                call = self.svc.call(ac, params[0], csl);
            } else {
                p.println("USAGE: call number -a [account id]");
            }
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"call"}, "calls a remote party", new String[]{"NUMBER or SIP ID", "The number or SIP is to call.",
						 "[-a accountid]", "the account to use for the call."});
    }
}
