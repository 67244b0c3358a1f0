/*
 * Queues DP requests and hands them one at a time to the wrapper's synchronous handler.
 * handleRequest appends a task unless five are queued or the last one equals it, and starts the
 * run loop only if none is active, using the calling thread when no pool exists. run handles the
 * head, then removes it and clears the running flag once the queue empties.
 */
package com.zennotec.cp.app.radiotv;

import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.util.Vector;

class TaskRunner implements Runnable{
 
   private Vector dpTasks = new Vector();
   private boolean isRunning = false; 
   private ThreadPoolManager tpManager;
   private RadioTVWrapper wrapper;
 
   public TaskRunner(RadioTVWrapper w, ThreadPoolManager ptpManager){
      tpManager = ptpManager;   
      wrapper = w;
   }
 
   /**
    * A string literal is interned, so every TaskRunner shares this lock and only one task is
    * handled at a time across them.
    */
   private static final String SYNC_DP_PROCESSING = "ASYNC_DP_PROCESSING".intern();
   
   // run loop called by thread pool
   public void run(){
      
      while (isRunning){        
             
        // The head stays queued while handled, so with one task queued the duplicate check
        // compares against the task in progress.
        DPTask t = (DPTask)dpTasks.elementAt(0);

        synchronized(SYNC_DP_PROCESSING){
          wrapper.handleRequestSynch(t);
        }

        synchronized(dpTasks){
          // remove entry
          if (dpTasks.size() > 0)
             dpTasks.remove(0);
          
          // Clearing the flag under the same lock that handleRequest checks means a task added
          // afterwards starts a new loop.
          if (dpTasks.size() == 0)          
             isRunning = false;
        }
        
      }
   }
  
   void  setRunning  (){isRunning = true;}
   boolean isRunning (){return isRunning;}
   
   public void handleRequest(int dpId, Object value){
      
      Logger.debug("DP Action received on DP with id: " + dpId + " data: " + value);
    
      synchronized(dpTasks){
      
         if (dpTasks.size() < 5) {
            DPTask last = null;
            if (dpTasks.size() > 0)
               last = (DPTask)dpTasks.lastElement();
           
            DPTask newTask = new DPTask(dpId, value);
        
            // Only the newest entry is compared: A,B,A is kept, A,A becomes A.
            if (   last != null 
                && newTask.equals(last)){
               Logger.debug("Ignoring the same queued DP task!");
               return;
            }         
         
            Logger.debug("Enqueue task to queue processor!");                  
            dpTasks.add(newTask);
         
            if (isRunning()){
               Logger.debug("Queue processor already running!");
               return;
            }
            // set as running, don't add again
            setRunning();
         
            // run the procsessor
            if (tpManager != null){
               Logger.debug("Start queue processor!");
               tpManager.execute((Runnable)this,
                  ((DefaultCPConfigurable)wrapper).getType() + " DP task runner");
            }
            else{
               Logger.error("Thread pool manager is not available!");
               // Java monitors are reentrant, so run's own dpTasks block still enters while this
               // caller holds that lock.
               run();
            }  
         }
         else{
            Logger.debug("Too many enqueued operations. This one is ignored!");
         }    
      }
   }
 
 
   public void stop(){
      isRunning = false;
      synchronized(dpTasks){
          dpTasks.removeAllElements();
      }
   }
   
  
}
