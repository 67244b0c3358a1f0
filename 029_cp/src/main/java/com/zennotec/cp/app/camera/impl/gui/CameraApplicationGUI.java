package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.camera.impl.CameraArchive;
import com.zennotec.cp.app.camera.impl.CameraImpl;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.util.resprovider.ResourceProvider;

/**
 * The class for the common logic and data for the different GUI's of the full
 * screen application. The common logic is: initializing the static UI
 * components and switching between GUI components.
 * 
 *
 */
public class CameraApplicationGUI implements ActionListener
{

  /**
   * The full screen application.
   */
  private CameraFullScreenApplication fullGUI;

  /**
   * The overview GUI component.
   */
  private CameraOverviewGUI overviewGUI;

  /**
   * The video GUI component.
   */
  private CameraGUI cameraGUI;

  /**
   * The archive GUI component.
   */
  private CameraArchiveGUI archiveGUI;

  /**
   * The cameras.
   */
  private CameraImpl[] cameras;

  /**
   * The page title static component
   */
  private KPageTitle pageTitle;

  /**
   * The main panel component of the application.
   */
  private KPanel mainPanel;

  /**
   * The overview panel component.
   */
  private KPanel overviewPanel;

  /**
   * The video panel component.
   */
  private KPanel cameraPanel;

  /**
   * The archive panel component.
   */
  private KPanel archivePanel;

  /**
   * The timer for refreshing of the overview when there is no event for
   * changes.
   */
  private Timer overviewTimer;

  /**
   * The lock object for synchronizing access to the components(during
   * switching between them);
   */
  private Object lock;

  /**
   * Indicates if the GUI is disposed(after the GUI destroy that variable
   * cannot be reset).
   */
  private boolean isDisposed;

  /**
   * <p>
   * Constructor.
   * </p>
   * 
   * Initializes the variables and creates the different GUI's. By default the
   * overview GUI is displayed.
   * 
   */
  public CameraApplicationGUI(CameraFullScreenApplication fullApp, Object l, boolean isR2, CameraArchive camArchive)
  {
    fullGUI = fullApp;
    lock = l;
    isDisposed = false;

    // Must run after lock and fullGUI are set, because the child GUIs get the lock and the page
    // title reads fullGUI.getName().
    init(isR2, camArchive);
  }

  /**
   * Access the <code>KPanel</code> used to display the full screen GUI.
   * 
   * @return the <code>KPanel</code> used to display the full screen GUI.
   */
  public KPanel getUI()
  {
    return mainPanel;
  }

  /**
   * Prepares and adds the different GUI components
   * 
   */
  private void init(boolean isR2, CameraArchive camArchive)
  {
    isDisposed = false;

    // 'New' GUI's for overview and camera
    overviewGUI = new CameraOverviewGUI(this, lock, isR2);
    cameraGUI = new CameraGUI(this, lock, isR2);
    // The archive GUI and its panel exist only when isR2 is true. Otherwise archiveGUI and
    // archivePanel stay null, and showArchive or a return from the archive would throw.
    if (isR2)
    {
    	archiveGUI = new CameraArchiveGUI(this, lock, camArchive);
    	archivePanel = archiveGUI.getUI();
    }
    overviewPanel = overviewGUI.getUI();
    cameraPanel = cameraGUI.getUI();

    // Main panel and application title
    mainPanel = new KPanel(null, "Camera - Camera Main Panel");
    pageTitle = new KPageTitle(fullGUI.getName());
    pageTitle.setLocation(0, 0);

    int titleHeight = pageTitle.getHeight();

    // All content panels share the same area just below the title, 788 by 319, and only one of
    // them is visible at a time.
    overviewPanel.setBounds(0, titleHeight, 788, 319);
    cameraPanel.setBounds(0, titleHeight, 788, 319);
    if (isR2)
    {
      archivePanel.setBounds(0, titleHeight, 788, 319);
      archivePanel.setVisible(false);
    }

    // The archive panel is added before the title and the other panels.
    if (isR2)
      mainPanel.add(archivePanel);
    mainPanel.add(pageTitle);
    mainPanel.add(overviewPanel);
    mainPanel.add(cameraPanel);

    // Shows the overview and hides the camera panel. The timer is still null here, so nothing is
    // started yet.
    setOverviewVisible(true);
  }

  /**
   * Stops the video (if playing).
   */
  public void deactivate()
  {
    cameraGUI.deactivate();
  }

  /**
   * Calls the different GUI's to free they resources, disposes and reset
   * clears the variables.
   */
  public void dispose()
  {

    // Set first so that timer callbacks and button actions that take the lock return early while
    // teardown runs.
    isDisposed = true;

    // Stops the refreshing of the overview recordings
    if (overviewTimer != null)
    {
      overviewTimer.stop();
      overviewTimer = null;
    }

    cameras = null;

    overviewGUI.dispose();
    overviewGUI = null;

    cameraGUI.dispose();
    cameraGUI = null;

    if (archiveGUI != null)
    {
      archiveGUI.dispose();
      archiveGUI = null;
    }

    overviewPanel = null;
    cameraPanel = null;
    archivePanel = null;

    mainPanel.dispose();
    mainPanel = null;

    fullGUI = null;
  }

  /**
   * Called from the full screen application, when there is an change with the
   * cameras.
   * 
   * @param cam
   *          The available cameras.
   */
  public void setCameras(CameraImpl[] cam)
  {
    cameras = cam;

    if (overviewGUI != null)
    {
      // Update the overview
      overviewGUI.setCameras(cam);

      if (cam == null)
      {
        if (overviewTimer != null)
        {
          overviewTimer.stop();
        }
      } else
      {
        // Set timer for refresh
        int intvl = ((KApplication) fullGUI).getInt("THUMBNAIL_INTVL", 5) * 1000;
        if(intvl == 0)
        {
          if(overviewTimer != null)
          {
            overviewTimer.stop();
            // A delay of 0 makes setOverviewVisible skip restarting the timer later.
            overviewTimer.setDelay(0);
          }
        }
        else
        {
          if(overviewTimer == null)
          {
            overviewTimer = new Timer(intvl, this);
          }
          else
          {
            overviewTimer.stop();
            overviewTimer.setDelay(intvl);
          }
          // This starts the timer even when the camera panel is showing. setOverviewVisible stops
          // it only on the next switch.
          overviewTimer.start();
        }
      }
    }
    
  }

  /**
   * Shows the recording of the camera with the given index, either coming
   * from the overview or back from the archive.
   */
  public void showCamera(int ind, String name, boolean fromOverview)
  {
    // An index past the end of the array, or no cameras at all, gives null, and the request is
    // ignored.
    CameraImpl cam = getCamera(ind);
    if (cam == null)
      return;

    // Set the volume on the start of the recording with the one set by the
    // user
    int vol = ((KApplication) fullGUI).getInt("DEFAULT_VOL", 50);

    if (fromOverview)
    {
      // Show screen with recording (hide the overview)
      setOverviewVisible(false);
      pageTitle.appendTitle(name);
    } else
    {
      // Comes from Archive check
      pageTitle.removeLastTitle();
      archivePanel.setVisible(false);
      cameraPanel.setVisible(true);
    }

    // Show the recording of the camera
    cameraGUI.showCamera(cam, ind, name, vol);
  }

  /**
   * Stops the camera recording and shows the refreshed overview.
   */
  public void showOverview()
  {
    // Stop recording of the camera
    cameraGUI.deactivate();

    // Show the overview
    setOverviewVisible(true);

    pageTitle.removeLastTitle();

    // Forces an immediate refresh, so the overview does not stay stale until the next timer tick.
    actionPerformed(null);

  }

  /**
   * Called from the full screen application, when the user has activated the
   * Archive.
   * 
   * @param ind
   *          The index of the camera.
   * @param name
   *          The name of the camera.
   */
  public void showArchive(int ind, String name)
  {
    CameraImpl cam = getCamera(ind);
    if (cam == null)
      return;

    // Stop recording
    cameraGUI.deactivate();

    cameraPanel.setVisible(false);

    // Show archive screen(hide camera recording)
    archivePanel.setVisible(true);

    pageTitle.appendTitle(archiveGUI.getTitle());

    // Prepare and show the different archive checks
    archiveGUI.showArchive(cam, ind, name);
  }

  /**
   * Handle the overview and camera GUI's: enables, disables or shutdown them.
   * 
   * @param isVisible
   *          Indicates whether the overview is visible.
   */
  private void setOverviewVisible(boolean isVisible)
  {
    // The panels switching
    overviewPanel.setVisible(isVisible);
    cameraPanel.setVisible(!isVisible);

    // Timer - start or stop
    if (overviewTimer != null)
    {
      if (isVisible)
      {
        // The timer is restarted only when cameras are known and a refresh interval greater than 0
        // is configured.
        if (cameras != null && overviewTimer.getDelay() > 0)
        {
          overviewTimer.start();
        }
      } else
      {
        overviewTimer.stop();
      }
    }
  }

  /**
   * Checks if the GUI is disposed (just return) and refresh the overview.<br>
   * 
   */
  public void actionPerformed(ActionEvent ev)
  {
    // Timer ticks run outside the GUI switching code, so the disposed check and the refresh happen
    // under the shared lock.
    synchronized (lock)
    {
      if (isDisposed)
        return;

      if (overviewGUI != null)
        overviewGUI.refreshCameras();
    }
  }

  /**
   * Sets the volume level of the camera GUI.
   */
  public void setVolumeLevel(int value)
  {
    if (cameraGUI != null)
    {
      cameraGUI.setVolumeLevel(value);
    }
  }

  /**
   * The callback from the full screen application on the archive update.
   * 
   * @param camera
   *          The camera which archive is changed.
   */
  public void updateCameraArchiving(String camera)
  {
    if (cameras != null)
    {
      int ind = -1;
      for (int i = 0; i < cameras.length; i++)
      {
        // Assumes that no array entry is null. The first matching ID wins.
        if (cameras[i].getCameraID().equals(camera))
        {
          ind = i;
          break;
        }
      }

      if (ind > -1)
      {
        overviewGUI.updateCameraArchiving(ind, isArchive(cameras[ind]));
      }
    }
  }

  /**
   * Forwards the request to the full screen application.
   * 
   * @param vol
   *          The set volume used.
   */
  public void saveVolume(int vol)
  {
    CameraFullScreenApplication app = fullGUI;
    if (app != null)
    {
      app.saveVolume(vol);
    }
  }

  /**
   * Resumes the sound of the camera GUI.
   */
  public void resumeSound()
  {
    if (cameraGUI != null)
    {
      cameraGUI.resumeSound();
    }
  }

  /**
   * Get localized string for the given key from the resource provider
   * 
   * @param key
   *          The key for the string
   * @return localized string
   */
  public String getLocalizedProperty(String key)
  {
    return ((KApplication) fullGUI).getLocalizedProperty(key);
  }

  /**
   * Get localized string from the configuration for the given key from the
   * resource provider
   * 
   * @param key
   *          The key for the string
   * @param defaultKey
   *          The default parameters for the string
   * @param defaultValue
   *          The default value if the configuration is not found
   * @return localized string
   */
  public String getLocalizedConfigProperty(String key, Object[] defaultKey, String defaultValue)
  {
    return ((KApplication) fullGUI).getLocalizedConfigProperty(key, defaultKey, defaultValue);
  }

  /**
   * Get the resource provider
   * 
   * @return The provider
   */
  public ResourceProvider getResourceProvider()
  {
    return ((KApplication) fullGUI).getResourceProvider();
  }

  /**
   * Shows an error dialog with the given message.
   */
  public void showErrorDialog(String msg)
  {
    fullGUI.showErrorDialog(msg);
  }

  /**
   * Checks whether the given camera is archiving.
   */
  public boolean isArchive(CameraImpl camera)
  {
    return fullGUI.isArchive(camera);
  }

  /**
   * Set the flag for archive to the camera.
   * 
   * @param archive
   *          true for archiving
   */
  public void setCameraArchive(int ind, boolean archive)
  {
    CameraImpl cam = null;
    // Only the lookup is held under the lock, so the call into the application runs without
    // holding it.
    synchronized (lock)
    {
      if (isDisposed)
        return;

      cam = getCamera(ind);
    }
    CameraFullScreenApplication app = fullGUI;
    if (app != null && cam != null)
    {
      app.setCameraArchive(cam.getCameraID(), archive);
    }
  }

  /**
   * Gets the camera from the input.
   * 
   * @param ind
   *          The index of the camera.
   * @return if found the camera, null otherwise.
   */
  private CameraImpl getCamera(int ind)
  {
    // A negative index is not checked and throws ArrayIndexOutOfBoundsException.
    return (cameras != null && cameras.length > ind ? cameras[ind] : null);
  }

}
