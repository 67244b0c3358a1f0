/*
 * Bundle activator and application factory for the CP-MAIL application. It tracks the timer,
 * database manager, mail client factory, thread pool, firmware handler and two notification
 * services through one OR filter, and keeps each one in a field. addingService stores each
 * arriving service. For the mail client factory it also makes sure a user role and a group role
 * exist in UserAdmin and obtains the MailClient for that user, and for the database manager it
 * opens the bundle's own database. removedService clears the matching field. The EMailControl it
 * creates is given this activator, whose getters, exec, showErrorDialog and connected return null
 * or a fallback while a service is absent.
 */
package com.zennotec.cp.app.email.impl;

import com.zennotec.cp.app.appmodel.AbstractApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.app.notification.SystemNotifications;
import com.zennotec.cp.sys.firmware.FirmwareHandler;
import com.zalnoren.mbs.services.db.DB;
import com.zalnoren.mbs.services.db.DBManager;
import com.zalnoren.mbs.services.mailclient.MailClient;
import com.zalnoren.mbs.services.mailclient.MailClientFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Activator for E-mail bundle.
 * 
 */
public class Activator extends AbstractApplicationFactory {
   /**
    * Name of the custom database requested from DBManager; the system property bje.cp.email.db
    * overrides the default and is read once, when the class loads.
    */
   public static final String MAIL_DB = System.getProperty("bje.cp.email.db",
         "bje_email");
   /**
    * OR filter matching any of the seven tracked service interfaces, so one tracker feeds
    * addingService for all of them.
    */
   private static final String FILTER = new StringBuffer()
         .append("(|(objectClass=")
         .append(Timer.class.getName())
         .append(')')
         .append('(')
         .append("objectClass")
         .append('=')
         .append(DBManager.class.getName())
         .append(')')
         .append('(')
         .append("objectClass")
         .append('=')
         .append(MailClientFactory.class.getName())
         .append(')')
         .append('(')
         .append("objectClass")
         .append('=')
         .append(ThreadPoolManager.class.getName())
         .append(')')
         .append('(')
         .append("objectClass")
         .append('=')
         .append(FirmwareHandler.class.getName())
         .append(')')
         .append('(')
         .append("objectClass")
         .append('=')
         .append(NotificationCenter.class.getName())
         .append(')')
         .append('(')
         .append("objectClass")
         .append('=')
         .append(SystemNotifications.class.getName())
               .append("))").toString();
   /**
    * Name of the UserAdmin user role for which addingService asks the mail client factory for a
    * MailClient.
    */
   static final String USER_NAME = "email_user";
   /**
    * Name of the UserAdmin group role that the user role is added to.
    */
   static final String GROUP_NAME = "email";
   /**
    * Set by start and cleared by stop; getFilePath and addingService use it, so they need start to
    * have run first.
    */
   BundleContext bc;
   private EMailControl control;
   private ThreadPoolManager threadPool;
   private NotificationCenter notificationCenter;
   private SystemNotifications systemNotifications;
   private Timer timer;
   private MailClient mailClient;
   /**
    * Created in start; logging goes through Logger's static methods, and this instance is kept so
    * stop can close it.
    */
   private Logger logger = null;
   /**
    * Custom database obtained in addingService; EMailDatabase reads it through getDB on every
    * call.
    */
   private DB db;
   /**
    * Queried by connected for the network state; null while no FirmwareHandler is tracked.
    */
   private FirmwareHandler fHandler;

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
    * )
    */
   public void start(BundleContext bc) {
      // Exceptions during start are logged and not rethrown, so start returns normally to the
      // framework even when setup failed.
      try {
         this.bc = bc;
         // Created before super.start because the static Logger.error depends on the log this
         // constructor sets, and addingService may already log during super.start.
         logger = new Logger(bc);

         // The tracker is opened before the factory is registered, so services already registered
         // are picked up first.
         super.start(bc);
      } catch (Exception e) {
         Logger.error("Cannot start EMail bundle", e);
      }
   }

   public String getFilePath() {
      // getDataFile with an empty name refers to the bundle's persistent storage area itself, so
      // this returns that directory's path.
      return bc.getDataFile("").getPath();
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
    */
   public void stop(BundleContext bc) throws Exception {
      // The factory is unregistered before the tracker closes, while services are still bound.
      super.stop(bc);
      timer = null;
      notificationCenter = null;
      systemNotifications = null;
      db = null;
      control = null;
      // Closing clears the static log that all Logger methods share, so it comes after super.stop,
      // whose callbacks may still log.
      logger.close();
      logger = null;
      this.bc = null;
   }

   public String[] getApplicationTypes() {
      // The single type this factory serves; createApplicationService accepts only this value.
      return new String[] { "CP-MAIL" };
   }

   public String getServicesFilter() {
      return FILTER;
   }

   public int getInstanceType(String applicationType) {
      // Returns 1 for any application type without looking at the argument.
      return 1;
   }

   public ApplicationService createApplicationService(String applicationType,
         int instanceId) {
      if ("CP-MAIL".equals(applicationType)) {
         // Only the most recently created control is kept.
         control = new EMailControl(applicationType, instanceId, this);
         return control;
      } else {
         return null;
      }
   }

   public Object addingService(ServiceReference reference) {
      // The returned object is what the tracker later hands to removedService, whose instanceof
      // checks depend on it.
      Object service = bc.getService(reference);
      if (service instanceof Timer) {
         timer = (Timer) service;
      }
      else if (service instanceof NotificationCenter) {
         notificationCenter = (NotificationCenter) service;
      } else if (service instanceof SystemNotifications) {
         systemNotifications = (SystemNotifications) service;
      } else if (service instanceof ThreadPoolManager) {
         threadPool = (ThreadPoolManager) service;
      } else if (service instanceof FirmwareHandler) {
         fHandler = (FirmwareHandler) service;
      } else if (service instanceof MailClientFactory) {
         // create 'email_user' role
         MailClientFactory mailClientFactory = (MailClientFactory)service;
         // UserAdmin is looked up once here rather than tracked; if it is not registered at this
         // moment, no MailClient is obtained and getMailClient keeps returning its previous value.
         ServiceReference userAdminRef = bc.getServiceReference(UserAdmin.class.getName());
         if(userAdminRef != null) {
            UserAdmin useradmin = (UserAdmin)bc.getService(userAdminRef);
            Role role = useradmin.getRole(USER_NAME);
            // A missing role is created; an existing role of that name that is not a user is
            // removed and recreated as a user, so the cast to User below holds.
            if(role == null) {
               role = useradmin.createRole(USER_NAME, Role.USER);
            }else if(role.getType() != Role.USER) {
               useradmin.removeRole(USER_NAME);
               role = useradmin.createRole(USER_NAME, Role.USER);
            }
            
            // create 'email' group
            Role emailGroup = useradmin.getRole(GROUP_NAME);
            if(emailGroup == null) {
               emailGroup = useradmin.createRole(GROUP_NAME, Role.GROUP);
            }
            // An existing role named email that is not a group is left as it is, and the user is
            // then added to no group.
            if(emailGroup.getType() == Role.GROUP){
               ((Group)emailGroup).addMember(role);
            }
            try {
               // A failure in the factory is logged and leaves mailClient unchanged.
               mailClient = mailClientFactory.getMailClient((User) role);
            } catch (Exception e) {
               Logger.error(e.getMessage(), e);
            }
         }
      } else if (service instanceof DBManager) {
         try {
            DBManager dbManager = (DBManager) service;
            // A failure is logged and leaves db unchanged; while db is null, every EMailDatabase
            // method returns without touching storage.
            db = dbManager.getCustomDB(MAIL_DB);
         } catch (Exception e) {
            Logger.error("Failed to get db! ", e);
         }
      }
      return service;
   }

   public void removedService(ServiceReference reference, Object service) {
      if (service instanceof Timer) {
         timer = null;
      } else if (service instanceof NotificationCenter) {
         notificationCenter = null;
      } else if (service instanceof SystemNotifications) {
         systemNotifications = null;
      } else if (service instanceof MailClientFactory) {
         // Removing the factory drops the MailClient that was obtained from it.
         mailClient = null;
      } else if (service instanceof ThreadPoolManager) {
         threadPool = null;
      } else if (service instanceof FirmwareHandler) {
         fHandler = null;
      } else if (service instanceof DBManager) {
         try {
            DBManager dbManager = (DBManager) service;
            // Releases the database handle; any error here is ignored.
            dbManager.ungetCustomDB(db);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Property changes of tracked services are ignored.
    */
   public void modifiedService(ServiceReference reference, Object service) {
   }

   public MailClient getMailClient() {
      return mailClient;
   }

   public Timer getTimer() {
      return timer;
   }

   public NotificationCenter getNotificationCenter() {
      return notificationCenter;
   }

   public void showErrorDialog(String error) {
      if (systemNotifications != null) {
         // The error text is posted as a warning under the CP-MAIL source; with no
         // SystemNotifications tracked, it is dropped.
         systemNotifications.postWarning("CP-MAIL", error);
      }
   }

   public DB getDB() {
      return db;
   }

   public void exec(Runnable job, String threadName) {
      // Without a thread pool the job runs on the calling thread after a debug note, so exec then
      // blocks until the job finishes.
      if (threadPool != null) {
         threadPool.execute(job, threadName);
      } else {
         Logger.debug(" Can not execute '" + threadName
               + "'. ThreadPoolManager is null.");
         job.run();
      }
   }

   public boolean connected() {
      // With no FirmwareHandler tracked the network is treated as up.
      if (fHandler != null) {
         return fHandler.checkNetworkState();
      }
      return true;
   }
}
