package com.zennotec.cp.app.camera.impl.activator;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.camera.impl.CameraSurveillanceImpl;
import com.zennotec.cp.app.camera.impl.CameraWrapper;
import com.zennotec.cp.app.camera.impl.Logger;
import com.zennotec.cp.app.camera.impl.gui.CameraFullScreenApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zalnoren.util.resprovider.ResourceProvider;
import com.zalnoren.util.threadpool.ThreadPoolManager;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * This is the activator for the bundle. Its task is to initialize the internal
 * structures and to do any external initializations
 * 
 *
 */
public class Activator extends ApplicationFactory implements BundleActivator, ServiceTrackerCustomizer
{
  /**
   * Service tracker filter.
   */
  private static String FILTER = "(|(objectClass=" + (Activator.threadPoolManagerClass == null ? (threadPoolManagerClass = classForName("com.zalnoren.util.threadpool.ThreadPoolManager")) : Activator.threadPoolManagerClass).getName() + ")" + "(" + "objectClass" + "=" + (Activator.applicationManagerClass == null ? (applicationManagerClass = classForName("com.zennotec.cp.app.appmodel.ApplicationManager")) : Activator.applicationManagerClass).getName() + ")" + "(" + "objectClass" + "=" + (Activator.resourceProviderClass == null ? (resourceProviderClass = classForName("com.zalnoren.util.resprovider.ResourceProvider")) : Activator.resourceProviderClass).getName() + ")" + ")";

  /**
   * The context of camera bundle.
   */
  private BundleContext bc;

  /**
   * The camera surveillance
   */
  private CameraSurveillanceImpl cameraSurveillance = null;

  /**
   * Service tracker for the ThreadPoolManager, ApplicationManager and
   * ResourceProvider services.
   */
  private ServiceTracker threadTracker;

  /**
   * The ThreadPoolManager service.
   */
  private static ThreadPoolManager threadPool;

  /**
   * The log methods of log service.
   */
  private Logger logger;

  /**
   * The object for synchronizing GUI access
   */
  private Object lockGUI;

  /**
   * The application shell
   */
  private static KShell shell;
  /**
   * Set only in addingService and cleared in removedService, so it stays null until a
   * ResourceProvider service has been tracked.
   */
  public static ResourceProvider provider;

  /**
   * Cached by the FILTER initializer through classForName, so each class is looked up at most
   * once.
   */
  static Class threadPoolManagerClass;

  static Class applicationManagerClass;

  static Class resourceProviderClass;

  /**
   * Creates the service tracker and opens it. Initializes
   * necessary structures.
   * 
   * @param context
   *          The Bundle Context of the Camera Bundle.
   */
  public void start(BundleContext context)
  {
    bc = context;

    // The logger
    logger = new Logger(bc);

    // The GUI lock and the camera surveillance
    lockGUI = new Object();
    cameraSurveillance = new CameraSurveillanceImpl(bc);

    try
    {
      // The filter matches any of the three service classes, so one tracker and one customizer
      // serve all of them. An InvalidSyntaxException is only printed, and then no service is ever
      // tracked.
      threadTracker = new ServiceTracker(context, bc.createFilter(FILTER), this);
      threadTracker.open();
    } catch (InvalidSyntaxException ise)
    {
      ise.printStackTrace();
    }
    // Runs after the surveillance and the GUI lock exist, so applications created through the
    // factory always get a non-null cameraSurveillance and lockGUI.
    super.init(context);
  }

  /**
   * Close the tracker and set to null all the objects created
   * 
   * @param context
   *          The Bundle Context of the Camera Bundle.
   */
  public void stop(BundleContext context)
  {
    // Runs first, so no application created by this factory is alive when the surveillance and the
    // logger are closed below.
    super.destroy(context);
    // Service trackers
    threadTracker.close();
    threadTracker = null;

    // Camera surveillance
    cameraSurveillance.close();
    cameraSurveillance = null;

    // Logger
    logger.close();
    logger = null;

  }

  /**
   * Creates Full Screen GUI camera
   * 
   * @param applicationType
   *          The Application Type
   * @param instanceNumber
   *          The Application Instance number
   * @return An application
   */
  public KApplication createApplication(final String applicationType, final int instanceNumber)
  {
    // Every full screen instance shares the one surveillance and the one lockGUI, so GUI access is
    // serialized across all instances.
    return new CameraFullScreenApplication(cameraSurveillance, lockGUI);
  }

  /**
   * Creates camera Wrapper
   * 
   * @param applicationType
   *          The Application Type
   * @param instanceNumber
   *          The Application Instance number
   * @return An application Wrapper
   */
  public ApplicationWrapper createApplicationWrapper(final String applicationType, final int instanceNumber)
  {
    return new CameraWrapper(applicationType, instanceNumber, this, cameraSurveillance);
  }

  /**
   * Gets the application's type
   * 
   * @return The application's type
   */
  public String[] getApplicationTypes()
  {
    return new String[] { "CP-CAM" };
  }

  // -------------------------------------------------------------------------
  // -- Implementation of the ServiceTrackerCustomizer Interface --
  // -------------------------------------------------------------------------
  /**
   * Stores the tracked ThreadPoolManager, ApplicationManager or
   * ResourceProvider service and returns it.
   * 
   * @param sr
   *          The service reference.
   * @return The service object.
   */
  public Object addingService(ServiceReference sr)
  {
    // The tracker keeps the returned object and later passes it to removedService, which uses the
    // same instanceof checks to clear the matching static field.
    Object o = bc.getService(sr);
    if (o instanceof ThreadPoolManager)
    {
      // This calls getService a second time for the same reference, so the use count of this
      // service goes up by two while only one is released.
      threadPool = (ThreadPoolManager) bc.getService(sr);
    } else if (o instanceof ApplicationManager)
    {
      // The object matched the ApplicationManager branch but is stored as KShell, so the cast
      // throws ClassCastException if the service does not also implement KShell.
      shell = (KShell) o;
    }
      else if (o instanceof ResourceProvider)
      {
      provider = (ResourceProvider)o;
      }
    return o;
  }

  /**
   * Does nothing.
   * 
   * @param sr
   *          The service reference.
   * @param o
   *          The service.
   */
  public void modifiedService(ServiceReference sr, Object o)
  {
  }

  /**
   * Sets the matching service reference to null when the service is no more
   * available.
   * 
   * @param sr
   *          The service reference.
   * @param o
   *          The service.
   */
  public void removedService(ServiceReference sr, Object o)
  {
    // The checks follow the same order as in addingService, so an object that implements several
    // of the interfaces clears only the field it was stored in.
    if (o instanceof ThreadPoolManager)
    {
      threadPool = null;
    }
    else if(o instanceof ApplicationManager) {
      shell = null;
    }
      else if(o instanceof ResourceProvider) {
      provider = null;
      }
  }

  /**
   * Gets the application of the given type and instance from the shell.
   * 
   * @return the application, or null if the shell is not available.
   */
  public static KApplication getApplication(String type, int instanceID)
  {
    // The shell can vanish at any time when the ApplicationManager service goes away. Callers must
    // handle a null result.
    if (shell != null)
    {
      return ((ApplicationManager)shell).getApplication(type, instanceID);
    }
    else
    {
      return null;
    }
  }

  /**
   * Access method of the BundleConext of the bundle
   * 
   * @return the BundleContext of the bundle
   */
  public BundleContext getBundleContext()
  {
    return bc;
  }

  
  /**
   * Execute the given job in thread from the thread pool (if it is available)
   * @param job The functional unit to be executed
   * @param threadName The thread name if the default thread should be used
   */
  public static void exec(final Runnable job, final String threadName)
  {
    // A local copy guards against removedService setting the field to null between the check and
    // the call.
    final ThreadPoolManager _tpm = threadPool;
    if (_tpm != null)
    {
      _tpm.execute(job, threadName);
    } else
    {
      // With no pool available, each job gets its own new thread with the given name.
      new Thread(job, threadName).start();
    }
  }

  /**
   * Load the requested class from the classloader of the calling class.
   * 
   * @param c
   *          The name of the requested class.
   * @return The requested class.
   */
  static Class classForName(String c)
  {
    try
    {
      return Class.forName(c);
    } catch (ClassNotFoundException cnfe)
    {
      // A missing class is turned into an Error so that it can be thrown from the static FILTER
      // initializer, which cannot throw checked exceptions.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
