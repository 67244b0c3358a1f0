/*
 * Acts as the browser bundle's entry point. start keeps the BundleContext in a static field, and
 * the static helpers depend on it, so start must run before any of them is called. The factory
 * methods create the browser-control service and the internet-settings service for their two type
 * strings. The ApplicationManager, DBManager and ThreadPoolManager found through the service
 * filter are held in static fields. The package's other classes reach them through the helpers,
 * which register services, post a hide event, run background tasks and write bookmarks to the
 * bundle's data area.
 */
package com.zennotec.cp.app.impl.browser;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.browser.BookmarkInfo;
import com.zennotec.cp.app.browser.BrowserControlService;
import com.zennotec.cp.app.browser.InternetService;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Dictionary;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

public class Activator extends AbstractApplicationFactory
{
    /**
     * LDAP filter that matches a service registered under any one of the three interfaces.
     * addingService then sorts the matched services into their fields.
     */
    private static final String FILTER = "(|(objectClass=" + ApplicationManager.class.getName() + ')'
        + '(' + "objectClass" + '=' + DBManager.class.getName() + ')'
        + '(' + "objectClass" + '=' + ThreadPoolManager.class.getName() + ')' + ')'; //$NON-NLS-1$
    
    private Logger logger = null;
    /**
     * The service fields are static so the static helpers can read them. They are set in
     * addingService and reset to null on removal, or, for the pool and database, on stop.
     */
    private static ThreadPoolManager threadPool;
    private static DBManager dbManager;
    protected static ApplicationManager appManager;
    private static BundleContext context;
    
    public void start(BundleContext bc) throws Exception
    {
        // logger and context are set before super.start, so both are already in place when the
        // superclass's start logic runs.
        logger = new Logger(bc);
        context = bc;
        
        super.start(bc);
    }
    
    public void stop(BundleContext bc) throws Exception
    {        
        // Only the pool, database and logger are released here. appManager and context keep their
        // last values.
        super.stop(bc);
        
        threadPool = null;
        dbManager = null;
        if(logger != null){
            logger.close();
            logger = null;
        }
    }
    
    /**
     * Needs start to have run first, since context is null until then.
     */
    public static ServiceRegistration register(String clazz, Object o, Dictionary props)
    {
        return context.registerService(clazz, o, props);
    }
    
    /**
     * Posts a "com/zennotec/browser/hide" event with no properties. If no EventAdmin is
     * registered, nothing is sent.
     */
    public static void fireHideEvent()
    {
        ServiceReference ref = context.getServiceReference(EventAdmin.class.getName());
        if(ref != null){
            EventAdmin ea = (EventAdmin) context.getService(ref);
            Event e = new Event("com/zennotec/browser/hide", (Dictionary) null); //$NON-NLS-1$
            // postEvent delivers asynchronously, so the service can be released right after this
            // call returns.
            ea.postEvent(e);
            
            context.ungetService(ref);
        }
    }
    
    public String[] getApplicationTypes()
    {
        return new String[]{ BrowserControlService.CP_BROWSER, InternetService.CP_INTERNET };
    }

    /**
     * Returns 1 for every type.
     */
    public int getInstanceType(String applicationType)
    {
        return 1;
    }
    
    /**
     * instanceId is not used. Each new service gets -1 as its id. An unknown type yields null.
     */
    public ApplicationService createApplicationService(String applicationType, int instanceId)
    {
        if(applicationType.equals(BrowserControlService.CP_BROWSER)){
            return new BrowserControlServiceImpl(BrowserControlService.CP_BROWSER, -1, this);
        } else if(applicationType.equals(InternetService.CP_INTERNET)){
            return new InternetServiceImpl(InternetService.CP_INTERNET, -1, this);
        } 
        return null;
    }
    
    public Object addingService(ServiceReference ref)
    {
        // The service is looked up before its class is known. Services of any other class fall
        // through to the null return.
        Object service = super.bc.getService(ref);
        if(service instanceof ApplicationManager){
            appManager = (ApplicationManager) service;
            
            return service;
        } else if(service instanceof ThreadPoolManager){
            threadPool = (ThreadPoolManager) service;
            
            return service;
        } else if(service instanceof DBManager){
            dbManager = (DBManager) service;
            
            return service;
        }
        
        return null;
    }

    public void modifiedService(ServiceReference ref, Object inst)
    {
    }

    /**
     * Clears only the field whose type matches the removed instance.
     */
    public void removedService(ServiceReference ref, Object inst)
    {
        if(inst instanceof ApplicationManager){
            appManager = null;
        } else if(inst instanceof ThreadPoolManager){
            threadPool = null;
        } else if(inst instanceof DBManager){
            dbManager = null;
        }
    }

    public String getServicesFilter()
    {
        return FILTER;
    }

    protected static DBManager getDBManager()
    {
        return dbManager;
    }
    
    /**
     * The task runs either way. When no pool is available it gets its own thread, named
     * "browserapp." plus name in both cases.
     */
    protected static void executeRunnable(String name, Runnable r)
    {
        if(threadPool != null){
            threadPool.execute(r, "browserapp." + name); //$NON-NLS-1$
        } else {
            new Thread(r, "browserapp." + name).start(); //$NON-NLS-1$
        }
    }
    
    /**
     * Each bookmark adds its own "bm.<index>." keys to one shared table, which is then written as
     * bookmarks.properties in the bundle's data area. The file's absolute path is returned whether
     * or not the write succeeded.
     */
    protected static String saveBookmarksToFile(BookmarkInfo[] bookmarks)
    {
        Properties props = new Properties();
        
        for(int i = 0; i < bookmarks.length; i++){
            bookmarks[i].getProperties(props);
        }
        
        File bookmarkProps = context.getDataFile("bookmarks.properties"); //$NON-NLS-1$
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(bookmarkProps);
            props.store(out, "bookmarks"); //$NON-NLS-1$
        } catch (IOException e) {
        } finally {
            // The stream is closed in finally so the file is released even when store throws.
            if(out != null){
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        
        return bookmarkProps.getAbsolutePath();
    }
}
