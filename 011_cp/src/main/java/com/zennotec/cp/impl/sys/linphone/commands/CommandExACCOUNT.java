/*
 * Handles the account console command by dispatching on its first argument: list or ls prints the
 * back-end's accounts, del removes one by numeric id, and add turns a server, identity, password
 * and optional flags into a SIPAccount handed to the service. One shared instance is returned by
 * getInstance. Any exception thrown while handling is caught at the end of execute and its stack
 * trace written to the output stream instead of reaching the caller. This includes a bad number or
 * a flag missing its value.
 */
package com.zennotec.cp.impl.sys.linphone.commands;

import com.zennotec.cp.impl.sys.linphone.Logger;
import com.zennotec.cp.impl.sys.linphone.PCommands;
import com.zennotec.cp.sys.linphone.SIPAccount;
import com.zalnoren.util.pcommands.CommandInfo;

import java.io.PrintStream;

public class CommandExACCOUNT implements CommandEx {

    /**
     * Registers this class's debug switch with Logger. The returned index selects its flag in
     * Logger.dbgProps, so the debug lines below print only when global DEBUG and this flag are
     * both on.
     */
    private static int ___dbgindex = Logger.addDebugProperty("bje.linphone.debug.CommandExACCOUNT"); 

    private static CommandEx in = new CommandExACCOUNT();
    public static CommandEx getInstance() { return in; }
    
    public void execute(PCommands self, String[] params, PrintStream p) {
        try {
            if (params != null && params.length > 0) {
                // Subcommands are compared case-sensitively, so LIST or any unknown word is
                // ignored without output.
                if (params[0].equals("list") || params[0].equals("ls")) {
                    self.backend.printAccounts(p);
                } else if (params[0].equals("del")) {
                    try {
                        // Without an id, del does nothing and prints nothing.
                        if (params.length > 1) {
                            int i = Integer.valueOf(params[1]).intValue();
                            if(!self.backend.removeAccount(i)) {
                                p.println("There is no account with id " + i);
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        p.println("\"" + params[1] + "\" is not a valid account id!");
                    }
                    
                } else if (params[0].equals("add")) {
                    
                    if (params.length < 4) {
                        p.println("USAGE: account add sip:SERVER sip:IDENTITY PASSWORD -u [username] -r [realm] -R [router] -e [expirarion time in seconds]\r\n"
                                + "\tEXAMPLE: account add sip:example.org sip:user@example.org password -u username -r realm -R router -e 3600\r\n");
                    } else {
                        String server = params[1];
                        String sipId = params[2];
                        String password = params[3];
                        
                        // Defaults used when the matching flag is absent: expiry of 360 seconds,
                        // null user, realm and router.
                        int expire = 360;
						String user = null;
						String realm = null;
						String router = null;
                        
                        int i = 4;
                        // Scans optional flags after the three fixed arguments. A flag takes the
                        // next token via ++i, and the trailing ++i steps past it, while unknown
                        // tokens are skipped one at a time. Example: add sip:s sip:id pw -u bob -e
                        // 60 gives i=4 user=bob, then i=6 expire=60, then i=8 ends the loop.
                        while (i < params.length) {
                            if (params[i].equals("-u")) {
                                user = params[++i];
                                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("CommandExACCOUNT.java:62 --> [CommandExACCOUNT][execute] - user: " + user);
                            } else if (params[i].equals("-r")) {
                                realm = params[++i];
                                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("CommandExACCOUNT.java:67 --> [CommandExACCOUNT][execute] - realm: " + realm);
                            } else if (params[i].equals("-R")) {
                                router = params[++i];
                            } else if (params[i].equals("-e")) {
                                // A non-numeric value makes Integer.valueOf throw, which aborts
                                // the add before anything is printed or sent to the service.
                                expire = Integer.valueOf(params[++i]).intValue();
                                if (Logger.DEBUG && Logger.dbgProps[___dbgindex]) Logger.debug("CommandExACCOUNT.java:76 --> [CommandExACCOUNT][execute] - expire: " + expire);
                            }
                            
                            ++i;
                        }

                        p.println("Adding account \r\n\tServer: " + server +
                                "\r\n\t" +
                                "sip identity: " + sipId +
                                "\r\n\t" +
                                "password: " + password +
                                "\r\n\t" +
                                "router: " + router +
                                "\r\n\t" +
                                "user: " + user +
                                "\r\n\t" +
                                "realm: " + realm +
                                "\r\n\t" +
                                "expires: " + expire);

                        // The constructor takes server, identity, router, password, user, realm
                        // and expiry in that order, which differs from the printed order.
                        self.svc.addAccount(new SIPAccount(server, sipId, router, password, user, realm, expire));
                    }
                    
                }
            }
            
        } catch (Throwable e) {
            e.printStackTrace(p);
        }
    }
    public CommandInfo getCommandInfo() {
        return new CommandInfo(
                new String[]{"account", "ac"},
                "Manipulate sip accounts",
                new String[]{ "add sip:SERVER sip:IDENTITY PASSWORD -u [username] -r [realm] -R [router] -e [expirarion time in seconds]", "adds an account. Use add without parameters for usage example.",
                              "list/ls", "lists currently registered acconts",
                              "del id", "removes an account by its id. Use list for available accounts"});
    }
}
