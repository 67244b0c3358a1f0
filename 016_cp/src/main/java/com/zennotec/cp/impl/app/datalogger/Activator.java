package com.zennotec.cp.impl.app.datalogger;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.firmware.FSMountManager;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractApplicationFactory 
{

    /**
     * Service references are static and are set by addingService and nulled by removedService, so
     * callers must handle null.
     */
    private static Timer timer;
    private static ApplicationManager appManager;
    private static ThreadPoolManager threadPoolManager;
    private static SystemNotifications systemNotifications; 
    private static FSMountManager fsMountManager;
    
    /**
     * An OR filter matching any of the five tracked service interfaces; FirmwareHandler is tracked
     * only to obtain its FSMountManager.
     */
    public static final String FILTER = "(|(objectClass="+ApplicationManager.class.getName()+")"
                                                           +"(objectClass="+ThreadPoolManager.class.getName()+")"
                                                           +"(objectClass="+Timer.class.getName()+")"
                                                           +"(objectClass="+FirmwareHandler.class.getName()+")"
                                                           +"(objectClass="+SystemNotifications.class.getName()+")"
                                    + ")";
    
    private Logger log;

    /**This method is called upon plug-in activation
     * @throws Exception 
     * @see com.zennotec.cp.app.appmodel.AbstractApplicationFactory#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bc) throws Exception 
    {
        super.start(bc);
        // The logger is created after super.start, so messages logged earlier go to System.out.
        log = new Logger(bc);
    }

    /** {@inheritDoc} */
    public void stop(BundleContext bc) throws Exception 
    {
        // The static Logger stays in use until close() nulls it, after which logging falls back to
        // the console.
        super.stop(bc);
        if (log != null) 
        {
            log.close();
            log = null;
        }
    }
        
    public String[] getApplicationTypes()
    {
      return new String[] { "CP-LOG" };
    }

    public int getInstanceType(String appType)
    {
      // Every application type reports instance type 1.
      return 1;
    }

    public ApplicationService createApplicationService(String appType, int instanceId)
    {
      return new DataLoggerAppService(this);
    }

    /**
     * Gets the service filter.
     * 
     * @return The service filter.
     */
    public String getServicesFilter()
    {
      return FILTER;
    }

    /**
     * Gets the timer.
     */
    public static Timer getTimer()
    {
      return timer;
    } 

    /**
     * Called if service has been added
     */
    public Object addingService(ServiceReference reference)
    {
        // The order of the instanceof checks decides which field a service fills if it implements
        // several interfaces.
        Object service = bc.getService(reference);
        
        if(service instanceof ApplicationManager){
            appManager = (ApplicationManager)service;
        }else if(service instanceof ThreadPoolManager){
            threadPoolManager = (ThreadPoolManager)service;
        }else if(service instanceof Timer){
            timer = (Timer)service;
        }else if(service instanceof SystemNotifications){
            systemNotifications = (SystemNotifications)service;
        }else if(service instanceof FirmwareHandler){
            // Only the mount manager is kept, not the FirmwareHandler, so removal just nulls the
            // mount manager.
            fsMountManager = ((FirmwareHandler)service).getFSMountManager();
        }

        return service;
    }

    /** 
     * Called if service has been modified
     */
    public void modifiedService(ServiceReference reference, Object service)
    {
    }

    /**
     * Called if service has been removed
     */
    public void removedService(ServiceReference reference, Object service)
    {
        if(service instanceof ApplicationManager){
            appManager = null;
        }else if(service instanceof ThreadPoolManager){
            threadPoolManager = null;
        }else if(service instanceof Timer){
            timer = null;
        }else if(service instanceof SystemNotifications){
            systemNotifications = null;
        }else if(service instanceof FirmwareHandler){
            fsMountManager = null;
        }
    }
    
    /**
     * Gets a property of a share from the file browser application.
     * 
     * @param shareName The share to get.
     * @param property The property to get.
     * 
     * @return The string value of the property.
     */
    public static String getFileBrowserProperty(String shareName,String property)
    {
        // Returns null while the com.zennotec.update system property is true or the application manager
        // is absent.
        if(appManager!=null && !Boolean.getBoolean("com.zennotec.update"))
        {
            ApplicationService app = appManager.getApplication("CP-FILE",-1);
            
            if(app!=null)
            {
                // The cast assumes the CP-FILE service extends DefaultCPConfigurable; any other
                // type throws ClassCastException.
                ConfigNode node = ((DefaultCPConfigurable)app).getConfig();
                
                if(node!=null)
                {
                    node = node.getChild(shareName);
                    
                    if(node!=null){
                        // The cast requires a String property; any other type throws
                        // ClassCastException.
                        return (String)node.getProperty(property);
                    }
                }
            }
        }
        return null;
    }
    
    public static void asyncExec(final Runnable toRun,String name){
        asyncExec(toRun,name,Thread.NORM_PRIORITY);
    }
    
    /**
     * Runs the given runnable asynchronously.
     * 
     * @param toRun The runnable to run.
     * @param name The runnable name.
     * @param priority The runnable priority.
     */
    public static void asyncExec(final Runnable toRun,String name,int priority)
    {
        // Without a thread pool a new raw thread is started for each call, so work still runs
        // asynchronously.
        if(threadPoolManager!=null){
            threadPoolManager.execute(toRun,priority,name);
        }else{
            Thread t = new Thread(toRun,name);
            t.setPriority(priority);
            t.start();
        }
    }
    
    /**
     * Displays the system notification error dialog.
     */
    public static void showShareErrorDialog()
    {
        if(systemNotifications!=null)
        {
            String share = ConfigurationHandler.getShareName();
            // The check is case-insensitive, so share names such as "SHARE1" select the
            // network-share message.
            if(share!=null && share.toLowerCase().startsWith("share")){
                systemNotifications.postWarning("CP-LOG","Message.MOUNT_NET_SHARE_FAILED");
            }else{
                systemNotifications.postWarning("CP-LOG","Message.MOUNT_STORAGE_FAILED");
            }
        }
    }
    
    /**
     * Gets the FSMountManager.
     * 
     * @return The FSMountManager or <code>null</code> if none is active.
     */
    public static FSMountManager getMountManager(){
        return fsMountManager;
    }
}
