package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.CameraArchive;
import com.zennotec.cp.app.camera.impl.CameraArchiveItem;
import com.zennotec.cp.app.camera.impl.CameraImpl;
import com.zennotec.cp.app.camera.impl.Logger;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KFonts;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Image;

/**
 * 
 * Archive checks of the video recorded from the camera. The archive contains
 * images from the recorder on different times.
 * 
 *
 */
public class CameraArchiveGUI implements KActionListener, KSections, KFonts, KColors
{

  // The resources used in the Archive part.
  /**
   * The title of the Application Archive part.
   */
  private static final String RESOURCE_ARCHIVE_TITLE = "Camera.Archive.Title";

  /**
   * The text of the Prev button.
   */
  private static final String RESOURCE_BUTTON_PREV = "Button.Prev";

  /**
   * The text of the Next button.
   */
  private static final String RESOURCE_BUTTON_NEXT = "Button.Next";

  /**
   * The text of the Back button.
   */
  private static final String RESOURCE_BUTTON_BACK = "Button.Back";

  /**
   * The error message when the browse fails
   */
  private static final String RESOURCE_ERROR_BROWSE = "Error.Archive.Browse";

  /**
   * The error message when there are no images found
   */
  private static final String RESOURCE_ERROR_NO_IMAGES = "Error.Archive.No.Images";

  /**
   * The error message when the open fails
   */
  private static final String RESOURCE_ERROR_OPEN = "Error.Archive.Open";

  // --------------------

  /**
   * The main panel of the part.
   */
  private KPanel applicationPanel;

  /**
   * The image panel for the recorded images from the camera.
   */
  private KPanel previewPanel;

  /**
   * The title label of the preview image.
   */
  private KLabel titleLabel;

  /**
   * The previous button.
   */
  private KPushButton prevButton;

  /**
   * The next button.
   */
  private KPushButton nextButton;

  /**
   * The back button.
   */
  private KPushButton backButton;

  /**
   * The GUI of the full application.
   */
  private CameraApplicationGUI cameraApplication;

  /**
   * The preview of archived check.
   */
  private CameraArchive cameraArchive;

  /**
   * The title of the Archive part.
   */
  private String title;

  /**
   * The lock object for synchronization of the main actions(the dispose
   * method).
   */
  private Object lock;

  /**
   * Flag indicated that this class is diposed. Used in cases when no
   * synchronization of main methods is possible.
   */
  private boolean isDisposed;

  /**
   * The index of the camera.
   */
  private int cameraIndex;

  /**
   * The name of the camera.
   */
  private String cameraName;

  /**
   * Constructor
   * 
   * @param camApp
   *          The full application GUI.
   * @param l
   *          The lock object.
   */
  public CameraArchiveGUI(CameraApplicationGUI camApp, Object l, CameraArchive camArchive)
  {
    cameraApplication = camApp;
    lock = l;
    cameraArchive = camArchive;

    isDisposed = false;
    // The title will be filled when necessary
    title = null;

    init();
  }

  /**
   * Creates the needed GUI components and adds them. Adds the listeners.
   */
  private void init()
  {
    // The component for the title of the image
    titleLabel = new KLabel(null, null, 2);
    titleLabel.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
    titleLabel.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
    titleLabel.setBounds(234, 0, 320, 39);

    // The panel for preview of archived check
    previewPanel = new KPanel(null, "Camera - CameraArchiveGUI Preview Panel");
    previewPanel.setBounds(234, 39, 320, 240);

    // The buttons
    prevButton = new KPushButton(cameraApplication.getLocalizedProperty(RESOURCE_BUTTON_PREV), false, true);
    prevButton.setBounds(0, 216, 191, 49);
    prevButton.addKActionListener(this);

    nextButton = new KPushButton(cameraApplication.getLocalizedProperty(RESOURCE_BUTTON_NEXT), false, true);
    nextButton.setBounds(597, 216, 191, 49);
    nextButton.addKActionListener(this);

    backButton = new KPushButton(cameraApplication.getLocalizedProperty(RESOURCE_BUTTON_BACK), false, true);
    backButton.setBounds(597, 270, 191, 49);
    backButton.addKActionListener(this);

    applicationPanel = new KPanel(null, "Camera - CameraArchiveGUI Main Panel");
    applicationPanel.add(titleLabel);
    applicationPanel.add(previewPanel);
    applicationPanel.add(prevButton);
    applicationPanel.add(nextButton);
    applicationPanel.add(backButton);
  }

  /**
   * 
   * @return The main panel of the Part
   */
  public KPanel getUI()
  {
    return applicationPanel;
  }

  /**
   * The title of the Archive part.
   * 
   * @return The title
   */
  public String getTitle()
  {
    // The localized title is looked up once and then cached. A later change of locale is not
    // reflected.
    title = title == null ? cameraApplication.getLocalizedProperty(RESOURCE_ARCHIVE_TITLE) : title;
    return title;
  }

  /**
   * Closed the archive preview of the camera and frees the used resources
   */
  public void dispose()
  {
    isDisposed = true;
    // Disposes the image that is currently shown, so that its resources are freed before the
    // references are dropped.
    setImage(null);

    cameraArchive.closeCameraArchivePreview();
    cameraArchive = null;

    cameraApplication = null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic.KAction)
   */
  public void risingEdge(KAction rising)
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app.gui.basic.KAction)
   */
  public void longPress(KAction longPress)
  {
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp.app.gui.basic.KAction)
   */
  public void releasedLong(KAction releasedLong)
  {
    // A long press is handled exactly like a short press.
    releasedShort(releasedLong);
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp.app.gui.basic.KAction)
   */
  public void releasedShort(KAction rs)
  {
    Object source = rs.getSource();
    if (source == prevButton)
    {
      // Every button action checks isDisposed under the shared lock, so an action cannot run on
      // fields that dispose has cleared.
      synchronized (lock)
      {
        if (isDisposed)
          return;
        // Performs previous action
        getImagePerformed(false);
      }
    } else if (source == nextButton)
    {
      synchronized (lock)
      {
        if (isDisposed)
          return;
        // Performs next action
        getImagePerformed(true);
      }
    } else if (source == backButton)
    {
      synchronized (lock)
      {
        if (isDisposed)
          return;
        // Performs back action
        backPerformed();
      }
    }
  }

  /**
   * Actions previous/next image (depends from the given parameter). If there
   * are no images anymore, message box with the error is displayed and after
   * that the overview is changed.
   * 
   * @param next
   *          Indicates whether the next or the previous should be.
   */
  private void getImagePerformed(boolean next)
  {
    CameraArchiveItem cam = null;

    try
    {
      // Gets next or previous image
      cam = (next ? cameraArchive.getNextArchiveItem() : cameraArchive.getPrevArchiveItem());
    } catch (Exception e)
    {
      String errMsg = e.getMessage();
      // A message is needed for the log. The user sees the localized text instead.
      errMsg = errMsg != null ? errMsg : "Problem occurred while browsing the images";
      Logger.error(errMsg, e);
      errorPerformed(cameraApplication.getLocalizedProperty(RESOURCE_ERROR_BROWSE));
      return;
    }

    if (cam == null)
    {
      // No images found
      Logger.error("No images");
      errorPerformed(cameraApplication.getLocalizedProperty(RESOURCE_ERROR_NO_IMAGES));
      return;
    }

    // Sets image and title
    titleLabel.setText(cam.getFileName());
    byte[] data = cam.getSnapshot();

    // Snapshots are decoded as JPEG. The previous background image is disposed in setImage.
    Image img = Env.getShared().createImage(data, null, "jpg");
    setImage(img);
  }

  /**
   * Set the given image on the background of the preview panel
   * 
   * @param image
   *          The image to be shown
   */
  private void setImage(Image image)
  {
    // The old image must be disposed before it is replaced, or its native resources leak on every
    // browse step.
    Image image2Dispose = previewPanel.getBackgroundImage();
    if (image2Dispose != null)
    {
      image2Dispose.dispose();
    }
    previewPanel.setBackgroundImage(image);

  }

  /**
   * Back the user to the camera from where he came from.
   */
  private void backPerformed()
  {
    // This switches back to the camera view first and only then closes the preview and clears the
    // title and image.
    cameraApplication.showCamera(cameraIndex, cameraName, false);
    cameraArchive.closeCameraArchivePreview();
    titleLabel.setText("");
    setImage(null);
  }

  /**
   * Show the archive for the given camera
   * 
   * @param cam
   *          The camera
   * @param ind
   *          Index of the camera
   * @param name
   *          Name of the camera
   */
  public void showArchive(CameraImpl cam, int ind, String name)
  {
    cameraIndex = ind;
    cameraName = name;

    try
    {
      // Open the archived check
      cameraArchive.openCameraArchivePreview(cam.getCameraID());
    } catch (Exception e)
    {
      String errMsg = e.getMessage();
      errMsg = errMsg != null ? errMsg : "Camera Archive cannot be open";
      Logger.error(errMsg, e);
      errorPerformed(cameraApplication.getLocalizedProperty(RESOURCE_ERROR_OPEN));
      return;
    }
    // Load the next image from the opened archive
    getImagePerformed(true);
  }

  /**
   * The error action (shows error message box and after that calls for
   * exiting of the Archive probe).
   * 
   * @param text
   *          The text for the message box.
   */
  private void errorPerformed(String text)
  {
    cameraApplication.showErrorDialog(text);
    // Every error path goes back to the live camera view after the dialog, so the archive panel
    // never stays open on an error.
    backPerformed();
  }
}
