/*
 * Sends the first argument as DTMF through the back-end's _sendDTMF. With no arguments the array
 * access throws and the stack trace is printed to the output stream.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExDTMF implements CommandEx {
    private static CommandEx in = new CommandExDTMF();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            self.backend._sendDTMF(params[0]);
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"dtmf"}, "sends dtmf to current call", null);
    }
}
