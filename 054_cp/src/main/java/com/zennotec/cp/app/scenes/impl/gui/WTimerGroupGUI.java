package com.zennotec.cp.app.scenes.impl.gui;

import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.list.KListActionListener;
import com.zennotec.cp.app.gui.basic.list.KSelectionList;
import com.zennotec.cp.app.scenes.impl.ApplicationFullScreenView;

/**
 * The user interface of the <code>WTimer Group</code> view.
 */
public class WTimerGroupGUI implements KActionListener, KListActionListener
{
  /** The view which includes the user interface */
  private ApplicationFullScreenView view;
  /** The panel which includes all widgets */
  private KPanel mainPanel;

  /** The selection list with all WTimer groups */
  private KSelectionList selectionList;
  
  /** The back button */
  private KPushButton backButton;
  /** The open button */
  private KPushButton openButton;
  
  /**
   * Constructs a new <code>WTimerGroupGUI</code> object.
   * @param view the view which uses this user interface
   */
  public WTimerGroupGUI(ApplicationFullScreenView view)
  {
    // Save the view
    this.view = view;
    // Call the initializing method
    init();
  }

  /**
   * Initializes the GUI.
   */
  private void init()
  {
    // ##########################################################################
    // Create the list model for the selection list
    // ##########################################################################

    // Create the selection list
    selectionList = new KSelectionList(30);
    // Set the list action listener
    selectionList.setKListActionListener(this);
    // Set the headers
    selectionList.setHeaders(new String[]{
      ((KApplication)view).getLocalizedProperty("List.Group.Header.Name")});
    
    // ##########################################################################
    // Create the back button
    // ##########################################################################
    
    // Create the back button
    backButton = new KPushButton(
      ((KApplication)view).getLocalizedProperty("Button.Back"), false, true);
    // Add the action listener to the button
    backButton.addKActionListener(this);
    // Set the position of the button
    backButton.setBounds(597, 216, 191, 49);
    // Lets a long localized label wrap inside the fixed 191 x 49 button bounds.
    backButton.setWordwrap(true);

    // ##########################################################################
    // Create the open button
    // ##########################################################################
    
    // Create the open button
    openButton = new KPushButton(((KApplication)view).getLocalizedProperty(
      "Button.Open.Group"), false, true);
    // Set as link button
    openButton.setLinkButton();
    // Add the action listener to the button
    openButton.addKActionListener(this);
    // Set the position of the button
    openButton.setBounds(597, 270, 191, 49);
    // The open button is disabled while no group is highlighted, so an open press always has a row
    // to read.
    openButton.setWordwrap(true);

    // ##########################################################################
    // Create the main panel
    // ##########################################################################

    // Create the panel
    mainPanel = new KPanel(null, "SceneEditor - WTimer Group");
    // Add the list to the panel
    mainPanel.add(selectionList);
    // Add the back button to the panel
    mainPanel.add(backButton);
    // Add the open button to the panel
    mainPanel.add(openButton);

    // ##########################################################################
    // Update the buttons
    // ##########################################################################

    // Update the button states
    highlightChanged(null, -1);
  }

  /**
   * Returns the ui panel.
   * @return the ui panel
   */
  public KPanel getUI()
  {
    // Returns null once dispose() has run.
    return mainPanel;
  }

  /**
   * Disposes the view.
   */
  public void dispose()
  {
    // Remove the list action listener
    selectionList.setKListActionListener(null);
    // Null
    view = null;
    // This view has no lock or disposed flag, so a button press after dispose() would reach the
    // cleared fields.
    mainPanel = null;
    // The list listener is removed before this point, so list events stop reaching this GUI.
    selectionList = null;
    backButton = null;
    openButton = null;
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
    // Get the source of the button
    Object button = action.getSource();
    // Determine which button was pressed
    if(button == backButton)
    {
      // Show the previous view
      view.backPerformed(this);
    }
    else if(button == openButton)
    {
      // Get the highlighted row
      int row = selectionList.getHighlightedRow();
      // Get the data
      Object[] data = selectionList.getRow(row);
      // Edit the group
      view.editGroup(row, (String)data[0]);
     }
  }

  /**
   * See {@link KListActionListener#highlightChanged(KSelectionList, int)}.
   */
  public void highlightChanged(KSelectionList source, int row)
  {
    // There is a selected row => enable the open button
    boolean isVisible = (row != -1);
    // The open button stays visible and is only disabled when no row is highlighted.
    openButton.setEnabled(isVisible);
  }

  /**
   * See {@link KListActionListener#selectionChanged(KSelectionList, int, int,
   * boolean)}.
   */
  public void selectionChanged(KSelectionList source, int row, int column,
                               boolean value)
  {
  }

  /**
   * Sets the list of all WTimer groups.
   * @param groups the list of WTimer groups
   */
  public void setGroups(String[] groups)
  {
    // Clear the list
    selectionList.removeAllData();
    // If the groups are not null...
    if(groups != null)
    {
      // Loop all the WTimer groups
      for(int i = 0; i < groups.length; i++)
      {
        // Add data
        Object[] data = new Object[] {groups[i]};
        // and add it to the list
        selectionList.addRow(data);
      }
      // Select the first group
      selectionList.setHighlightedRow(0);
    }
  }
}
