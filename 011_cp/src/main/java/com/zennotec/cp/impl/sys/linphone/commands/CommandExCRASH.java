/*
 * Asks the back-end to crash itself via backend.crash(), taking no arguments. Unlike most commands
 * here it catches nothing, so any exception reaches the caller.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExCRASH implements CommandEx {
    private static CommandEx in = new CommandExCRASH();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream pStream) {
        self.backend.crash();
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(new String[]{"crash"}, "Try our best to CRASH linphone back-end", null);
    }
}
