/*
 * Starts and stops an OSGi bundle that also serves as the application factory for a fixed set of
 * "CP-" type strings. On start it looks up a timer, a sequence command provider and an application
 * manager, then listens for those three service names so it can pick them up or drop them later.
 * Wrappers and applications are built by matching the type string. Several applications are given
 * the currently held services, and some cast the manager's existing wrapper for the same type and
 * id. The stop method releases every held reference and closes the logger.
 */
package com.zennotec.cp.app.gui.cf;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationTypes;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.ApplicationWrapperCF;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class Activator extends ApplicationFactory
   implements BundleActivator, ApplicationTypes, ServiceListener {

   /**
    * Created in start and closed and cleared in stop.
    */
   private Logger logger = null;

   private Timer timer;
   private BundleContext bc;
   private ServiceReference timerRef;
   private ServiceReference sequencesRef;
   private ServiceReference shellRef;

   /**
    * Caches the classes that are loaded once to produce the service name constants below.
    */
   static Class timerClass, sequenceProviderClass, applicationManagerClass;

   /**
    * Each name comes from Class.getName, so it equals the qualified string passed to loadClass. If
    * a class cannot be found, NoClassDefFoundError is raised while this class initializes.
    */
   private static final String TIMER =
      (timerClass == null ?
      (timerClass = loadClass("com.zalnoren.util.timer.Timer")) : timerClass).getName(),
      SEQUENCES =
      (sequenceProviderClass == null ?
      (sequenceProviderClass =
      loadClass("com.zalnoren.mbs.service.automation.command.sequence.SequenceCommandProvider")) : sequenceProviderClass).getName(),
      SHELL =
      (applicationManagerClass == null ?
      (applicationManagerClass =
      loadClass("com.zennotec.cp.app.appmodel.ApplicationManager")) : applicationManagerClass).getName();

   private ApplicationManager shell;
   private SequenceCommandProvider sequenceProvider;

   /** start
    *  start our service, get service references to Timer,
    *  SequenceProvider and ApplicationManager.
    */
   public void start(BundleContext bc) {
      super.init(bc);
      this.bc = bc;
      logger = new Logger(bc);
      // Any of the three services may be absent at start. Its field then stays null until
      // serviceChanged sees a REGISTERED event.
      if ((timerRef = bc.getServiceReference(TIMER)) != null) {
         timer = (Timer)(bc.getService(timerRef));
      }
      if ((sequencesRef = bc.getServiceReference(SEQUENCES)) != null) {
         sequenceProvider = (SequenceCommandProvider)bc.getService(sequencesRef);
      }
      if ((shellRef = bc.getServiceReference(SHELL)) != null) {
         shell = (ApplicationManager)bc.getService(shellRef);
      }

      try {
         // The filter reads
         // "(|(objectClass=<TIMER>)(objectClass=<SEQUENCES>)(objectClass=<SHELL>))", so events
         // arrive for a service registered under any of the three names.
         bc.addServiceListener(this,
            "(|"
            + '(' + Constants.OBJECTCLASS + '=' + TIMER + ')'
            + '(' + Constants.OBJECTCLASS + '=' + SEQUENCES + ')'
            + '(' + Constants.OBJECTCLASS + '=' + SHELL + ')'
            + ")");
      } catch (InvalidSyntaxException ise) {
         ((Throwable)ise).printStackTrace();
      }
   }

   /** stop
    *  get rid of references to Timer, SequenceProvider and ApplicationManager.
    */
   public void stop(BundleContext bc) {
      super.destroy(bc);
      // The listener is removed before the references are released, so no later event can take a
      // service again after the ungetService calls below.
      bc.removeServiceListener(this);
      if (timerRef != null) {
         bc.ungetService(timerRef);
         timerRef = null;
         timer = null;
      }
      if (sequencesRef != null) {
         bc.ungetService(sequencesRef);
         sequencesRef = null;
         sequenceProvider = null;
      }
      if (shellRef != null) {
         bc.ungetService(shellRef);
         shellRef = null;
         shell = null;
      }
      logger.close();
      logger = null;
   }

   public String[] getApplicationTypes()
   {
      // Each string here also has a branch in createApplication. Only some have a dedicated
      // wrapper.
      return new String[]
      {
         "CP-PB1",
         "CP-PB2",
         "CP-PB3",
         "CP-PB4",
         "CP-DIM",
         "CP-STEPSWITCH",
         "CP-BLINDS",
         "CP-VALTXT",
         "CP-WEBLINK",
         "CP-LINK",
      };
   }

   /** factory methods
    */

   public ApplicationWrapper createApplicationWrapper(String p_appType, int p_appId)
   {
      // CP-LINK and CP-WEBLINK share the page-link wrapper, and CP-PB3 and CP-DIM share the dimmer
      // wrapper.
      if ("CP-LINK".equals(p_appType))
      {
         return new WrapperPageLink(p_appType, p_appId, this);
      }
      else if ("CP-WEBLINK".equals(p_appType))
      {
         return new WrapperPageLink(p_appType, p_appId, this);
      }
      else if ("CP-BLINDS".equals(p_appType))
         return new WrapperBlinds(p_appType, p_appId, this);
      else if ("CP-PB4".equals(p_appType))
         return new WrapperPB4(p_appType, p_appId, this);
      else if ("CP-PB2".equals(p_appType))
         return new WrapperPB2(p_appType, p_appId, this);
      else if ("CP-PB3".equals(p_appType))
         return new WrapperDimmer(p_appType, p_appId, this);
      else if ("CP-DIM".equals(p_appType))
         return new WrapperDimmer(p_appType, p_appId, this);

      // CP-PB1, CP-STEPSWITCH, CP-VALTXT and any unlisted type get the generic wrapper.
      return new ApplicationWrapperCF(p_appType, p_appId, this);
   }

   public KApplication createApplication(String appType, int appId)
   {
      if ("CP-PB1".equals(appType))
         return new CFPushButton1(appType, appId, timer);
      else if ("CP-PB2".equals(appType))
         return new CFPushButton2(appType, appId);
      else if ("CP-PB3".equals(appType))
         return
            new CFPushButton3(appType, appId, timer, (WrapperDimmer)(shell.getApplication(appType, appId)));
      else if ("CP-PB4".equals(appType))
         return
            new CFPushButton4(appType, appId, timer, sequenceProvider, shell, (WrapperPB4)(shell.getApplication(appType, appId)));
      else if ("CP-DIM".equals(appType))
         return new CFDimmerControl(appType, appId, timer, (WrapperDimmer)(shell.getApplication(appType, appId)));
      else if ("CP-STEPSWITCH".equals(appType))
         return new CFStepSwitch(appType, appId, timer);
      else if ("CP-BLINDS".equals(appType))
         return new CFBlindControl(appType, appId);
      else if ("CP-VALTXT".equals(appType))
         return new CFValueDisplay(appType, appId);
      else if ("CP-LINK".equals(appType))
         return new CFPageLinkButton(appType, appId, bc);
      else if ("CP-WEBLINK".equals(appType))
         return new CFWebLinkButton(appType, appId, bc);

      // An unlisted type yields null rather than a default application.
      return null;
   }

   /** serviceChanged
    *  deal with Timer, SequenceProvider and ApplicationManager when the
    *  framework brings their bundles up and down.
    */
   public void serviceChanged(ServiceEvent se) {
      ServiceReference ref = se.getServiceReference();
      int type = se.getType();
      // The objectClass property holds every interface name the service was registered under, so
      // one event may match more than one of the three names.
      String[] classes = (String[])ref.getProperty(Constants.OBJECTCLASS);
      for (int i = 0; i < classes.length; i++) {
         if (classes[i].equals(TIMER)) {
            // A new registration is taken only when no timer is held, so the first one stays in
            // use. Unregistering clears the field only when the departing reference is the one
            // held.
            if (type == ServiceEvent.REGISTERED && timer == null) {
                timerRef = ref;
                timer = (Timer)(bc.getService(timerRef));
            } else if (type == ServiceEvent.UNREGISTERING && timerRef == ref) {
               timer = null;
               bc.ungetService(timerRef);
               timerRef = null;
            }
            // Once the timer name matches, the remaining names are not examined. The SEQUENCES and
            // SHELL branches do not break, so a service registered under both of those names is
            // handled for each.
            break;
         }
         if (classes[i].equals(SEQUENCES)) {
            if (type == ServiceEvent.REGISTERED && sequenceProvider == null) {
               sequencesRef = ref;
               sequenceProvider = (SequenceCommandProvider)bc.getService(sequencesRef);
            } else if (type == ServiceEvent.UNREGISTERING && sequencesRef == ref) {
               sequenceProvider = null;
               bc.ungetService(sequencesRef);
               sequencesRef = null;
            }
         } else if (classes[i].equals(SHELL)) {
            if (type == ServiceEvent.REGISTERED && shell == null) {
               shellRef = ref;
               shell = (ApplicationManager)bc.getService(shellRef);
            } else if (type == ServiceEvent.UNREGISTERING && shellRef == ref) {
               shell = null;
               bc.ungetService(shellRef);
               shellRef = null;
            }
         }
      }
   }

   /**
    * Turns the checked ClassNotFoundException into an Error, which lets the call appear inside the
    * static field initializers above.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }
}
