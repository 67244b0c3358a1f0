/*
 * Runs the e-mail GUI bundle under OSGi and serves as the ApplicationGUIFactory for the "CP-MAIL"
 * type. start tracks NotificationCenter services and registers the factory, and stop undoes this
 * and also drops any settings entry and the logger. When the application service is created, an
 * EMailApplicationFeedbackImpl is built, handed to the EMailApplication and activated, and an
 * EMailSettings entry is registered once. Deletion reverses these steps. The held notification
 * center is read back through getNotificationCenter, and the launch, getTimer and getSystemChannel
 * helpers look up platform services again on each call.
 */
package com.zennotec.cp.impl.gui.email;

import com.zennotec.cp.app.email.EMailApplication;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.ApplicationGUIFactory;
import com.zennotec.cp.app.notification.NotificationCenter;
import com.zennotec.cp.gui.settings.SingleEntry;
import com.zennotec.cp.sys.sound.SoundChannel;
import com.zennotec.cp.sys.sound.SoundChannelFactory;
import com.zalnoren.util.threadpool.ThreadPoolManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class Activator implements ApplicationGUIFactory, BundleActivator, ServiceTrackerCustomizer
{
   /**
    * Matches services registered under the NotificationCenter class name; an OR with a single term
    * selects the same services as the bare term would.
    */
   private static final String FILTER = new StringBuffer()
         .append( "(|(objectClass=" )
         .append( NotificationCenter.class.getName() )
         .append( "))" ).toString();

   private EMailApplicationFeedbackImpl appFeedback;

   private ServiceRegistration sr_AppGUIFactory;
   private ServiceRegistration sr_singleEntry;
   
   private EMailSettings emailSettings;

   private NotificationCenter notificationCenter;

   private BundleContext bc;
   private ServiceTracker notificationTracker;
   private Logger logger;
   
   public void start( BundleContext bc ) throws Exception
   {
      this.bc = bc;
      logger = new Logger( bc );
      // This object is the customizer, so addingService and removedService receive the tracker's
      // events; open() already reports matching services that are registered at that moment.
      notificationTracker = new ServiceTracker( bc, bc.createFilter( FILTER ), this );
      notificationTracker.open();
      sr_AppGUIFactory = bc.registerService( ApplicationGUIFactory.class.getName(), this, null );
   }

   public void stop( BundleContext bc ) throws Exception
   {
      if ( notificationTracker != null )
      {
         notificationTracker.close();
         notificationTracker = null;
      }
      if ( sr_AppGUIFactory != null )
      {
         //Unregister ApplicationGUIFactory service
         //
         sr_AppGUIFactory.unregister();
         sr_AppGUIFactory = null;
      }
      if ( sr_singleEntry != null )
      {
         //Unregister SingleEntry service
         //
         sr_singleEntry.unregister();
         sr_singleEntry = null;
      }
      appFeedback = null;
      if( logger != null )
      {
    	  logger.close();
    	  logger = null;
      }

   }

   /**
    * Keeps only the first NotificationCenter. Any later one is released again and null is
    * returned, so the tracker does not track it and sends no removedService call for it.
    */
   public Object addingService( ServiceReference reference )
   {
      Object obj = bc.getService( reference );
      boolean serviceAdded = false;

      if ( obj instanceof NotificationCenter && notificationCenter == null )
      {
         this.notificationCenter = (NotificationCenter) obj;
         serviceAdded = true;
      }

      if ( !serviceAdded )
      {
         bc.ungetService( reference );
         obj = null;
      }

      return obj;
   }

   public void removedService( ServiceReference reference, Object service )
   {
      // Only the held center is tracked, so this removes the feedback's category from that center
      // before the field is cleared.
      if ( service instanceof NotificationCenter )
      {
         if ( appFeedback != null )
         {
            appFeedback.removeCategory( notificationCenter );
         }
         this.notificationCenter = null;
      }
      // Balances the getService call made in addingService.
      bc.ungetService( reference );
   }

   public void modifiedService( ServiceReference reference, Object service )
   {
   }

   public String[] getApplicationTypes()
   {
      return new String[] { "CP-MAIL" };
   }

   /**
    * appFeedback is only set by applicationServiceCreated, so that call must come before a GUI is
    * created.
    */
   public ApplicationGUI createApplicationGUI( ApplicationContext ctx )
   {
      return appFeedback.createApplicationGUI();
   }

   /**
    * The mode is ignored; both overloads build the same GUI.
    */
   public ApplicationGUI createApplicationGUI( ApplicationContext ctx, int mode )
   {
      return createApplicationGUI( ctx );
   }

   public void applicationServiceCreated( ApplicationContext appCtx )
   {

      // Order matters: the feedback goes to the application first, then activatedService stores
      // the context and registers a notification category if a center is tracked.
      appFeedback = new EMailApplicationFeedbackImpl( this );

      ( ( EMailApplication ) appCtx.getApplicationService() ).setApplicationFeedback( appFeedback );

      appFeedback.activatedService( appCtx );

      // Registers the settings entry only once while it stays registered, even if this method runs
      // again.
      if ( sr_singleEntry == null )
      {
          emailSettings = new EMailSettings( appCtx );
          sr_singleEntry = bc.registerService( SingleEntry.class.getName(), emailSettings, null );
      }
   }

   public void applicationServiceDeleting( ApplicationContext appCtx )
   {

      // Reverses applicationServiceCreated: the category is removed and the application stops
      // calling the feedback before the settings entry is unregistered.
      appFeedback.deactivatedService();

      ( ( EMailApplication ) appCtx.getApplicationService() ).setApplicationFeedback( null );

      if ( sr_singleEntry != null )
      {
          emailSettings = null;
          sr_singleEntry.unregister();
          sr_singleEntry = null;
      }

      appFeedback = null;

   }

   public NotificationCenter getNotificationCenter()
   {
      return notificationCenter;
   }
   
   /**
    * The task runs on the ThreadPoolManager service when one is registered, otherwise on a new
    * plain thread; the service reference is released right after execute hands the task over.
    */
   public void launch( Runnable runnable, String name )
   {
       ServiceReference sRef = bc.getServiceReference( ThreadPoolManager.class.getName() );
       if( sRef != null )
       {
          ThreadPoolManager tp = ( ThreadPoolManager ) bc.getService( sRef );
          tp.execute( runnable, name );
          bc.ungetService( sRef );
       }else{
          Thread t = new Thread( runnable, name );
          t.start();
       } 
   }
   
   /**
    * Returns null when no Timer service is registered.
    */
   public Timer getTimer()
   {
       // locate a Timer Service and return its instance
       //
       Timer tim = null;
       ServiceReference sRef = bc.getServiceReference( Timer.class.getName() );
       if( sRef != null )
       {
          tim = (Timer) bc.getService( sRef );
          bc.ungetService( sRef );
       }
       return tim;       
   }
   
   /**
    * Returns null when no SoundChannelFactory is registered; otherwise it asks the factory for the
    * channel named "system".
    */
   public SoundChannel getSystemChannel()
   {
       // locate a Sound Channel Factory service and use it to retrieve a system channel
       //
       SoundChannelFactory fact = null;
       ServiceReference sRef = bc.getServiceReference( SoundChannelFactory.class.getName() );
       if( sRef != null )
       {
          fact = (SoundChannelFactory)bc.getService( sRef );
          bc.ungetService( sRef );
       }
       if ( fact != null )
      {
         return ( fact.getChannelInstance( "system" ) );
      }
       
       return null;
   }
   
}
