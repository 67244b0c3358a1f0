/*
 * Serialises browser actions onto one worker that writes commands to the web-view process, and
 * routes that process's output. enqueue starts the worker through Activator.executeRunnable only
 * when none is running. run first waits for the "#WV-started" event and then drains the queue.
 * onOutLine sends "#WV-" events to the BrowserListener and passes every other line to
 * pendingAction.handleResponse, which unblocks that action's exec. When the process ends, onClose
 * cancels queued and pending actions and stops the worker. Standard-error lines are collected in
 * errBuff and logged in batches.
 */
package com.zennotec.cp.app.impl.browser;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.sys.utils.Queue;
import com.zalnoren.util.process.MonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcess;
import com.zalnoren.util.process.TerminalMonitoredProcessCallback;

import java.io.IOException;

public class BrowserActionQueue implements Runnable, TerminalMonitoredProcessCallback
{
    private Queue queue = new Queue();
    /**
     * Changed only under this object's lock. enqueue sets it, and nextAction clears it when the
     * queue is empty, so at most one worker is started per drain.
     */
    boolean running = false;
    private BrowserAction pendingAction;
    private TerminalMonitoredProcess process;
    private BrowserListener listener;
    /**
     * Set by destroy and reset by setBrowserListener. It ends the run loop and suppresses the
     * error report in onClose.
     */
    private boolean destroying = false;
    private BrowserControlServiceImpl control;
    private boolean started = false;
    /**
     * The batch size can be overridden by the system property named here and defaults to 20 lines.
     */
    private static final int MAX_BUFF_LINES = Integer.getInteger(
            "bje.cp.browser.errbuff.lines", 20).intValue(); //$NON-NLS-1$
    /**
     * The initial capacity assumes about 100 characters per buffered line.
     */
    private StringBuffer errBuff = new StringBuffer(MAX_BUFF_LINES * 100);
    private int linesBuffered = 0;
    
    public BrowserActionQueue(BrowserControlServiceImpl control)
    {
        this.control = control;
    }
    
    public void setProcess(TerminalMonitoredProcess process)
    {
        this.process = process;
    }
    
    public void setBrowserListener(BrowserListener listener)
    {
        destroying = false;
        this.listener = listener;
    }
    
    public void run()
    {
        BrowserAction action = null;
        try{
            synchronized(this){
                // The wait is a single wait rather than a loop, so either the "started" event or
                // destroy's notifyAll lets the worker go on.
                try {
                    if(!started){
                        this.wait();
                    }
                } catch (InterruptedException e) {}
            }
            while(((action = nextAction()) != null)
                && (!destroying)){
                
                // Exceptions are caught per action so that one failing action does not stop the
                // rest of the queue.
                try{
                    execAction(action);
                } catch (Exception e){
                    e.printStackTrace();
                    Logger.error("General outline error. ", e); //$NON-NLS-1$
                }
            }
        } finally {
            // When the loop ends because nextAction returned null, running has already been
            // cleared there. This covers the exit taken because destroying was set.
            if(action != null){
                synchronized(this){
                    running = false;
                }
            }
        }
    }
    
    /**
     * Takes the next action; when the queue is empty, running is cleared under the same lock as
     * enqueue.
     */
    private synchronized BrowserAction nextAction()
    {
        BrowserAction next = (BrowserAction)queue.getNextElement();
        if(next == null){
            running = false;
        }
        return next;
    }
    
    public boolean isStarted()
    {
        return started;
    }
    
    public synchronized void enqueue(BrowserAction action)
    {
        queue.enqueue(action);
        if(!running){
            running = true;
            Activator.executeRunnable("BrowserActionQueue", this); //$NON-NLS-1$
        }
    }
    
    public void execute(BrowserAction action, long wait)
    {
        // The caller waits on the action's own monitor for at most wait milliseconds, or without a
        // time limit when wait is 0. handleResponse's notifyAll and the notifications from onClose
        // also land here, so the caller can wake after the first command's reply.
        synchronized(action){                
            this.enqueue(action);
            try {
                action.wait(wait);
            } catch (InterruptedException e) {
            }
        }
    }
    
    private void execAction(BrowserAction action)
    {
        boolean perform = false;
        // only one action is executed at a time
        synchronized(this){
            // If another action is already pending, this one is skipped without running.
            if(null == pendingAction){
                pendingAction = action;
                perform = true;
            }
        }
        try{
            if(perform){
                // Blocks the worker until onOutLine, on the output thread, has matched a reply for
                // each command.
                pendingAction.exec(process);
            }
        } catch (IOException e){
            if (Logger.isDebugOn() || Logger.isInOutOn()) {
                Logger.error("Error handling action : " + action, e); //$NON-NLS-1$
            }
        } catch (InterruptedException e) {
            if (Logger.isInOutOn()) {
                Logger.error("Performing action interrupted", e); //$NON-NLS-1$
            }
        }
        if(perform){
            synchronized(this){
                pendingAction = null;
            }
        }
    }
    
    public void destroy()
    {
        synchronized(this){                
            // Wakes a worker still waiting in run for the "started" event.
            this.notifyAll();
        }
        destroying = true;
        started = false;
    }
    
    /**
     * Notifies that the web-view process has closed.
     */
    public void onClose(MonitoredProcess proc)
    {
        try{
            if (Logger.isDebugOn()) {
                Logger.debug("[browserAQ] onClose()"); //$NON-NLS-1$
            }
    
            if (Logger.isDebugOn()) {
                Logger.debug("Process webview is terminating"); //$NON-NLS-1$
            }
    
            // notify user for exception
            if (!destroying && listener != null) {
                listener.browserError("Unknown error occurred !!!"); //$NON-NLS-1$
            }
    
            // Cleanup continues after the listener has been told about the error.
            control.setVisible(false);
            control.deactivated();
            if (listener != null) {
                listener.close();
            }
    
            // cancel the queued actions
            BrowserAction action = null;
            // Cancels each remaining queued action and wakes anything waiting on it, so callers
            // blocked in execute can return.
            while ( (action = (BrowserAction)queue.getNextElement()) != null) {
                synchronized (action) {
                    action.cancel();
                    action.notifyAll();
                }
            }
    
            // and the pending action
            if (pendingAction != null) {
                // Cancelling the pending action releases the worker blocked in its exec.
                synchronized (pendingAction) {
                    pendingAction.cancel();
                    pendingAction.notifyAll();
                }
            }
    
            // cleanup everything, end thread
            destroy();
    
            if (Logger.isDebugOn()) {
                Logger.debug("[browserAQ] onClose() finished"); //$NON-NLS-1$
            }
        } catch(Throwable t){
            Logger.error("onClose() caused an exception!", t); //$NON-NLS-1$
        } finally {
            // Flushes any buffered stderr lines even when cleanup threw.
            emptyErrorBufferedLines();
        }
    }
    
    /**
     * A notification for a Web view that reportedly is still running.
     * onClose() is invoked, then on Linux the j9-webview is killed.
     */
    public void onCloseHang(MonitoredProcess proc) 
    {
        Logger.error("[browserAQ] onCloseHang()"); //$NON-NLS-1$
        onClose(proc);
    
        // A missing os.name property defaults to "linux", so it counts as Linux.
        boolean isLinux = System.getProperty("os.name", "linux") //$NON-NLS-1$ //$NON-NLS-2$
                                .toLowerCase().indexOf("linux") != -1; //$NON-NLS-1$
        if (isLinux) {
            try {
                String[] CMD = BrowserControlServiceImpl.CMD_KILL_WEBVIEW;
                if(Logger.isDebugOn()){
                    Logger.debug("[browserAQ] Executing: " + 
                        CMD[0]+" "+CMD[1]+" "+CMD[2]);
                }
                TerminalMonitoredProcess kill = new TerminalMonitoredProcess(CMD, 100,
                        false, null);
                // Blocks until the kill command finishes.
                kill.waitFor();
            } catch (Exception e) {
                Logger.error("Failed to kill j9-webview!", e); //$NON-NLS-1$
            }
        }
    }
    
    public synchronized void emptyQueue()
    {
        // A new queue replaces the old one. The action currently pending is not affected.
        queue = new Queue();
        emptyErrorBufferedLines();
    }
    
    public void onErrLine(String line, TerminalMonitoredProcess proc)
    {
        errBuff.append("stderr|").append(line).append("\r\n");
    	
        // With the default of 20, the twentieth buffered line triggers a flush to the log.
        linesBuffered++;
        if (linesBuffered >= MAX_BUFF_LINES) {
            emptyErrorBufferedLines();
        }
    }
    
    void emptyErrorBufferedLines()
    {
        // Does nothing when no lines are buffered.
        if (linesBuffered > 0) {
            Logger.error(errBuff.toString());
            errBuff.setLength(0);
            linesBuffered = 0;
        }
    }

    public void onOutLine(String line, TerminalMonitoredProcess proc)
    {
        try{
            if (Logger.isInOutOn()){
                Logger.debug("stdout|" + line); //$NON-NLS-1$
            }
            // removing the New Line character placed at the beginning of the response
            if (line.startsWith("\n")){ //$NON-NLS-1$
                line = line.substring(1);
            }
            // asynchronous events are prefixed with "#WV-"
            if(line.startsWith("#WV-")){ //$NON-NLS-1$
                // The event name runs from "#WV-" to the first space. For "#WV-load-progress 40",
                // end is 17, so the event is "load-progress". After end++ it is 18, so values is
                // "40" and loadingStatus(40) is called.
                int end = line.indexOf(' ');
                if(end < 0){
                    end = line.length();
                }
                String event 
                    = line.substring(4, end);
                String values = ""; //$NON-NLS-1$
                end++;
                if(end < line.length()){
                    values = line.substring(end);
                }
                // "started" is handled before the listener check, so the worker is released even
                // when no listener is set.
                if(event.equals("started")){ //$NON-NLS-1$
                    synchronized(this){
                        started = true;
                        this.notify();
                    }
                }
                if(listener == null){
                    return;
                }
    
                if (event.equals("page")) { //$NON-NLS-1$
                    // For "page", the level is the text after the first space in values.
                    int level = Integer.parseInt(values.substring(values.indexOf(' ') + 1));
                    listener.loadingStatus(level);
                } else if (event.equals("title-changed")) { //$NON-NLS-1$
                    // For "title-changed", values holds the page id, a space, and then the title,
                    // which may itself contain spaces.
                    int id = Integer.parseInt(values.substring(0, values.indexOf(' ')));
                    String title = values.substring(values.indexOf(' ') + 1);
                    listener.pageTitleChanged(id, title);
                } else if (event.equals("load-started")) { //$NON-NLS-1$
                    listener.loadingStarted();
                } else if (event.equals("load-finished")) { //$NON-NLS-1$
                    listener.loadingFinished(new Boolean(values).booleanValue());
                } else if (event.equals("load-progress")) { //$NON-NLS-1$
                    listener.loadingStatus(Integer.parseInt(values));
                } else if (event.equals("mousepress") //$NON-NLS-1$
                        || event.equals("mousemove")) { //$NON-NLS-1$
                    // ignored
                } else if (event.equals("mouserelease")) { //$NON-NLS-1$
                    listener.mouseRelease(new Boolean(values).booleanValue());
                } else if (event.equals("focusOut")) { //$NON-NLS-1$
                    listener.focusOut();
                } else if (event.equals("close")) { //$NON-NLS-1$
                    // avoid sync issues
                    final BrowserListener bListener = listener;
                    if(bListener != null){
                        new Thread(new Runnable(){
                            public void run()
                            {
                                bListener.close();
                            }
                        }, "BrowserActionQueue:CloseThread").start(); //$NON-NLS-1$
                    }
                } else if(event.equals("show")){ //$NON-NLS-1$
                    // browser view's shell ID
                    listener.setWindowId(Long.parseLong(values));
                } else if(event.equals("move")) { //$NON-NLS-1$
                    int x = Integer.parseInt(values.substring(0, values.indexOf(' ')));
                    int y = Integer.parseInt(values.substring(values.indexOf(' ') + 1));
                    listener.move(x, y);
                } else if(event.equals("bookmark")){ //$NON-NLS-1$
                    // The bookmark number in the event starts at 1, so 1 is subtracted to get the
                    // request id. For example, "3" becomes request 2.
                    int dpID = Integer.parseInt(values) - 1;
                    ((ApplicationService)control).sendRequest(dpID, Boolean.TRUE);
                }
                
            } else if(pendingAction != null){
               // Lines that are not events go to the pending action. Such lines are dropped when
               // no action is pending.
               String result = pendingAction.handleResponse(line);
               if (result != null && result.startsWith("Error")){
                    if (Logger.isDebugOn()){
                        Logger.debug("Erroneous webview response: " + 
                                    result);
                    }
               }
            }
        } catch(Exception e){
            // Parse errors in one line are logged, and reading continues with the next line.
            Logger.error("General outline error. ", e); //$NON-NLS-1$
        }
    }
}
