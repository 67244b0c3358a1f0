/*
 * Simulates an incoming call and its end by feeding two back-end output lines to the process
 * monitor, so its parsing can be exercised without a real call.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExTEST implements CommandEx {
    private static CommandEx in = new CommandExTEST();
    public static CommandEx getInstance() { return in; }
    
    /**
     * Fixed call id used in both simulated lines; it never changes between runs.
     */
    int callId = 2;
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            String addr = "0@172.22.210.40";
            // The first argument, if given and non-null, replaces the built-in default address.
            if (params.length > 0 && params[0] != null) {
                addr = params[0];
            }
            // feed simulated back-end output lines to the process monitor
            self.backend.procMon.onOutLine("Receiving new incoming call from <sip:" + addr + ">, assigned id " + callId, null);
            self.backend.procMon.onOutLine("Call " + callId + " with <sip:" + addr + "> ended.", null);
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"test"}, "run some test to determine if the linphone version is compatible.", null);
    }
}
