package com.zennotec.cp.app.appmodel;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zalnoren.mgui.PComponent;

import java.util.Vector;

/**
 * Wrapper class around an application instance.
 * The reason not to call the user applications directly is that a user error can
 * bring the system in an undefinite state. By intercepting the communication
 * it can be assured to take back "lost" resources like listeners etc.
 * It also shields the core application manager from application framework
 * modifications.
 * @see KApplication
 * @see KControlFrame
 */
public class ApplicationWrapperCF extends ApplicationWrapper implements ApplicationTypes {

  //============================================
  // statics
  //============================================

  /** these app types will be swapped as children of switches */
  public static final String[] SWAP_TYPES_LIGHTS =
      { "CP-DIM", "CP-STEPSWITCH", "CP-PB2", "CP-PB3" };
  /** these app types will be swapped as children of switches */
  public static final String[] SWAP_TYPES_BLINDS =
      { "CP-BLINDS" };
  /** these app types will be swapped as children of switches */
  public static final String[] SWAP_TYPES_SCENES =
      { "CP-PB4" };
  /** these app types will be swapped as children of switches */
  public static final String[] SWAP_TYPES_OTHERS =
      { "CP-VALTXT", "CP-RTC", "CP-LINK", "CP-WEBLINK", "CP-MIELE" };


  /** these types will be swapped as children of switches */
  public static final String[][] SWAP_ORDER =
      { SWAP_TYPES_LIGHTS, SWAP_TYPES_BLINDS, SWAP_TYPES_SCENES, SWAP_TYPES_OTHERS};
  /** index of group of switches accepted by a switch like lamp or button group */
  public static final int SWAP_LIGHTS = 0;
  /** index of group of switches accepted by a switch like lamp or button group */
  public static final int SWAP_BLINDS = 1;
  /** index of group of switches accepted by a switch like lamp or button group */
  public static final int SWAP_SCENES = 2;
  /** index of group of switches accepted by a switch like lamp or button group */
  public static final int SWAP_OTHERS = 3;

  //============================================
  // attributes
  //============================================

  private Vector parentPanels = new Vector(3);

  //============================================
  // class methods
  //============================================

  /**
   * @param appType type of the application
   * @param appId id of the application
   * @param factory factory creating the application
   */
  public ApplicationWrapperCF(String appType, int appId, ApplicationFactory factory) {
    super(appType, appId, factory);
  }

  //============================================
  // reading config
  //============================================

  /**
   * @return path to ConfigNode of data types of the group of used data points 
   */
  protected String[] getDataTypesPath() {
    // Returns early with the name of the first child that exists, checked in the order SWITCH,
    // VALUE, SCENE. If none of them exists, the error is logged without being thrown and control
    // falls through to the default path of the superclass.
    if (type.equals("CP-PB1")) {
      // the kind of PB1 sub application is given by the name of its child node
      ConfigNode subDir2 = root.getChildAt(0);
      ConfigNode dir = root.getChild("SWITCH");
      if (dir != null) return new String [] {"SWITCH"};
      dir = root.getChild("VALUE");
      if (dir != null) return new String [] {"VALUE"};
      dir = root.getChild("SCENE");
      if (dir != null) return new String [] {"SCENE"};
      // subDir2 is the first child node and is used only to build this message. The call above
      // reads child 0 before any check, so a PB1 node with no children at all fails there instead.
      String info = "CF PB1 missing data types: " + subDir2.getName() + ": " + subDir2;
      RuntimeException exc = new IllegalArgumentException(info);
      Logger.error(this, info + ", " + this, exc);
    }
    else if (type.equals("CP-VALTXT")) {
      // display gfx or plain?
      int dmode = getByte("DISPLAY_TYPE", (byte) 1);
      if (dmode == 1) return new String [] {"PLAIN"};
      return new String [] {"GFX"};
    }
    return super.getDataTypesPath();
  }


  /**
   * @return path to ConfigNode of data points (first dir is data type, second is DATA_POINTS) of the group of used data points 
   */
  protected String[] getDataPointsPath() {
    // The same probe order as getDataTypesPath: SWITCH, VALUE, SCENE. The first element of each
    // returned path must stay in step with that method's result.
    if (type.equals("CP-PB1")) {
      // the kind of PB1 sub application is given by the name of its child node
      ConfigNode subDir2 = root.getChildAt(0);
      ConfigNode dir = root.getChild("SWITCH");
      if (dir != null) return new String [] {"SWITCH", "DATA_POINTS"};
      dir = root.getChild("VALUE");
      if (dir != null) return new String [] {"VALUE", "DATA_POINTS"};
      dir = root.getChild("SCENE");
      if (dir != null) return new String [] {"SCENE", "DATA_POINTS"};
      String info = "CF PB1 missing datapoints: " + subDir2.getName() + ": " + subDir2;
      RuntimeException exc = new IllegalArgumentException(info);
      Logger.error(this, info + ", " + this, exc);
    }
    else if (type.equals("CP-VALTXT")) {
      // display gfx or plain?
      int dmode = getByte("DISPLAY_TYPE", (byte) 1);
      if (dmode == 1) return new String [] {"PLAIN", "DATA_POINTS"};
      return new String [] {"GFX", "DATA_POINTS"};
    }
    return super.getDataPointsPath();
  }

  /**
   * @return switch type of children definition if this application is an application that contains
   * children applications with which it can be exchanged.
   */
  public int getSwapOrder() {
    // Stays -1 when the type is in no swap group, so callers get -1 for "not swappable".
    int groupIndex = -1;
    // get order from type, even for pushbutton
    if (type.equals("CP-PB1")) {
      // subdirectory named "SWITCH" --> return children of type "SWITCH"
      if (root.getChild("SWITCH") != null) {
        return ApplicationWrapperCF.SWAP_LIGHTS;
      }
      else if (root.getChild("VALUE") != null) {
        // A VALUE push button is grouped with the lights, not with a group of its own.
        return ApplicationWrapperCF.SWAP_LIGHTS;
      }
      else if (root.getChild("SCENE") != null) {
        return ApplicationWrapperCF.SWAP_SCENES;
      }
    }
    // otherwise find group of swap types, where I belong
    for (int j=0; j < SWAP_ORDER.length; j++) {
      String[] swapTypes = SWAP_ORDER[j];
      for (int i=0; i < swapTypes.length; i++) {
        if (SWAP_ORDER[j][i].equals(type)) {
          groupIndex = j;
          return groupIndex;
        }
      }
    }
    return groupIndex;
  }

  //============================================
  // the UI part: handling of parent panels of views
  //============================================

  private void clearParentPanels() {
    parentPanels.removeAllElements();
  }

  protected synchronized void configurationUpdated() {
    // Remembered parents are dropped before the superclass rebuilds the configuration, so entries
    // from an earlier keepUIParent call do not pile up.
    clearParentPanels();
    super.configurationUpdated();
  }


  public synchronized void dispose() {
    super.dispose();
    clearParentPanels();
  }

  /**
   * Deprecated, use createUIInstance() instead!
   */
  public PComponent getUI() {
    throw new RuntimeException("Method getUI() is deprecated");
  }

  /**
   *  creates and returns a new instance of the root
   *  view of the application.
   */
  public PComponent createUIInstance() {
    if (realApp == null) throw new RuntimeException("Application must be activated before getting the UI");
    return ((KControlFrame)realApp).createUIInstance();
  }

  /** 
   * remove UI of real app from parent, must be done before configuration of the real app is updated
   */
  protected void disposeRealAppUI() {
    // Detaches every view of the real app from its parent. Null views and views without a parent
    // are skipped.
    Vector v = ((KControlFrame)realApp).getAllUIs();
    for (int i=0; i < v.size(); i++) {
      PComponent uiPg = (PComponent)v.elementAt(i);
      if (uiPg != null) {
        PComponent parentPg = uiPg.getParent();
        if (parentPg != null) parentPg.remove(uiPg);
      }
    }
  }

  /** 
   * remember all parents of all views of the real app before disposing the real app and removing the views 
   */
  protected void keepUIParent() {
    // Appends one parent per view, null for a null view. A view without a parent also adds a
    // null entry here, which restoreUIParent skips.
    Vector v = ((KControlFrame)realApp).getAllUIs();
    for (int i=0; i < v.size(); i++) {
      PComponent uiPg = (PComponent)v.elementAt(i);
      parentPanels.addElement(uiPg != null ? uiPg.getParent() : null);
    }
  }

  /** 
   * restore the parents of all old views of the real app after setting up
   * a new real app and re-adding it to the views
   */
  protected void restoreUIParent() {
    Vector v = ((KControlFrame)realApp).getAllUIs();
    for (int i=0; i < v.size(); i++) {
      PComponent uiPg = (PComponent)v.elementAt(i);
      if (uiPg != null) {
        // Reads the parent at the view's own index. This assumes that getAllUIs returns the views
        // in the same order and count as when keepUIParent ran, and that the list was cleared
        // before that call.
        PComponent parentPg = (PComponent)parentPanels.elementAt(i);
        if (parentPg != null) {
          parentPg.add(uiPg);
          // Sizes the parent to the view's minimum size so the restored view fits.
          parentPg.setSize(uiPg.getMinimumSize());
        }
      }
    }
  }

}
