/*
 * Runs a fixed list of text commands against a terminal process one at a time. exec writes one
 * command and then blocks on this object's monitor until handleResponse, called from the
 * process-output thread, matches the reply, records success and advances execIndex. The two
 * threads share execIndex, isExecuting and isSuccessful through this monitor. A failed command
 * stops the list. cancel pushes execIndex past the end so a blocked exec can return.
 */
package com.zennotec.cp.app.impl.browser;

import com.zalnoren.util.process.TerminalMonitoredProcess;

import java.io.IOException;

public class BrowserAction
{
    private final String[] cmds;
    private final String[] prms;
    private int execIndex;
    private boolean isExecuting;
    private boolean isSuccessful;
    private String result;
    
    public BrowserAction(String[] commands)
    {
        this.cmds = commands;
        // Every parameter defaults to "\n". A command without setParam is therefore sent as the
        // command, then "\n", then the extra '\n' that exec adds.
        this.prms = new String[cmds.length];
        for(int i = 0; i < prms.length; i++){
            prms[i] = "\n"; //$NON-NLS-1$
        }
        this.execIndex = 0;
        this.isSuccessful = true;
    }
    
    /**
     * For example, setParam(0, "abc") makes command 0 go out as the command, then " abc\n", then
     * exec's '\n'. cmdIndex must lie within the command array.
     */
    public void setParam(int cmdIndex, String params)
    {
        prms[cmdIndex] = " " + params + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    public synchronized void exec(TerminalMonitoredProcess process) 
        throws IOException, InterruptedException
    {
        try{
            // Stops after the last command, or as soon as a reply has set isSuccessful to false.
            while(isSuccessful && (execIndex < cmds.length)){
                isExecuting = true;
                if(Logger.isDebugOn()){
                    Logger.debug("EXEC: " + cmds[execIndex] + prms[execIndex]); //$NON-NLS-1$
                }
                String _cmd =  cmds[execIndex] + prms[execIndex];
                process.write(_cmd + '\n');
                
                // wait until the response for this command has been handled
                while(true){
                    this.wait();
                    if(isExecuting){
                        if(Logger.isDebugOn()){
                            Logger.debug("EXEC: still executing : " + _cmd); //$NON-NLS-1$
                        }
                    } else break;
                }
                if(Logger.isDebugOn()){
                    Logger.debug("EXEC: finised : " + _cmd); //$NON-NLS-1$
                }
            }
        } finally {
            // The reset lets the same action run again from its first command.
            this.isSuccessful = true;
            this.execIndex = 0;
        }
    }
    
    /**
     * Accepts only a line that starts with the current command's text. The last space-separated
     * word is the status, and the text between the command and that word is the result. For
     * example, with command "zoom", "zoom 150 OK" gives i=5, j=8, status "OK" and result "150",
     * while "zoom OK" gives j=4, which is not greater than i, so result stays null. Any other line
     * returns null and leaves the state unchanged.
     */
    public String handleResponse(String response)
    {
        result = null;
        if(Logger.isDebugOn()){
            Logger.debug("RESP: " + response); //$NON-NLS-1$
        }
        // can only handle SYNCH command responses and not ASYNCH events
        if(response != null && response.length() != 0 && execIndex < cmds.length){
            // check the given command, since there are situations 
            // that can mess up the "synchronizing" when a page navigation is triggered
            if(response.startsWith(cmds[execIndex])){
                int i = cmds[execIndex].length() + 1;
                int j = response.lastIndexOf(' ');
                String status = response.substring(j + 1);
                if(status.equals("OK")){ //$NON-NLS-1$
                    isSuccessful = true;
                    if(j > i){
                        result = response.substring(i, j);
                    }
                } else {
                    isSuccessful = false;
                    if(j > i){
                        result = response.substring(i, j);
                    } else {
                        // Used when a failure reply carries no text of its own, so a failure
                        // always has a result starting with "Error".
                        result = "Error executing the: \"" + cmds[execIndex] + "\" command"; //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                // isExecuting and execIndex change under the same monitor that exec waits on, so
                // exec sees both once it wakes.
                synchronized(this){
                    isExecuting = false;
                    execIndex++;
                    this.notifyAll();
                }
            }
        }
        
        return result;
    }
    
    public synchronized void cancel()
    {
        this.isSuccessful = true;
        this.isExecuting = false;
        // Setting execIndex to the command count ends exec's outer loop once the waiting thread
        // wakes.
        this.execIndex = cmds.length;
        this.notify();
    }
    
    public String toString()
    {
        return cmds[execIndex] + prms[execIndex];
    }
    
    
}
