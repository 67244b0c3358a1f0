/*
 * Holds the per-application state behind one application GUI: the service, its GUI factory, the
 * GUI once set, the GUI manager, the shell, a name-to-object attribute table and activation
 * properties. Nearly every method first calls checkValid, which throws IllegalStateException once
 * clear has run, and then hands the work to the shell or the GUI manager. Access-controlled jobs
 * run at once when the shell grants access, and otherwise only after a PIN request succeeds.
 * Either way they then run on the thread the caller asked for.
 */
package com.zennotec.cp.impl.app.guimodel;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.util.AccessControlRunnable;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.guimodel.ApplicationSwitchingOperation;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

public class ApplicationContextImpl implements ApplicationContext {
  private ApplicationService appService = null;
  private ApplicationGUIFactory factory = null;
  private ApplicationGUI appGUI = null;
  private ApplicationGUIManager guiManager = null;
  private KShellImpl shell = null;
  /**
   * Set to true by the constructor and to false only by clear. checkValid tests it.
   */
  private boolean valid = false;
  private Hashtable attributeTable = null;
  private Dictionary activationProperties = null;
  
  public ApplicationContextImpl(
    ApplicationGUIManager guiManager,
    ApplicationService appService,
    ApplicationGUIFactory factory,
    KShellImpl shell) {

    this.guiManager = guiManager;
    this.appService = appService;
    this.factory = factory;
    this.shell = shell;
    valid = true;
    attributeTable = new Hashtable();
  }
  
  /**
   * Casts the service to DefaultCPConfigurable, so a service of any other class throws
   * ClassCastException here. Type and instance id together are the key that the manager lookups in
   * createApplicationGUI use.
   */
  protected String getAppType() {
    return ((DefaultCPConfigurable)appService).getType();
  }
  
  protected int getAppId() {
    return ((DefaultCPConfigurable)appService).getInstanceId();
  }
  
  /**
   * Drops every reference and marks the context invalid, so later guarded calls throw
   * IllegalStateException instead of reaching released objects. activationProperties is left as it
   * is, and its accessors do not check validity.
   */
  protected void clear() {
    valid = false;
    appService = null;
    factory = null;
    appGUI = null;
    guiManager = null;
    shell = null;
    attributeTable = null;
  }

  private void checkValid() {
    if(!valid) {
      throw new IllegalStateException("context invalidated");
    }
  }
  
  protected ApplicationGUIFactory getApplicationGUIFactory() {
    checkValid();
    return factory;
  }
  
  protected void setApplicationGUI(ApplicationGUI appGUI) {
    checkValid();
    this.appGUI = appGUI;
  }
  
  // public API implementations
  public ApplicationGUI getApplicationGUI() {
    checkValid();
    return appGUI;
  }
    
  public ApplicationService getApplicationService() {
    checkValid();
    return appService;
  }
  
  public ApplicationService getApplicationService(String appType, int appID) {
    checkValid();
    return guiManager.getApplicationService(appType, appID);
  }
  
  public boolean requestApplicationGUI(String appType, int appID) {
    throw new RuntimeException("depricated");
  }

  public boolean requestApplicationGUI(String appType, int instanceId, Dictionary properties) {
    throw new RuntimeException("depricated");
  }

  /**
   * Passes this context with character type 2 to the manager, so the compact GUI is built for this
   * application itself.
   */
  public ApplicationGUI getCompactApplicationGUI() {
    checkValid();
    return guiManager.createApplicationGUI(this, 2);
  }

  public void switchFullScreenMode(boolean showStatusBar, boolean showHomeBar) {
    checkValid();
    shell.switchFullScreenMode(showStatusBar, showHomeBar);
  }

  public void resetInactivityTimer() {
    checkValid();
    shell.resetInactivityTimer ();
  }

  public Object getAttribute(String name) {
    checkValid();
    return attributeTable.get(name);
  }

  public java.util.Enumeration getAttributeNames() {
    checkValid();
    return attributeTable.keys();
  }

  public void jobWaitDialog(InterruptableJob job, int msDialogDelay, String titleText, String progressText) {
    jobWaitDialog(job, msDialogDelay, titleText, progressText, null);
  }

  public void jobWaitDialog(InterruptableJob job, int msDialogDelay, String titleText, String progressText, KComponent cmp) {
    checkValid();
    shell.startJobWaitDialog(this, job, msDialogDelay, titleText, progressText, cmp);
  }

  public void removeAttribute(String name) {
    checkValid();
    attributeTable.remove(name);
  }

  /**
   * A null value removes the name instead of storing it, because the Hashtable rejects null
   * values. So setAttribute("x", null) acts like removeAttribute("x").
   */
  public void setAttribute(String name, Object object) {
    checkValid();
    if(object != null) {
      attributeTable.put(name, object);
    } else {
      removeAttribute(name);
    }
  }

  /**
   * Returns the live table rather than a snapshot, so changes made through it are seen by
   * getAttribute, and the other way round.
   */
  public Dictionary getAttributes() {
    checkValid();
    return attributeTable;
  }

  /**
   * Finds the context registered under the other service's type and instance id and builds that
   * application's GUI with it, not with this context. A null service, or one with no registered
   * context, gives NoSuchElementException.
   */
  public ApplicationGUI createApplicationGUI(ApplicationService appService) {
    checkValid();
    
    if(appService == null) {
      throw new java.util.NoSuchElementException("Null ApplicationService");
    }
    
    ApplicationContextImpl ctx = guiManager.getApplicationContext(
      ((DefaultCPConfigurable)appService).getType(),
      ((DefaultCPConfigurable)appService).getInstanceId());
    if(ctx == null) {
      throw new java.util.NoSuchElementException(
        "Missing context for ApplicationService(" +
        ((DefaultCPConfigurable)appService).getType() + "," +
        ((DefaultCPConfigurable)appService).getInstanceId() + ")");
    }
    
    return guiManager.createApplicationGUI(ctx);
  }
  
  /**
   * Does the same lookup as the one-argument variant and passes the character type on to the
   * manager.
   */
  public ApplicationGUI createApplicationGUI(ApplicationService appService, int characterType) {
    checkValid();
    
    if(appService == null) {
      throw new java.util.NoSuchElementException("Null ApplicationService");
    }
    
    ApplicationContextImpl ctx = guiManager.getApplicationContext(
      ((DefaultCPConfigurable)appService).getType(),
      ((DefaultCPConfigurable)appService).getInstanceId());
    if(ctx == null) {
      throw new java.util.NoSuchElementException(
        "Missing context for ApplicationService(" +
        ((DefaultCPConfigurable)appService).getType() + "," +
        ((DefaultCPConfigurable)appService).getInstanceId() + ")");
    }
    
    return guiManager.createApplicationGUI(ctx, characterType);
  }

  public void accessControlOperation(AccessControlRunnable job) {
    accessControlOperation(job, true);
  }
  
  /**
   * With access already granted, the job runs at once. Otherwise the PIN request runs directly
   * when called off the GUI thread. On the GUI thread it is wrapped and handed to executeRunnable,
   * which executeOperation also uses when a job must not run on the GUI thread.
   */
  public void accessControlOperation(final AccessControlRunnable job, final boolean guiThread) {
    checkValid();
    if(shell.hasAccess(this)) {
      executeOperation(job, guiThread);
    } else {
      if(!ApplicationGUIManager.isGUIThread()) {
        requestToExecuteOperation(job, guiThread);
      } else {
        ApplicationGUIManager.executeRunnable("ctx.accessControlOperation", 
          new Runnable() {
            public void run() {
              requestToExecuteOperation(job, guiThread);
            }
          }
        );
      }
    }
  }
  
  public void setActivityState(boolean active, ApplicationGUI appGUI) {
    checkValid();
    shell.setActivityState(active, appGUI);
  }
  
  public void pauseScreenSaver() {
    checkValid();
    shell.pauseScreenSaver(this);
  }

  /**
   * Runs the job only when the shell's PIN request returns true; otherwise it calls job.noAccess.
   */
  private void requestToExecuteOperation(final AccessControlRunnable job, final boolean guiThread) {
    if(shell.requestPin(this)) {
      executeOperation(job, guiThread);
    } else {
      job.noAccess();
    }
  }
  
  /**
   * There are four cases. If the GUI thread is wanted and current, the job runs directly. If it is
   * wanted but not current, invokeAndWait blocks until the job is done. If another thread is
   * wanted and the caller is off the GUI thread, the job runs directly. If another thread is
   * wanted but the caller is on the GUI thread, executeRunnable takes it. Direct runs cast the job
   * to QTRunnable, so any other job type throws ClassCastException there.
   */
  private void executeOperation(final AccessControlRunnable job, final boolean guiThread) {
    boolean isCurrentGUIThread = ApplicationGUIManager.isGUIThread();

    System.out.println("ctx.to execute operation. currentGUI:" + isCurrentGUIThread + " wantedGUI:" + guiThread);
    
    if(guiThread) {
      if(isCurrentGUIThread) {
        ((QTRunnable)job).run();
      } else {
        ApplicationGUIManager.invokeAndWait(job);
      }
    } else {
      if(!isCurrentGUIThread) {
        ((QTRunnable)job).run();
      } else {
        ApplicationGUIManager.executeRunnable("ctx.executeOperation", job);
      }
    }
  }
  
  public Dictionary getActivationProperties() {
    return activationProperties;
  }
  
  /**
   * With merge false the whole dictionary is replaced, null included. With merge true a null
   * argument is ignored, a Hashtable is created on first use, and each key overwrites an existing
   * one. For example, {a=1,b=2} merged with {b=3,c=4} gives {a=1,b=3,c=4}. Keys must be Strings or
   * the cast fails.
   */
  protected void setActivationProperties(Dictionary properties, boolean merge){
    if(!merge){
      this.activationProperties = properties;
    } else {
      if(properties==null){
        return;
      }
      
      if(activationProperties==null){
        activationProperties = new Hashtable();
      }
      
      Enumeration e = properties.keys();
      while(e.hasMoreElements()){
        String key = (String) e.nextElement();
        this.activationProperties.put(key, properties.get(key));
      }
    }
  }
  
  public void showApplicationGUI(String appType, int instanceId, Dictionary properties) {
    checkValid();
    shell.showApplicationGUI(appType, instanceId, properties);
  }

   public boolean isApplicationWindowActive() {
     checkValid();
     return shell.isApplicationWindowActive();
   }

  /**
   * Delegates with null activation properties.
   */
  public ApplicationSwitchingOperation prepareApplicationGUISwitching(String appType, int instanceId) {
    return prepareApplicationGUISwitching(appType, instanceId, null);
  }

  public ApplicationSwitchingOperation prepareApplicationGUISwitching(String appType, int instanceId, Dictionary properties) {
    checkValid();
    return shell.prepareApplicationGUISwitching(appType, instanceId, properties);
  }
}
