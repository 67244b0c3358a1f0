/*
 * Lets a user edit calendar days, each stored as a DAY<n> child under CP-CAL/SCENES_DAYS with a
 * matching SEQUENCE<n> node under CP-CAL/CP-AUTOMATION/SEQUENCES. initComponents builds the form
 * components, and updateDependentComponents copies the stored days into the working tree tmpNode
 * and empties delSeq. stateChanged and actionPerformed then edit only tmpNode and delSeq.
 * handleSubmit writes them back to the configuration. Because of this, updateDependentComponents
 * must run before any event or submit reaches these methods, or tmpNode and delSeq are still null.
 */
package com.zennotec.cp.impl.app.web.calendar;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.Logger;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.validator.ValidationException;

public class CalendarCPWebApplication extends BaseWebApplication {
  /**
   * Prefix of the day node names, followed by the day index, e.g. "DAY12".
   */
  public static final String DAY = "DAY";
  private WCheckBox sceneActiveCheckBox;
  private WCheckBox sceneRecurrentCheckBox;
  private WTextField sceneStartTimeTextField;
  private WTextField setDaysTextField;
  protected LWButton deleteButton;
  private WTextField selectedDayTextField;
  
  /**
   * Static, so every instance shares it; index 3 is overwritten with "SEQUENCE"+index before each
   * $RELEASED lookup.
   */
  public static String seqTree[] = { "CP-CAL", "CP-AUTOMATION", "SEQUENCES", "SEQUENCE<i>"};

  /**
   * Path of the parent whose DAY children are edited, built from the inherited appType when the
   * object is constructed.
   */
  private String tree[] = { appType, "SCENES_DAYS" };

  /**
   * The per-day fields; they are enabled only while a day node is selected.
   */
  private WInput[] subNodeComponents;


  /**
   * Component ids are startIndex plus fixed offsets (1 to 6, 11, 12); with the activator's
   * startIndex of 52000, the active checkbox gets 52001 and the delete button 52006.
   */
  public void initComponents(String groupId, String instanceId) {
    try {
      sceneActiveCheckBox = new WCheckBox(startIndex + 1, instanceId);
      initTextComponent("SCENE_ACTIVE", new Boolean(true), sceneActiveCheckBox);
      
      sceneRecurrentCheckBox = new WCheckBox(startIndex + 2, instanceId);
      initTextComponent("SCENE_RECURRENT", new Boolean(true), sceneRecurrentCheckBox);
      
      sceneStartTimeTextField = new WTextField(startIndex + 3, instanceId);
      initTextComponent("SCENE_START_TIME","00:00", sceneStartTimeTextField);

      setDaysTextField = new WTextField(startIndex + 4, instanceId);
      setDaysTextField.setName("SET_DAYS");
      /* Update true, as we have do dynamic updating of "set days". */
      setDaysTextField.setAutoUpdate(true);
      
      selectedDayTextField = new WTextField(startIndex + 5, instanceId);
      selectedDayTextField.setAutoUpdate(true);
      // Holds the index of the day the session picked, starting at "0"; a leading "s" marks a pick
      // of an existing day only.
      WebProperty webProp = initComponent("SELECTED_DAY", new Integer("0"), selectedDayTextField);
      webProp.setRealProperty(false);

      deleteButton = new LWButton(startIndex + 6, super.instanceId+"");
      deleteButton.setResourceType(resourceType);
      deleteButton.setText("$delete_scene");
      deleteButton.addActionListener(this);
      form.addInput(deleteButton);
      
      super.userLevelComboBox = new WComboBox(startIndex + 11, instanceId);
      initUserLevelComboBox(super.userLevelComboBox, startIndex+12);

      WebAppActivator.notifyChannel();
      
    } catch(ValidationException ve) {
      Logger.error("Error in initComponents!", ve);
    }
    // Assigned outside the try, so the array exists even when a ValidationException ends setup
    // early; its entries may then be null.
    subNodeComponents = new WInput[] {sceneActiveCheckBox, sceneRecurrentCheckBox, sceneStartTimeTextField};
    WebAppActivator.notifyChannel();
  }
  
  public void updateDependentComponents() {
    // Rebuilding here discards unsubmitted edits and pending sequence deletions.
    tmpNode = createTempConfig(tree, DAY);
    
    delSeq = new HashSet(5);
    
    // A null session id applies the disabling to every session.
    setEnabledSubComponents(subNodeComponents, false, null);
    
    /* Need to clean form values, as the configuration updater convert them too.
     * Even they are disabled.
     */
    sceneActiveCheckBox.removeValueSessionValues();
    sceneRecurrentCheckBox.removeValueSessionValues();
    sceneStartTimeTextField.removeValueSessionValues();
    
    WebAppActivator.notifyChannel();
  }
  
  private ConfigNode tmpNode;
  private HashSet delSeq;
  /* (non-Javadoc)
   * @see com.zennotec.cp.app.web.BaseWebApplication#stateChanged(org.welnetra.services.wgui.event.ChangeEvent)
   */
  public void stateChanged(ChangeEvent event) {
    WInput cmp = (WInput)((WebEvent)event).getWComponent();
    String sessionId = ((WebEvent)event).getSessionId();
    super.stateChanged(event);
    
    try {
      if(cmp == selectedDayTextField) {
        String selectedIndex = event.getValue();
        
        boolean selectedOnly = false;
        // With the "s" prefix the index is stripped, e.g. "s12" becomes "12", and the delete
        // button follows SEQUENCE12's $RELEASED flag, with true passed as the default.
        if(selectedIndex.startsWith("s")) {
          selectedIndex = selectedIndex.substring(1);
          selectedOnly = true;
          seqTree[3] = "SEQUENCE"+selectedIndex;
          boolean released = getConfigBooleanValue(seqTree, "$RELEASED", true); 
          deleteButton.setEnabled(released, sessionId);
        }
        
        ConfigNode childNode = tmpNode.getChild(DAY+selectedIndex);
        if(childNode != null) {
          setEnabledSubComponents(subNodeComponents, true, sessionId);
          updateSubComponents(null, childNode, subNodeComponents, sessionId);
        } else {

        	// An "s" pick of a missing day only clears and disables the fields; no node is
        	// created.
        	if(selectedOnly) {
	          setEnabledSubComponents(subNodeComponents, false, sessionId);
	          sceneActiveCheckBox.removeValue(sessionId);
	          sceneRecurrentCheckBox.removeValue(sessionId);
	          sceneStartTimeTextField.removeValue(sessionId);
        	} else {
	          // A plain pick of a missing day creates DAY<n> in tmpNode.
	          ConfigNode child = new ConfigNode();
	          child.setName(DAY+selectedIndex);
	          tmpNode.addChild(child);
	          // Taking the index out of delSeq keeps SEQUENCE<n> when a day is deleted and then
	          // added again before submit.
	          delSeq.remove(selectedIndex);
	          
	          setEnabledSubComponents(subNodeComponents, true, sessionId);
	          updateSubComponents(null, child, subNodeComponents, sessionId);
        	}
        }
      } else  if(isArrayContains(cmp, subNodeComponents)) {
        // Field edits go into tmpNode's child for the day currently in the selected-day field,
        // with the same "s" stripping.
        String selectedIndex = getFormValue(selectedDayTextField, sessionId); 
        if(selectedIndex.startsWith("s")) {
          selectedIndex = selectedIndex.substring(1);
        }
        updateSubComponentValue("DAY", selectedIndex, tmpNode, cmp, event.getValue(), sessionId);
      }
    } catch(Exception e) {
      WebAppActivator.notifyChannel();
      Logger.error("", e);
    }
    WebAppActivator.notifyChannel();
  }
  
  /**
   * 
   * @param rootNode
   */
  protected void handleSubmit(ConfigNode rootNode) {
    // rootNode is not used; the days are written from tmpNode under tree.
    handleSubmitListSubNodes(tmpNode, tree, DAY);
  }

  protected void handleSubmitListSubNodes(ConfigNode tempNode, String[] confPath, String subNodeNamePrefix) {
    
    // Local three-part path that hides the static four-part seqTree.
    String seqTree[] = { "CP-CAL", "CP-AUTOMATION", "SEQUENCES"};
    ConfigNode seqNode = getConfigNode(seqTree, true);
    
    /* First deleted seq. */
    for(Iterator _it=delSeq.iterator(); _it.hasNext();) {
      String delIndex = (String)_it.next();
      String seqName = "SEQUENCE"+delIndex;
      seqNode.remove(seqNode.getChild(seqName));
    }
    
    ConfigNode parentNode = getConfigNode(confPath, true);

    /* Remove all already child nodes of parent. */
    int index=0;
    // The index advances only when nothing is removed, because a removal shifts the later children
    // down.
    while(index < parentNode.getChildrenCount()) {
      ConfigNode child = parentNode.getChildAt(index);
      if(child.getName().startsWith(subNodeNamePrefix)) {
        parentNode.remove(child);
      } else {
        index++;
      }
    }
    
    int childrenCount = tempNode.getChildrenCount();
    
    /* Create day nodes for set days. */
    for(int i=0; i < childrenCount; i++) {
      ConfigNode child = tempNode.getChildAt(i);
      // The working tree's children are attached as they are, not copied.
      parentNode.addChild(child);
      
      /* Create sequence, if not exists before. */
      String seqName = child.getName();
      // substring(3) drops the three letters of DAY, so "DAY7" maps to "SEQUENCE7".
      seqName = "SEQUENCE" + seqName.substring(3);
      if(seqNode.getChild(seqName) == null) {
        ConfigNode newSeqNode = new ConfigNode();
        newSeqNode.setName(seqName);
        seqNode.addChild(newSeqNode);
      }
    }
  }

  protected void releaseComponents() {
    super.releaseComponents();

    if(tmpNode != null) {
      // Unsubmitted day edits are dropped with the working tree.
      tmpNode = null;
    }

    if(setDaysTextField != null) {
      setDaysTextField.release();
    }
    
    if(selectedDayTextField != null) {
      selectedDayTextField.release();
    }

    if(deleteButton != null) {
      deleteButton.removeActionListener(this);
      deleteButton.release();
      deleteButton = null;
    }
  }
  
  /**
   * @param confPath
   * @param subNodePrefix
   * @return
   */
  private ConfigNode createTempConfig(String[] confPath, String subNodePrefix) {
    // Copies each stored DAY child and its properties into a fresh tree and joins the day suffixes
    // into SET_DAYS; children DAY1 and DAY4 give "1,4".
    String markedDays = "";
    ConfigNode tempNode = new ConfigNode();
    ConfigNode parentNode = getConfigNode(confPath, false);
    if(parentNode != null) {
      int count = parentNode.getChildrenCount();
      for(int i=0; i < count; i++) {
        ConfigNode orgChild = parentNode.getChildAt(i);
        // Skips null or unnamed children and any whose name lacks the prefix.
        if(orgChild == null || orgChild.getName() == null || !orgChild.getName().startsWith(subNodePrefix)) {
          continue;
        }
        ConfigNode child = new ConfigNode();
        child.setName(orgChild.getName());
        /* Copy properties of orginal to new child. */
        Enumeration keys = orgChild.propertyKeys();
        if(keys != null) {
          while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // The property values themselves are shared with the stored node; only the key mapping
            // is new.
            child.setProperty(key, orgChild.getProperty(key));
          }
        }
        tempNode.addChild(child);
        if(i != 0) {
          markedDays += ",";
        }
        markedDays += child.getName().substring(subNodePrefix.length());
      }
    }
    
    try {
      setDaysTextField.removeVisibilitySessionValues();
      setDaysTextField.setValue(markedDays);
    } catch (ValidationException ve1) {
      /* Exception cought, but can be ignored, as we setting internal form value. */
    }

    return tempNode;
  }
  
  public void actionPerformed(ActionEvent event) {
    // Events from an invalid session stop here, before the inherited handling.
    if(SessionHandler.isValidSession(event) == false) {
      if(Logger.isDebugOn()) { System.out.println("Event from invalid session. Skip."); }
      return;
    }
    
    super.actionPerformed(event);
    WComponent component = ((WebEvent)event).getWComponent();
    
    if(component == deleteButton) {
      if(Logger.isDebugOn()) { System.out.println("Delete scene."); }
      String sessionId = ((WebEvent)event).getSessionId();

      String selected = (String)selectedDayTextField.getValue(sessionId);
      
      if(selected.startsWith("s")) {
        selected = selected.substring(1);
      }
      
      seqTree[3] = "SEQUENCE"+selected;
      boolean released = getConfigBooleanValue(seqTree, "$RELEASED", true); 

      
      ConfigNode childNode = tmpNode.getChild(DAY+selected);
      // Deletion needs both an existing day in tmpNode and a released sequence; otherwise the
      // click changes nothing.
      if((childNode != null) && released) {
        tmpNode.remove(childNode);
        // Recording the index makes the next submit remove SEQUENCE<n>; nothing is written to the
        // configuration before then.
        delSeq.add(selected);
      
        sceneActiveCheckBox.removeValue(sessionId);
        sceneRecurrentCheckBox.removeValue(sessionId);
        sceneStartTimeTextField.removeValue(sessionId);
        
        // A null session id disables the per-day fields in every session.
        setEnabledSubComponents(subNodeComponents, false, null);
      }
    }
    
    WebAppActivator.notifyChannel();
  }
  
  protected String[] getAdditionalConfigTopic() {
    // Gives the inherited code one extra configuration name, CP_PIN_CONFIG.
    return new String[] { BaseWebApplication.CP_PIN_CONFIG };
  }

}
