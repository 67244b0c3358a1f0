/*
 * Tracks four kinds of OSGi service through one ServiceTracker and keeps each in a field. Once the
 * application manager, web access and resource provider are all present, it builds a
 * CFPagesManager and registers an UpdateHandler; losing any of the three tears them down a single
 * time. The HTTP service is handled separately: its arrival registers the Cfpages servlet under
 * JSP_ALIAS. The activator is itself an event handler that recomputes a shared static system
 * locale. It also offers static helpers for finding configurables, reading user levels and getting
 * localized strings.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.web.CPWebAccess;
import com.zennotec.cp.app.web.wgui.BJEHttpContext;
import com.zennotec.cp.impl.app.web.cfpages.jsp.Cfpages;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.service.http.HttpService;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements BundleActivator, ServiceTrackerCustomizer, EventHandler
{
  public static final String FILTER;

  static
  {
    StringBuffer filter = new StringBuffer();

    // "(|" opens an LDAP disjunction; each clause matches one interface name by objectClass, so a
    // single tracker sees all four service kinds.
    filter.append("(|");
    filter.append("(objectClass=").append(ApplicationManager.class.getName()).append(")");
    filter.append("(objectClass=").append(CPWebAccess.class.getName()).append(")");
    filter.append("(objectClass=").append(ResourceProvider.class.getName()).append(")");
    filter.append("(objectClass=").append(HttpService.class.getName()).append(")");
    filter.append(")");

    FILTER = filter.toString();
  }

  public static final String JSP_ALIAS = "/web/pages/screen";
  private String SLASH = "/";
  public static String CP_SYS_PREFS = "CP-SYS-PREFS";
  private static String SYSTEM_LANGUAGE_PROPERTY_KEY = "SYSTEM_LANGUAGE";
  /**
   * Used by readSystemLanguageIndex whenever the CP-SYS-PREFS property cannot be read.
   */
  public static final byte DEFAULT_SYSTEM_LANGUAGE_INDEX=5;
  public static final String DEFAULT_SYSTEM_LANGUAGE="en";
  private ServiceRegistration configHandlerReg = null;
  /**
   * These statics are set in addingService, cleared in removedService, and read by the static
   * helpers below and by other classes through Activator.
   */
  public static ApplicationManager appManager = null;
  public static ResourceProvider resProviderService = null;
  static CPWebAccess webAccess = null;
  public static BundleContext bc = null;
  private ServiceTracker tracker = null;
  private ServiceRegistration updateHandlerReg = null;
  private UpdateHandler updateHandler = null;
  private HttpService httpService;
  /**
   * Makes handleRemoving act only once after each complete set of services; handleAdding resets it
   * to false.
   */
  private boolean handlersUnregistered = false;
  private CFPagesManager cfManager = null;

  private Logger logger = null;

  /**
   * Lazily filled by getUserLevels and cleared in stop.
   */
  protected static String[][] userLevels;

  /**
   * Stays null until handleEvent runs for the first time, so callers of getCurrentSystemLocale can
   * receive null before then.
   */
  private static Locale currentSystemLocale;

  public void start(BundleContext bc) throws Exception
  {
    Activator.bc = bc;
    logger = new Logger(bc);
    // If the filter fails to parse, the exception is swallowed and tracker stays null; stop checks
    // for null before closing it.
    try{
      tracker = new ServiceTracker(bc,bc.createFilter(FILTER),this);
      tracker.open();
    }catch(InvalidSyntaxException ise){
    }

    // Registered whatever services are present, so handleEvent can run before appManager or
    // resProviderService is set; the exceptions this causes are caught there and the default
    // locale is used.
    registerConfigHandler();
  }

  public void stop(BundleContext bc) throws Exception
  {
    // Dropping the cache makes the next start read the CP-PIN configuration again.
    userLevels = null;

    if(tracker != null){
      tracker.close();
      tracker = null;               
    }
    unregisterConfigHandler();

    logger.close();
    logger = null;
  }

  /**
   * Returning the service keeps the reference tracked so that removedService later gets the same
   * object; returning null tells the tracker to ignore the reference. The first three branches
   * call handleAdding, which acts only when all three fields are set.
   */
  public Object addingService(ServiceReference ref)
  {
    Object service = bc.getService(ref);
    if ((service != null) && (service instanceof ApplicationManager)){
      appManager = (ApplicationManager)service;
      handleAdding();
      return service;
    }else if((service != null) && (service instanceof CPWebAccess)){
      webAccess = (CPWebAccess)service;
      handleAdding();
      return service;
    }else if( service instanceof ResourceProvider){
      resProviderService = (ResourceProvider)service;
      handleAdding();
      return service;
    }else if((service != null) && (service instanceof HttpService)){
      httpService = (HttpService)service;                                                                               
      registerJSP();
      return service;
    }
    return null;
  }

  public void modifiedService(ServiceReference ref, Object serice)
  {   
  }

  public void removedService(ServiceReference ref, Object service)
  {   
    // handleRemoving runs while the field still holds the service, and the field is cleared
    // afterwards.
    if (service instanceof ApplicationManager){
      handleRemoving();
      appManager = null;
    }else if(service instanceof CPWebAccess){
      handleRemoving();
      webAccess = null;
    }else if(service instanceof ResourceProvider){
      handleRemoving();
      resProviderService = null;
    }else if(service instanceof HttpService){
      unregisterJSP();
      httpService = null;
    }
  }

  private void registerUpdateHandler()
  {
    updateHandler = new UpdateHandler(cfManager);
    // Shell-initialized and CP-PIN configuration topics; CP-PIN is the same app type that
    // readUserLevels reads.
    String [] topic = { "com/zennotec/shell/inited", "com/zennotec/config/CP-PIN"};
    Hashtable props = new Hashtable(2);
    props.put(EventConstants.EVENT_TOPIC, topic);
    if (Logger.isDebugOn())
    {
      Logger.debug("Register ShellInited handler with topic("+topic[0]+")");
    }
    updateHandlerReg = bc.registerService(EventHandler.class.getName(), updateHandler, props);
  }

  private void unregisterUpdateHandler()
  {
    if (updateHandlerReg != null)
    {
      updateHandlerReg.unregister();
    }
    if (updateHandler != null)
    {
      updateHandler = null;
    }
  }

  private void registerJSP(){
    try {
      // A failed registration, for example an alias already in use, is only printed, and the
      // servlet is then absent.
      httpService.registerServlet(JSP_ALIAS,new Cfpages(),null,new BJEHttpContext());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void unregisterJSP(){
    httpService.unregister(JSP_ALIAS);
  }

  /**
   * Example: if ApplicationManager and then ResourceProvider arrive, nothing happens; when
   * CPWebAccess arrives third, the manager is created and the handler registered.
   */
  private void handleAdding(){
    if ((appManager != null) && (webAccess != null) && (resProviderService != null)){
      cfManager = new CFPagesManager();
      registerUpdateHandler();
      handlersUnregistered = false;
    }
  }

  private void handleRemoving(){
    if (!handlersUnregistered){
      unregisterUpdateHandler();
      // The manager exists only once all required services have been added
      if (cfManager != null)
      {
        cfManager.release();
      }
      cfManager = null;
      handlersUnregistered = true;
    }     
  }

  /**
   * Asks appManager first; otherwise it searches the registry with a filter such as
   * "(&(appType=CP-PIN))" and returns the first match. instanceId is used only in the first
   * lookup, and any exception gives null.
   */
  public static CPConfigurable getCPConfigurable(String appType, int instanceId)
  {
    if (appManager != null)
    {
      CPConfigurable app = appManager.getApplication(appType, instanceId);
      if (app != null)
      {
        return app;
      }
    }
    try
    {
      StringBuffer filter = new StringBuffer();

      filter.append("(&");
      filter.append("(appType=").append(appType).append(")");
      filter.append(")");

      ServiceReference[] refs = bc.getServiceReferences(CPConfigurable.class.getName(), filter.toString());
      if ((refs != null) && (refs.length > 0))
      {
        return (CPConfigurable)bc.getService(refs[0]);
      }
      return null;
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  public static String[][] getUserLevels()
  {
    if (userLevels == null)
    {
      userLevels = readUserLevels();
    }

    return userLevels;
  }

  /**
   * Returns two parallel rows: row 0 holds level numbers as strings and row 1 holds their labels.
   * Both rows are empty when the CP-PIN config is missing. Level 0 is always included, even
   * without a LEVEL0 child; levels 1 to 8 appear only when their child exists. Example: children
   * LEVEL0 and LEVEL2 give levels {"0","2"}.
   */
  public static String[][] readUserLevels()
  {
    String [][]userLevels =new String[2][0];
    CPConfigurable config = getCPConfigurable("CP-PIN", -1);
    ConfigNode accessPinConfiguration = (config != null) ? config.getConfig() : null;
    if ((config == null) || (accessPinConfiguration == null))
    {
      return userLevels;
    }
    else
    {
      Vector levels = new Vector(10);
      Vector labels = new Vector(10);
      levels.addElement("0");
      ConfigNode child = accessPinConfiguration.getChild("LEVEL0");
      String label = getUserLevelLabel(child, 0);
      labels.addElement(label);

      for (int i = 1; i < 9; i++)
      {
        child = accessPinConfiguration.getChild("LEVEL" + i);
        if (child != null)
        {
          // The number comes from the child's name, so LEVEL3 yields "3".
          levels.addElement(child.getName().substring("LEVEL".length()));
          label = getUserLevelLabel(child, i);
          labels.addElement(label);
        }
      }

      userLevels[0] = new String[levels.size()];
      levels.toArray(userLevels[0]);

      userLevels[1] = new String[labels.size()];
      labels.toArray(userLevels[1]);
    }

    return userLevels;
  }

  /**
   * Uses the child's $NAME property, or the placeholder "$user_level_option" plus the index when
   * the child or property is missing.
   */
  protected static String getUserLevelLabel(ConfigNode child, int index)
  {
    String value = null;
    if (child != null)
    {
      value = (String)child.getProperty("$NAME");
    }

    if (value == null)
    {
      value = "$user_level_option" + index;
    }

    return value;
  }

  /**
   * Runs for both registered topics. It builds a key such as "SYSTEM_LANGUAGE_5" from the
   * preference index and looks it up in the CP-SYS-PREFS resources under the "en" locale. If the
   * lookup returns the key unchanged, it is treated as missing and "en" is used; any exception
   * also falls back to "en".
   */
  public void handleEvent(Event event)
  {
    String systemLanaguageKey = SYSTEM_LANGUAGE_PROPERTY_KEY+"_"+readSystemLanguageIndex();
    String systemLanguageLocale; 
    try {
      systemLanguageLocale = resProviderService.getString(new String[]{Activator.CP_SYS_PREFS},systemLanaguageKey,new Locale(DEFAULT_SYSTEM_LANGUAGE,""));
      if (!systemLanaguageKey.equals(systemLanguageLocale)){
        currentSystemLocale = new Locale(systemLanguageLocale, "");                        
      }else{
        if (Logger.isDebugOn())
        {
          Logger.debug("Can not find locale property '"+systemLanaguageKey+"' Use default.");
        }
        currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");    
      }
    } catch (Exception e) {
      Logger.error("Can not find locale property '"+systemLanaguageKey+"' Use default.",e);
      currentSystemLocale = new Locale(DEFAULT_SYSTEM_LANGUAGE, "");    
    }
  }

  private void registerConfigHandler()
  {
    String [] topic = { "com/zennotec/config"+SLASH+CP_SYS_PREFS,"com/zennotec/shell/inited"};
    Hashtable props = new Hashtable(2);
    props.put(EventConstants.EVENT_TOPIC, topic);
    if (Logger.isDebugOn())
    {
      Logger.debug("In webaccess Register CONFIGURATION handler with topic("+topic[0]+")");
    }
    configHandlerReg = bc.registerService(EventHandler.class.getName(), this, props);
  }

  private void unregisterConfigHandler()
  {
    if (configHandlerReg != null)
    {
      configHandlerReg.unregister();
    }
  }

  /**
   * The property must be stored as a Byte. A ClassCastException, or a null appManager, is caught,
   * and the default index is returned.
   */
  private byte readSystemLanguageIndex()
  {       
    byte systemLanguageIndex = DEFAULT_SYSTEM_LANGUAGE_INDEX;
    try{                
      CPConfigurable configuration = Activator.appManager.getApplication(Activator.CP_SYS_PREFS, -1);
      if(configuration != null){
        ConfigNode rootNode = configuration.getConfig();
        if(rootNode != null){
          Object sysLanProp = rootNode.getProperty(SYSTEM_LANGUAGE_PROPERTY_KEY);
          if(sysLanProp != null) {
            systemLanguageIndex = ((Byte)sysLanProp).byteValue();
            if (Logger.isDebugOn())
              Logger.debug("SYSTEM_LANGUE property value is "+systemLanguageIndex);
          }
          else
            if (Logger.isDebugOn())
              Logger.debug("Can not read sytem language. SYSTEM_LANGUE property of CP-SYS-PREFS application is null! Use default.");                                     
        }
        else
          if (Logger.isDebugOn())
            Logger.debug("Can not read sytem language. Root node of CP-SYS-PREFS application is null! Use default.");                       
      }
      else
        if (Logger.isDebugOn())
          Logger.debug("Can not read sytem language. CP-SYS-PREFS application is not found! Use default.");
    }
    catch(Exception e){
      Logger.error("Failed to read SYSTEM LANGUAGE. Use default. ",e);
    }
    return systemLanguageIndex;
  }


  public static Locale getCurrentSystemLocale(){
    return currentSystemLocale;
  }

  /**
   * Returns null both when the provider echoes the key back and when the lookup throws, so callers
   * only test for null.
   */
  public static String getLocaleProperty(String resourceType, String propertyKey,Locale locale){  
    String value = null;
    try {
      value = resProviderService.getString(new String[]{resourceType}, propertyKey, locale);
      if(propertyKey.equals(value))
        value = null;
    } catch (Exception e) {
      if(Logger.isDebugOn())
        System.out.println("Failed to get locale property. "+e.getMessage());
    }
    return value;
  }

}
