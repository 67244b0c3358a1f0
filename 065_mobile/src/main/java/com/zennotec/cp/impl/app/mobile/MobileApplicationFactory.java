/*
 * Acts as the OSGi factory for the "CP-MOBILE" application type and as a handler for project
 * update events. The constructor creates one MobileStorage, opens a tracker that keeps the current
 * ApplicationManager and DPProtocolCommunicator in static fields, and then registers the factory
 * and the event handler. Each createApplicationService call builds a MobileApplicationImpl that
 * shares that storage, and the factory remembers the latest one. After an import finishes,
 * handleEvent uses that reference to decide whether to wipe the stored trusted devices or let the
 * new application keep its pairing data. Static helpers let other classes in the package reach the
 * tracked services and find CPConfigurable objects among both managed applications and registered
 * services.
 */
package com.zennotec.cp.impl.app.mobile;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.dpe.DPProtocolCommunicator;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class MobileApplicationFactory 
  implements ApplicationFactory, ServiceTrackerCustomizer, EventHandler
{
  private static final int LOG_LEVEL = 2;
  
 /**
  * LDAP filter that matches either tracked interface, so one tracker serves both; addingService
  * tells the two apart by their runtime type.
  */
 private static final String  FILTER = 
                                 "(|" +
                                 "(objectClass=" + ApplicationManager.class.getName() + ')' +
                                 "(objectClass=" + DPProtocolCommunicator.class.getName() + ')' + 
                                 ")";

  private static final String[] TYPES = new String[] { "CP-MOBILE" };
  
  public static final String  TYPE_FILTER_KEY = "type";
  public static final String  ID_FILTER_KEY   = "id";  
  
  /**
   * Passed as the event.topics property in register(); handleEvent still checks the topic prefix
   * itself.
   */
  private String[] TOPICS = { "com/zennotec/update" };  
  
  public static final String STORAGE_FOLDER     = System.getProperty("mbs.storage.root", "storage");
  
  private ServiceRegistration reg  = null;
  private ServiceTracker      tracker = null;    
  private ServiceRegistration eventHandlerReg = null;   
  
  /**
   * These static fields are set by whichever instance wrote them last and are read by the static
   * helpers below, so they hold state for the whole bundle rather than for one factory.
   */
  private static BundleContext bc      = null;
  private static ApplicationManager appManager = null;
  private static DPProtocolCommunicator eibComm   = null;
  
  private MobileApplicationImpl mobileApplication = null;
  private MobileStorage mobileStorage  = null;
    
  public MobileApplicationFactory(BundleContext bc) 
  {   
   // bc must be set before the tracker opens, because tracker.open() may call addingService at
   // once, and addingService uses bc.
   this.bc = bc;    
   
    // Storage is created before the factory is registered, so createApplicationService never hands
    // a null storage to a new application.
    mobileStorage = new MobileStorage(bc);       
    
    try 
    {
      tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
      tracker.open();  
    }
    catch(Exception e)
    {
      Logger.error(LOG_LEVEL, e.getMessage());
    }    
    
    // Registration comes after the tracker is open, so tracked services may already be in place
    // when the framework first sees the factory; if the tracker failed to open, the factory is
    // still registered and the service fields stay null.
    register();   
  }
  
  protected void close()
  {
    // Unregistering first stops new application requests and events before the tracker and storage
    // are shut down.
    unregister();
    
    if(tracker != null)
    {
      tracker.close();
      tracker = null;
    }
    
    if(mobileStorage != null)    
    {
      mobileStorage.close();
      mobileStorage = null;      
    }        
  }  
    
  public ApplicationService createApplicationService(String applicationType, int instanceId) 
  {    
    // The type and instance id are ignored; each call makes a new instance and replaces the
    // remembered one that handleEvent inspects when an import finishes.
    mobileApplication =  new MobileApplicationImpl(bc, this, mobileStorage);      
    
    return mobileApplication;
  }

  public String[] getApplicationTypes() 
  {
    return TYPES;
  }
 
  public int getConfigurationPriority(String applicationType)  {
    return 1000;
  }

  public int getInstanceType(String applicationType) 
  {    
    return 1;    
  }

  public Object addingService(ServiceReference ref) 
  {  
    // The filter limits calls to the two interfaces; returning the service keeps it tracked, so
    // removedService is called for it later.
    Object service = (bc.getService(ref));
    
    if (service instanceof ApplicationManager)
    {
      this.appManager = (ApplicationManager)service;    
    }
    else if(service instanceof DPProtocolCommunicator)
    {
      this.eibComm = (DPProtocolCommunicator)service;       
    }   
    
    return service;
  }  
  
  public void removedService(ServiceReference ref, Object service) 
  {  
    if(service instanceof ApplicationManager)
    {
      // Clearing the field makes the static getter return null until addingService sees a service
      // of that type again.
      this.appManager = null;
    }    
    else if(service instanceof DPProtocolCommunicator)
    {
      this.eibComm = null; 
    }     
  }
  
  public void modifiedService(ServiceReference reference, Object service) {}

  public void handleEvent(Event event) 
  {
    String topic = event.getTopic();       
    
    if(topic.startsWith("com/zennotec/update"))
    {
      // An event without an id is ignored; a value that is not an Integer would make this cast
      // throw.
      Integer eventType = (Integer)event.getProperty("id");

      if(eventType == null)
        return;

      if(eventType.intValue() == 1)
      {
        if(isDebugOn())
        {
          debug("Project import started.");          
        }        
        
        // Id 1 marks the start of an import; forgetting the last application lets the finish event
        // tell whether the import created a new one through createApplicationService.
        mobileApplication = null;  
      }
      else if(eventType.intValue() == 2)
      {
        if(isDebugOn())
        {
          debug("Project import finished. Created Mobile Application: " + (mobileApplication != null));          
        }
        
        // No application was created during the import, so the whole trusted devices tree is
        // deleted and the database handle is released; otherwise the new application decides what
        // pairing data to keep.
        if(mobileApplication == null)
        {
          mobileStorage.deleteMobileDB();
          mobileStorage.closeMobileDB();
        }
        else
        {
          mobileApplication.handleKeepPairInfo();
        }     
      }
    }
  }  
  
  private void register()
  {
    reg = bc.registerService(
    ApplicationFactory.class.getName(),
    this, null);

    Hashtable ht = new Hashtable(2);
    // The event admin reads this property and sends only the matching topics to handleEvent.
    ht.put("event.topics", TOPICS);
    eventHandlerReg = bc.registerService(EventHandler.class.getName(), this, ht);
  }

  private void unregister()
  {
    // The null checks make unregister safe to call more than once.
    if(eventHandlerReg != null)
    {
      eventHandlerReg.unregister();
      eventHandlerReg = null;
    }

    if(reg != null)
    {
      reg.unregister();
      reg = null;
    }
  } 
  
  protected static ApplicationManager getApplicationManager()
  {
    return appManager;
  }  
  
  protected static DPProtocolCommunicator getDPProtocolCommunicator()
  {
    return eibComm;
  }
  
  protected static CPConfigurable getCPConfigurable(String appType, int instanceId) 
  {
    // An application known to the manager wins; the service registry is searched only when the
    // manager has no match.
    CPConfigurable app = getCPConfigurableAppication(appType, instanceId);
    
    if(app != null)    
      return app;            

    return getCPConfigurableService(appType);
  }
  
  protected static CPConfigurable getCPConfigurableAppication(String appType, int instanceId) 
  {
    if(appManager == null)
    {
      return null;
    }
    
    return appManager.getApplication(appType, instanceId);
  }  
  
  protected static CPConfigurable getCPConfigurableService(String appType)
  {
    try
    {
      // Built by concatenation, so "CP-MOBILE" gives (appType=CP-MOBILE); characters that break
      // the filter syntax make the lookup throw, which is logged and yields null.
      String filter = "(appType=" + appType + ")";
      
      ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter);
      
      if(refs == null || refs.length <= 0)
        return null;
      
      // When several services match, only the first returned reference is used.
      return (CPConfigurable)bc.getService(refs[0]);
    }
    catch(Exception e)
    {
      Logger.error(LOG_LEVEL, e.getMessage());
    }
    
    return null;
  }
  
  protected static ArrayList getCPConfigurables(Filter filter) throws Exception 
  {
    CPConfigurable service = null;
    
    ArrayList list = new ArrayList();
    
    // One dictionary is reused for every candidate; both keys are overwritten each time, so a
    // filter such as (&(type=CP-MOBILE)(id=1)) sees only the current object's type and id.
    Dictionary dict = new Hashtable();
    
    try
    {
      ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), null);
      
      if(refs != null)
      {
        for(int i = 0; i < refs.length; i++)
        {
          service = (CPConfigurable)bc.getService(refs[i]);
          
          dict.put(TYPE_FILTER_KEY, service.getType());
          dict.put(ID_FILTER_KEY, new Integer(service.getInstanceId())); 
          
          if(filter.match(dict))
          {
            list.add(service);
          }
        }
      }      
    }
    catch(Exception e)
    {
      // A failure here ends the service scan but keeps the matches found so far, and the
      // application scan below still runs; exceptions thrown in that scan reach the caller.
      Logger.error(LOG_LEVEL, e.getMessage());
    }
    
    if(appManager != null)
    {
      ApplicationService[] apps = appManager.getAllApplications();
      
      for(int i = 0; i < apps.length; i++)
      {
        // Every managed application is cast to DefaultCPConfigurable to read its type and instance
        // id.
        dict.put(TYPE_FILTER_KEY, ((DefaultCPConfigurable)apps[i]).getType());
        dict.put(ID_FILTER_KEY, new Integer(((DefaultCPConfigurable)apps[i]).getInstanceId()));    

        if(filter.match(dict))      
          list.add(apps[i]);        
      }
    }
    
    return list;
  }    
  
  private static boolean isDebugOn() 
  {
    return Logger.isDebugOn(LOG_LEVEL);
  }

  private static void debug(String msg) 
  {
    Logger.debug(LOG_LEVEL, msg);
  }

  private static void info(String msg) 
  {
    Logger.info(LOG_LEVEL, msg);
  }

  private static void error(String msg) 
  {
    error(msg, null);
  }
  
  private static void error(String msg, Throwable t) 
  {
    // Besides being logged, a non-null throwable is printed to standard error.
    Logger.error(LOG_LEVEL, msg, t);

    if(t != null) 
    {
      t.printStackTrace();
    }
  }   
}
