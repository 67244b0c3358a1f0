/*
 * Shows or sets the service's SIP port. With no argument it prints the current value; otherwise
 * the first argument is parsed as an integer and passed to setSIPPort. A non-numeric argument or a
 * null params array ends in a printed stack trace.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExPORT implements CommandEx {
    private static CommandEx in = new CommandExPORT();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            if (params.length > 0) {
                int port = Integer.valueOf(params[0]).intValue();
                self.svc.setSIPPort(port);
            } else {
                p.println("Current port is " + self.svc.getSIPPort() + ".");

            }
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"port"}, "sets the sip port used by backend", null);
    }
}
