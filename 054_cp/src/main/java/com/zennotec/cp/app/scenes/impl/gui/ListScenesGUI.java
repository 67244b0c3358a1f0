package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KCheckBox;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.gui.control.KControlFrameGUI;
import com.zennotec.cp.app.gui.control.KPushButton1;
import com.zennotec.cp.app.gui.control.KPushButton4;
import com.zennotec.cp.app.gui.image.ImageGroups;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zennotec.cp.app.scenes.impl.ApplicationFullScreenView;
import com.zennotec.cp.app.scenes.impl.Scene;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Image;

/**
 * The user interface of the <code>List Sequences</code> view.
 * Scene states: 0 = empty, 1 = ready, 2 = started, 3 = paused, 4 = teach-in.
 */
public class ListScenesGUI implements KListActionListener, KActionListener,
                                      ActionListener, ImageGroups, KSections,
                                      KImages, KColors
{
  /** The y position of the start/pause/stop button in normal state */
  private static final int BUTTON_SEQUENCE_Y = 0;
  /** The y position of the quick checkbox */
  private static final int BUTTON_QUICK_Y = 108;
  
  /** The delay of the timer */
  private static final int TIMER_DELAY = 1000;

  /** The view which includes the user interface */
  private ApplicationFullScreenView view;
  /** The panel which includes all widgets */
  private KPanel mainPanel;

  /** The list of sequences */
  private KSelectionList selectionList;

  /** The start/pause/stop button for all sequences */
  private KPushButton4 sequenceButton;
  /** The start/stop button for all scenes */
  private KPushButton1 sceneButton;
  /** The checkbox for the quick state */
  private KCheckBox quickCheckBox;

  /** The button to navigate back */
  private KPushButton backButton;
  /** The button to perform the teach-in function */
  private KPushButton teachInButton;
  /** The button to navigate to the edit scene view */
  private KPushButton editButton;

  /** The status string of a running scene/sequence */
  private String statusStarted;
  /** The status string of a paused scene/sequence */
  private String statusPaused;
  /** The status string of an empty scene/sequence */
  private String statusEmpty;

  /** The status string of a sequence in teach-in mode */
  private String statusTeachIn;

  /** The string to start a sequence */
  private String buttonStart;
  /** The string to pause a sequence */
  private String buttonPause;
  /** The string to abort a sequence */
  private String buttonStop;

  /** The string buffer to calculate the remaining times */
  private StringBuffer timeBuffer;

  /** The array of all scenes/sequences */
  private Scene[] scenes;

  /** The timer which updates the scenes/sequences */
  private Timer timer;
  /** Is the timer running? */
  private boolean isTimerRunning;

  /** The scene image */
  private Image sceneImage;
  /** The scene image to show the last one started */
  private Image sceneLastImage;
  /** The sequence image when the sequence is not running */
  private Image sequenceImage;
  /** The sequence image when the sequence is started */
  private Image sequenceStartedImage;
  /** The sequence image when the sequence is paused */
  private Image sequencePausedImage;

  /** The last scene which has been started */
  private Scene lastScene;

  /** Is the scene started after pressing the scene button? */
  private boolean isSceneStarted;

  /** Is this user interface already disposed? */
  private boolean isDisposed;
  /** The object lock */
  private Object lock;

  /**
   * Constructs a new {@link ListScenesGUI} object.
   * @param view the view which includes this user interface
   */
  public ListScenesGUI(ApplicationFullScreenView view)
  {
    // Get the view
    this.view = view;
    // call initializing method
    init();
  }

  /**
   * Initializes the sub frame.
   */
  private void init()
  {
    // ##########################################################################
    // Create the sequence list
    // ##########################################################################

    // Create the selection list
    selectionList = new KSelectionList(31);
    // Set the list action listener
    selectionList.setKListActionListener(this);
    // Set the headers
    selectionList.setHeaders(new String[]{
                               null,
                               ((KApplication) view).getLocalizedProperty(
                                 "List.Scenes.Header.Name"),
                               ((KApplication) view).getLocalizedProperty(
                                 "List.Scenes.Header.Status"),
                               ((KApplication) view).getLocalizedProperty(
                                 "List.Scenes.Header.RemainigTime"),
                               ((KApplication) view).getLocalizedProperty(
                                 "List.Scenes.Header.Active")});
    
    // Get function line color
    Color functionLineColor = LookAndFeel.getLFColor("PushButton",
                                                     "Function Line Light");

    // ##########################################################################
    // Create the button for the start/pause/stop of all sequences
    // ##########################################################################

    // Create the start/pause/stop button for sequences
    sequenceButton = new KPushButton4(1, (byte) 1);
    // Set the location
    sequenceButton.setLocation(597, BUTTON_SEQUENCE_Y);
    // Set the headline text
    sequenceButton.setHeadlineText(((KApplication) view).
                                   getLocalizedProperty(
                                     "Button.Sequence.Description"));
    // Add the action listener to the sequence button
    sequenceButton.addActionListener(this);
    // Set the sequence image into the start/stop button
    sequenceButton.setStateIcon(ImageManager.getImage(
                                  "13_state-display-CP_SD2",
                                  "CP_SD2_running_1"));
    // Set the color of the function line which connect the buttons
    sequenceButton.setFunctionColor(functionLineColor);

    // ##########################################################################
    // Create the button for the start/stop of all scenes
    // ##########################################################################

    // Create the start/stop button for scenes
    sceneButton = new KPushButton1(1);
    // Set the location
    sceneButton.setLocation(597, BUTTON_SEQUENCE_Y);
    // Set the headline text
    sceneButton.setHeadlineText(sequenceButton.getHeadlineText());
    // Add the action listener to the scene button
    sceneButton.addActionListener(this);
    // Set the color of the function line which connect the buttons
    sceneButton.setFunctionColor(functionLineColor);

    // ##########################################################################
    // Create the checkbox for the scene/sequence
    // ##########################################################################

    // Create the checkbox for the scene/sequence
    quickCheckBox = new KCheckBox();
    // Set the text
    quickCheckBox.setText(((KApplication) view).getLocalizedProperty(
                            "CheckBox.Quick"));
    // Set the position of the checkbox
    quickCheckBox.setBounds(597, BUTTON_QUICK_Y, 191, 49);

    // ##########################################################################
    // Create the back button
    // ##########################################################################

    // Create the back button
    backButton = new KPushButton(((KApplication) view).getLocalizedProperty(
                                   "Button.Back"), false, true);
    // Add the action listener to the button
    backButton.addKActionListener(this);
    // Set the position of the button
    backButton.setBounds(597, 162, 191, 49);
    // Lets a long localized label break over several lines instead of being cut off inside the 191
    // x 49 button bounds.
    backButton.setWordwrap(true);

    // ##########################################################################
    // Create the teach-in button
    // ##########################################################################

    // Create the teach-in button
    teachInButton = new KPushButton(((KApplication) view).getLocalizedProperty(
                                      "Button.TeachIn"), false, true);
    // Add the action listener to the button
    teachInButton.addKActionListener(this);
    // Set the position of the button
    teachInButton.setBounds(597, 216, 191, 49);
    teachInButton.setWordwrap(true);

    // ##########################################################################
    // Create the edit button
    // ##########################################################################

    // Create the edit button
    editButton = new KPushButton(((KApplication) view).getLocalizedProperty(
                                   "Button.Edit.Scene"), false, true);
    // Add the action listener to the button
    editButton.addKActionListener(this);
    // Set the position of the button
    editButton.setBounds(597, 270, 191, 49);
    editButton.setWordwrap(true);
    // Marks this as the button that leads on to another view, unlike back and teach-in, which stay
    // on this screen.
    editButton.setLinkButton();

    // ##########################################################################
    // Create the main panel
    // ##########################################################################

    // Create the panel
    mainPanel = new KPanel(null, "SceneEditor - List Scenes");
    // Add the list to the panel
    mainPanel.add(selectionList);
    // Add the sequence start/pause/stop button to the panel
    mainPanel.add(sequenceButton);
    // Add the scene start/stop button to the panel
    mainPanel.add(sceneButton);
    // Add the checkbox for the scene/sequence to the panel
    mainPanel.add(quickCheckBox);
    // Add the back button to the panel
    mainPanel.add(backButton);
    // Add the teach-in button to the panel
    mainPanel.add(teachInButton);
    // Add the edit button to the panel
    mainPanel.add(editButton);

    // ##########################################################################
    // Update the buttons
    // ##########################################################################

    // Update the button states
    highlightChanged(null, -1);

    // ##########################################################################
    // Get some strings
    // ##########################################################################

    statusStarted = ((KApplication) view).getLocalizedProperty(
                      "Status.Started");
    // These texts are read once at construction, so changing the language later does not change
    // the status column of this list.
    statusPaused = ((KApplication) view).getLocalizedProperty("Status.Paused");
    statusEmpty = ((KApplication) view).getLocalizedProperty("Status.Empty");
    statusTeachIn = ((KApplication) view).getLocalizedProperty(
                      "Status.TeachIn");

    // The scene button takes its start/stop labels from here and the sequence button its
    // start/pause/stop labels, in highlightChanged().
    buttonStart = ((KApplication) view).getLocalizedProperty("Button.Start");
    buttonPause = ((KApplication) view).getLocalizedProperty("Button.Pause");
    buttonStop = ((KApplication) view).getLocalizedProperty("Button.Stop");

    // Create the time buffer
    timeBuffer = new StringBuffer(5);

    // Create the timer
    timer = new Timer(0, TIMER_DELAY, false, this, -1);
    // The timer is not running
    isTimerRunning = false;

    // Create the different images

    sceneImage = ImageManager.getImage("13_state-display-CP_SD2",
                                       "CP_SD2_scene-inact");
    // The scene images mark which scene was started last from this view, while sequence images
    // show the running state.
    sceneLastImage = ImageManager.getImage("13_state-display-CP_SD2",
                                           "CP_SD2_scene-act");
    sequenceImage = ImageManager.getImage("13_state-display-CP_SD2",
                                          "CP_SD2_sequ-inact");
    sequencePausedImage = ImageManager.getImage("13_state-display-CP_SD2",
                                                "CP_SD2_sequ-pause");
    sequenceStartedImage = ImageManager.getImage("13_state-display-CP_SD2",
                                                 "CP_SD2_sequ-act");

    // Set last scene to null
    lastScene = null;

    // We are not disposed
    isDisposed = false;

    // Construct a new object lock
    lock = new Object();
  }

  /**
   * Returns the ui component
   * @return the panel
   */
  public KPanel getUI()
  {
    // Returns null once dispose() has run, because the panel reference is cleared there.
    return mainPanel;
  }

  /**
   * Dispose the GUI
   */
  public void dispose()
  {
    // Sync here
    synchronized(lock)
    {
      // We are disposed
      isDisposed = true;
      // We are not running, because we are disposed
      isTimerRunning = false;
      // Stop the update timer
      timer.stop();
      // Cleared under the lock, so every later timer access must first check isDisposed while
      // holding the same lock.
      timer = null;
      // Remove the list action listener
      selectionList.setKListActionListener(null);
      // Null
      view = null;
      // Every widget reference is dropped. The isDisposed guards in the handlers keep these fields
      // from being used after this point.
      mainPanel = null;
      selectionList = null;
      sequenceButton = null;
      sceneButton = null;
      quickCheckBox = null;
      backButton = null;
      teachInButton = null;
      editButton = null;
      lastScene = null;
    }
  }

  /**
   * See {@link KActionListener#risingEdge(KAction)}.
   */
  public void risingEdge(KAction action)
  {
  }

  /**
   * See {@link KActionListener#longPress(KAction)}.
   */
  public void longPress(KAction action)
  {
  }

  /**
   * See {@link KActionListener#releasedLong(KAction)}.
   */
  public void releasedLong(KAction action)
  {
    // Call the releasedShort method
    releasedShort(action);
  }

  /**
   * See {@link KActionListener#releasedShort(KAction)}.
   */
  public void releasedShort(KAction action)
  {
    // Clear last scene
    lastScene = null;
    
    // Get the source of the button
    Object component = action.getSource();
    // Determine which button was pressed
    if(component == sequenceButton)
    {
      // Call the method
      sequencePerformed(action.getActionType());
    }
    else if(component == sceneButton)
    {
      // Do not synchronize a longer time with execution
      Scene scene;
      // Copied inside the lock so that start or stop can run outside it and does not hold the lock
      // during execution.
      boolean isSceneStarted;
      // Sync here
      synchronized(lock)
      {
        // Check if disposed
        if(isDisposed)
        {
          // A press that arrives after dispose() is ignored, because the list and scenes are no
          // longer usable.
          return;
        }
        // Get the highlighted row
        int row = selectionList.getHighlightedRow();
        // Get the scene
        scene = scenes[row];
        // Save the state of the selected scene
        isSceneStarted = this.isSceneStarted;
        // Check if we have to start
        if(!isSceneStarted)
        {
          // Remembered only when starting, so updateScenes() can show this scene with the "last
          // started" image.
          lastScene = scene;
        }
      }
      
      // Determine if the selected scene has to be started/stopped
      if(isSceneStarted)
      {
        // Stop the scene
        scene.stop();
      }
      else
      {
        // Start the scene
        scene.start();
      }
      // Update all scenes
      updateScenes(true);
    }
    else if(component == backButton)
    {
      // Sync here
      synchronized(lock)
      {
        // Check if disposed
        if(isDisposed)
        {
          // isTimerRunning is cleared before the view changes, so a timer tick already queued
          // finds it false and does not refresh the list.
          return;
        }
        // Stop the timer immediately
        isTimerRunning = false;
        // Stop the timer
        timer.stop();
        // Show the previous view
        view.backPerformed(this);
      }
    }
    else if(component == teachInButton)
    {
      // Sync here
      synchronized(lock)
      {
        // Check if disposed
        if(isDisposed)
        {
          // Teach-in runs while the lock is held, unlike start and stop, so the whole teach-in
          // call blocks timer refreshes.
          return;
        }
        // Get the highlighted row
        int row = selectionList.getHighlightedRow();
        // Perform the teach-in function
        scenes[row].teachIn();
        // Update all scenes
        updateScenes(true);
      }
    }
    else if(component == editButton)
    {
      // Sync here
      synchronized(lock)
      {
        // Check if disposed
        if(isDisposed)
        {
          // The timer is stopped before leaving for the edit view, whether the scene is edited at
          // once or the wait dialog is shown first.
          return;
        }
        // Stop the timer immediately
        isTimerRunning = false;
        // Stop the timer
        timer.stop();
        // Get the highlighted row
        int row = selectionList.getHighlightedRow();
        // Check if the functions have already been loaded from backend
        if(view.isFunctionsLoaded(scenes[row]))
        {
          // The functions have already been loaded, so just edit the scene
          editScene();
        }
        else
        {
          // The functions have to be loaded from the backend, so show the
          // wait dialog
          view.showWaitDialog(this);
        }
      }
    }
  }

  /**
   * Called when the start/pause/stop button for sequences is pressed.
   * @param actionType the action type of the {@link KControlFrameGUI}
   * (6 = start/pause, 7 = stop)
   */
  private void sequencePerformed(int actionType)
  {
    // Get the scene
    Scene scene;
    // Boolean to indicate whether checkbox is selected
    boolean isQuick;
    // Sync here
    synchronized(lock)
    {
      // Check if disposed
      if(isDisposed)
      {
        // Only the scene and the quick flag are read inside the lock. The scene calls below run
        // outside it to keep the lock short.
        return;
      }
      // Get the highlighted row
      int row = selectionList.getHighlightedRow();
      // Get the scene
      scene = scenes[row];
      // Get selection state
      isQuick = quickCheckBox.isSelected();
    }

    // Determine which button was pressed
    switch(actionType)
    {
    // Action 6 toggles the left button: it starts from ready or teach-in, pauses when started and
    // resumes when paused.
    case 6:
      // Determine the state of the scene
      switch(scene.getState())
      {
      // A start from teach-in (state 4) is accepted here, even though highlightChanged() disables
      // the start button in that state.
      case 1:
      case 4:
        // Start the scene (ready or teach-in)
        scene.start(isQuick);
        // Update the scenes
        updateScenes(true);
        break;
      // State 2 means started, so the same button pauses the sequence.
      case 2:
        // Pause the started scene
        scene.pause();
        // Update the scenes
        updateScenes(true);
        break;
      // State 3 means paused, so the same button resumes rather than restarts, and the quick flag
      // is not passed.
      case 3:
        // Resume the paused scene
        scene.resume();
        // Update the scenes
        updateScenes(true);
        break;
      // An empty or unknown state only refreshes the display without changing the scene.
      default:
        // Update the scenes
        updateScenes(true);
      }
      // Without this break the list would also be refreshed by the stop branch below.
      break;
    // Action 7 stops the sequence and then falls through to the default refresh. There is no
    // break, so the refresh after the stop still runs.
    case 7:
      // Abort the scene
      scene.stop();
    // Action types other than 6 and 7 only refresh the display.
    default:
      // Update the scenes
      updateScenes(true);
    }
  }

  /**
   * Edits the scene which is selected in the list.
   */
  public void editScene()
  {
    // Sync here
    synchronized(lock)
    {
      // Check if disposed
      if(isDisposed)
      {
        // This can also be called back from the view after the wait dialog, when the GUI may
        // already be disposed.
        return;
      }
      // Get the selected row
      int row = selectionList.getHighlightedRow();
      // Get the data of the selected row
      Object[] data = selectionList.getRow(row);
      // Edit the scene with its displayed name
      view.editScene(scenes[row], (String)data[1]);
    }
  }

  /**
   * See {@link KListActionListener#highlightChanged(KSelectionList, int)}.
   */
  public void highlightChanged(KSelectionList source, int row)
  {
    // There is a selected row => enable the quick checkbox
    boolean isHighlighted = (row != -1);
    // Row -1 means nothing is highlighted. In that case no scene is read, and every control
    // further down is hidden or disabled.
    quickCheckBox.setEnabled(isHighlighted);
    
    // The default is that you cannot teach-in
    boolean isTeachInEnabled = false;
    // The default is that you cannot edit
    boolean isEditEnabled = false;
    
    // Is there a selected row?
    if(isHighlighted)
    {
      // Get the state of the current seq
      int state = scenes[row].getState();
      
      // Enable/Disable the ui components regarding the sequence state
      // Check if the sequence is released or not
      if(scenes[row].isReleased())
      {
        // The sequence is released
        // Check which state the sequence has
        switch(state)
        {
          // Sequence is empty
        case 0:
          // Enable edit button
          isEditEnabled = ApplicationFullScreenView.isNotWriteProtected(
                            scenes[row]);
          // An empty, released scene may be edited if it is not write protected, but teach-in
          // stays off because there is nothing stored to teach.
          break;
          // Sequence is ready
        case 1:
          // Enable edit button
          isEditEnabled = ApplicationFullScreenView.isNotWriteProtected(
                            scenes[row]);
          // Check if the edit buttons is enabled and if the store still
          // is enabled -> only then teach-in can be done afterwards
          if (isEditEnabled)
          {
            // Teach-in needs both edit rights and an enabled store. Started, paused or teach-in
            // states leave both edit and teach-in off.
            isTeachInEnabled = ApplicationFullScreenView.isStoreEnabled(
                                 scenes[row]);
          }
          // States 2 to 4 and unreleased scenes keep editing and teach-in disabled.
          break;
        }
      }
      // Check if there are sequences or only a scene
      if(scenes[row].getTotalTime() == 0)
      {
        // There is only a scene => hide all buttons beside the scene buttons
        // The sequence button is not visible
        sequenceButton.setVisible(false);
        // A total time of 0 marks a plain scene. It uses the single start/stop button, and the
        // quick checkbox is hidden.
        boolean isSceneStarted;
        // Determine if the scene has to be stopped
        switch(state)
        {
        // Only state 2 counts as started for a plain scene. Every other state offers start.
        case 2:
          // Set the text of the scene button to stop
          sceneButton.setText(buttonStop);
          // The scene is started
          isSceneStarted = true;
          break;
        // A plain scene in teach-in (state 4) still shows start, but the button is disabled below.
        default:
          // Set the text of the scene button to start
          sceneButton.setText(buttonStart);
          // The scene is not started
          isSceneStarted = false;
        }
        // Save if the selected scene is started
        this.isSceneStarted = isSceneStarted;
        // The scene button is visible
        sceneButton.setVisible(state != 0 && scenes[row].isActive());
        // Set whether enabled or not
        sceneButton.setButtonEnabled(state != 4);
        // The scene/seq checkbox is not visible
        quickCheckBox.setVisible(false);
      }
      else
      {
        // Check if the sequence is active
        if(!scenes[row].isActive())
        {
          // Inactive sequence => hide all buttons
          // The scene button is not visible
          sceneButton.setVisible(false);
          // The sequence button is not visible
          sequenceButton.setVisible(false);
          // The scene/seq checkbox is not visible
          quickCheckBox.setVisible(false);
        }
        else
        {
          // An active sequence
          // Sequence button is visible initially
          boolean isVisible = true;
          // Set the text of the buttons
          switch(state)
          {
            // Sequence is empty
          case 0:
            // In this case the sequence button is not visible
            isVisible = false;
            // An empty sequence has nothing to run, so its button and checkbox are hidden.
            break;
            // Sequence is ready and waits to start
          case 1:
            // Set the text so start the sequence
            sequenceButton.setLeftText(buttonStart);
            // Set the text for stop
            sequenceButton.setText(buttonStop);
            // Disable the stop button
            sequenceButton.enableStop(false);
            // Enable the start/pause button
            sequenceButton.enableStart(true);
            // Enable the checkbox in this state
            quickCheckBox.setEnabled(true);
            // Quick mode can only be chosen before a start. It is disabled once the sequence runs
            // or is paused.
            break;
            // Sequence is started
          case 2:
            // Set the text for pause
            sequenceButton.setLeftText(buttonPause);
            // Set the text for stop
            sequenceButton.setText(buttonStop);
            // Enable the stop button
            sequenceButton.enableStop(true);
            // Enable the start/pause button
            sequenceButton.enableStart(true);
            // Disable the checkbox in this state
            quickCheckBox.setEnabled(false);
            // While the sequence runs, the left half offers pause and stop is enabled.
            break;
            // Sequence is paused
          case 3:
            // Set the text so continue the sequence
            sequenceButton.setLeftText(buttonStart);
            // Set the text for stop
            sequenceButton.setText(buttonStop);
            // Enable the stop button
            sequenceButton.enableStop(true);
            // Enable the start/pause button
            sequenceButton.enableStart(true);
            // Disable the checkbox in this state
            quickCheckBox.setEnabled(false);
            // Paused shows start on the left half, and sequencePerformed() turns that press into a
            // resume.
            break;
            // Sequence is in teach-in mode
          case 4:
            // Set the text so start the sequence
            sequenceButton.setLeftText(buttonStart);
            // Set the text for stop
            sequenceButton.setText(buttonStop);
            // Disable the stop button
            sequenceButton.enableStop(false);
            // Disable the start/pause button
            sequenceButton.enableStart(false);
            // Disable the checkbox in this state
            quickCheckBox.setEnabled(false);
            // During teach-in both halves are disabled, but the button stays visible.
            break;
          // An unknown state hides the controls, the same as an empty sequence.
          default:
            // In this case the sequence button is not visible
            isVisible = false;
          }
          // Is the sequence button visible?
          if(isVisible)
          {
            // Get the data of the row
            Object[] data = selectionList.getRow(row);
            // Update the remaining time for the sequence button
            sequenceButton.setState((String)data[3]);
          }
          // The scene button is not visible
          sceneButton.setVisible(false);
          // The sequence button is visible if the sequence can run
          sequenceButton.setVisible(isVisible);
          // The scene/seq checkbox is visible if the sequence can run
          quickCheckBox.setVisible(isVisible);
        }
      }
    }
    else
    {
      // Nothing selected
      // The sequence button is not visible
      sequenceButton.setVisible(false);
      // The scene button is not visible
      sceneButton.setVisible(false);
      // The default is that the checkbox is not visible
      quickCheckBox.setVisible(false);
    }

    // Enable the teach-in button only if nothing else is pending for teach-in
    teachInButton.setEnabled(isTeachInEnabled
                             && !view.getLogic().hasSomethingToTeachIn());
    // Teach-in is enabled only when the backend has no teach-in pending, even if the scene itself
    // allows it.
    editButton.setEnabled(isEditEnabled);
  }

  /**
   * See {@link KListActionListener#selectionChanged(KSelectionList, int, int,
   * boolean)}.
   */
  public void selectionChanged(KSelectionList source, int row, int column,
                               boolean value)
  {
    // Sync here
    synchronized(lock)
    {
      // Check if disposed
      if(isDisposed)
      {
        // Column clicks can still arrive after dispose(), so they are ignored here.
        return;
      }
      // A seq or scene was selected/deselected to be displayed
      scenes[row].setActive(value);
    }
  }

  /**
   * Sets the list of all scenes/sequences.
   * @param scenes the list of scenes/sequences
   * @param toHoldHighlighted if the highlighted row should be kept
   */
  public void setScenes(Scene[] scenes, boolean toHoldHighlighted)
  {
    // Save highlighted row
    int highlighted = toHoldHighlighted ? selectionList.getHighlightedRow() : 0;
    // Clear the list
    selectionList.removeAllData();
    // Save the scenes
    this.scenes = scenes;
    // If the scenes are not null...
    if(scenes != null)
    {
      // Check if we have to display standard scenes
      boolean hasStandard = false;
      // Loop the scenes
      for (int i = 0; i < scenes.length; i++)
      {
        // Check if standard
        if (scenes[i].isStandard())
        {
          // We have a standard scene
          hasStandard = true;
          // A single standard scene is enough to show the Active column.
          break;
        }
      }
      // Show column 4 depending on existence of standard scenes
      selectionList.setColumnVisible(4, hasStandard);
      
      // Update all scenes
      updateScenes(false);

      // Check previously selected row
      highlighted = (highlighted != -1 && highlighted < selectionList.size()) ?
        highlighted : 0;
      // Set it again
      selectionList.setHighlightedRow(highlighted);
    }
  }

  /**
   * Re-evaluate the states of all sequences and scenes.
   * @param isRefresh is the list updated or constructed?
   */
  private void updateScenes(boolean isRefresh)
  {
    // Thread debugging
    Thread th = Thread.currentThread();
    // The current thread is renamed for the length of the update so that thread dumps show it. The
    // old name is restored at the end.
    String oldName = th.getName();
    th.setName(oldName + " SceneEditor->updateScenes");
    
    // Is the last started scene still in the list?
    boolean hasLastScene = false;
    // Check if we have to refresh
    if(isRefresh)
    {
      // Start the update
      selectionList.setListUpdating(true);
    }
    // Loop the scenes/sequences and set the state of each of them
    for(int i = 0; i < scenes.length; i++)
    {
      // The default icon
      Image image;
      // The default status
      String status;
      // The default time
      String timeText;
      // Remembers the last state was started
      boolean isLastStateStarted = false;
      
      // Get the state of the sequence
      int state = scenes[i].getState();
      // Check if the seq has changed its state 
      if(isRefresh && state == scenes[i].getOldState())
      {
        // Check if the last state was started...
        if(state == 2)
        {
          // Remember that the last one was started
          isLastStateStarted = true;
        }
        else
        {
          // No state update necessary in this case
          continue;
        }
      }
      // Save the new state
      scenes[i].setOldState(state);

      // Check how to display the scene/sequence
      boolean isRunning; // remember if a sequence is running
      // State codes: 0 empty, 1 ready, 2 started, 3 paused, 4 teach-in.
      switch(state)
      {
      // An empty entry shows the empty status text and the scene image, and no time is counted.
      case 0:
        // Sequence/scene is empty
        status = statusEmpty;
        // The default image
        image = sceneImage;
        // Default is not running
        isRunning = false;
        break;
      // A ready entry shows no status text.
      case 1:
        // Sequence waits to be started
        status = null;
        // The default image
        image = sequenceImage;
        // Default is not running
        isRunning = false;
        break;
      // Started and paused both count as running for the time format passed to
      // getRelativeTimeHM().
      case 2:
        // Sequence is started
        status = statusStarted;
        image = sequenceStartedImage;
        // Sequence is running
        isRunning = true;
        break;
      case 3:
        // Sequence is paused
        status = statusPaused;
        image = sequencePausedImage;
        // Sequence is running
        isRunning = true;
        break;
      case 4:
        // Sequence in teach-in mode
        status = statusTeachIn;
        // The default image
        image = sequenceImage;
        // Default is not running
        isRunning = false;
        break;
      default:
        // Unknown state: default image and no status
        status = null;
        image = sequenceImage;
        // Sequence is not running
        isRunning = false;
      }

      // Check if we have a scene to display only or a seq/scene
      if(scenes[i].getTotalTime() == 0)
      {
        // No remaining time
        timeText = null;
        // Set the image of the last started sequence
        if(scenes[i] == lastScene)
        {
          // The last started scene is still in the list
          hasLastScene = true;
          // Check if the scene is ready
          if (state == 1)
          {
            // The last-started scene goes back to the plain image once it is ready again, so the
            // marker shows only while it has not returned to ready.
            image = sceneImage;
          }
          else
          {
            // Set last started
            image = sceneLastImage;
          }
        }
        else
        {
          // Set the default image
          image = sceneImage;
        }
      }
      else
      {
        // Update the remaining time of the sequence
        ApplicationFullScreenView.getRelativeTimeHM(
          scenes[i].getRemainingTime(), timeBuffer,
          ApplicationFullScreenView.isHM(scenes[i]), isRunning);
        // The shared buffer is cleared right after it is read, so every scene formats its time
        // into an empty buffer.
        timeText = timeBuffer.toString();
        // Reset the string buffer for next use
        timeBuffer.setLength(0);
        // Check if remaining time is different from last check
        // but only if there is something to set
        if(isRefresh && isLastStateStarted
           && timeText.equals(scenes[i].getOldRemainingTime()))
        {
          // Remaining time unchanged, no update necessary
          continue;
        }
        else
        {
          // The formatted time is stored so the next tick can skip a started sequence whose
          // displayed time did not change.
          scenes[i].setOldRemainingTime(timeText);
        }
      }

      // Check if only refresh is necessary
      if(isRefresh)
      {
        // Get the row
        Object[] data = selectionList.getRow(i);
        // Set new values into the data
        //============================================================
        // ATTENTION!!!
        // The positions in the array depend on the order of the columns
        // as shown in the list!
        //============================================================
        // The status image
        data[0] = image;
        // The status regarding the scene/sequence
        data[2] = status;
        // The remaining time
        data[3] = timeText;
        // Replace the old data by new data
        selectionList.updateRow(data, i);
      }
      else
      {
        // Add data
        Object[] data = new Object[] {
          image, scenes[i].getDisplayName(), status, timeText,
          scenes[i].isStandard() ? Boolean.TRUE : Boolean.FALSE,
          scenes[i].isActive() ? Boolean.TRUE : Boolean.FALSE
        };
        // Add the data to the list
        selectionList.addRow(data);
      }
    }

    // Check if we have to refresh
    if(isRefresh)
    {
      // Finish the update
      selectionList.setListUpdating(false);
    }

    // Check if we are not initializing
    if(isRefresh)
    {
      // Check which button must be visible / enabled
      highlightChanged(null, selectionList.getHighlightedRow());
    }

    // Start or stop the timer
    if(isRefresh)
    {
      // Update the scene after a certain time
      timer.start();
    }
    else
    {
      // Set the timer running
      isTimerRunning = true;
      // Start the timer
      timer.start();
    }

    // Check if the last started scene is still in the list
    if(!hasLastScene)
    {
      // There is no scene to compare to
      lastScene = null;
    }
    
    // Thread debugging
    th.setName(oldName);
  }

  /**
   * See {@link ActionListener#actionPerformed(ActionEvent)}.
   */
  public void actionPerformed(ActionEvent e)
  {
    // Sync here
    synchronized(lock)
    {
      // Check if disposed
      if(isDisposed || !isTimerRunning)
      {
        // A tick that was queued before back, edit or dispose stopped the timer is dropped here.
        return;
      }
      // Update all scenes
      updateScenes(true);
    }
  }

  /**
   * Selects the fullSeqId scene and navigates to the edit view of it.
   * @param fullSeqId the full id of the scene
   */
  public void selectAndEditScene(String fullSeqId)
  {
    // Sync here
    synchronized(lock)
    {
      // Check if disposed
      if(isDisposed)
      {
        // If no scene matches, the index stays -1 and the list is set to no highlight. No edit
        // is started in that case.
        return;
      }
      // The index of the seq/scene
      int index = -1;
      // Loop the scenes
      for(int i = 0; i < scenes.length; i++)
      {
        // Get the seq/scene
        Scene scene = scenes[i];
        // Compare full ids
        if(scene.isSameFullId(fullSeqId))
        {
          // Save the index for later selection
          index = i;
        }
      }
      // Set the highlighted row
      selectionList.setHighlightedRow(index);
      // No matching scene, so there is nothing to edit
      if(index == -1)
      {
        return;
      }
    }
    // Call the special released short
    releasedShort(new KAction(editButton, 14));
  }
}
