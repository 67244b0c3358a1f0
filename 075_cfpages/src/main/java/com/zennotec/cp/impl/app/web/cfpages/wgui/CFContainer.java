/*
 * Builds one instance's page of user-level and close-timeout settings as a grid of cells, and
 * writes the chosen values back to configuration when the page's form is submitted. The
 * constructor creates an outer grid, reset and submit buttons and a form. It then asks
 * createCellContainer for one cell per CFProperty; each cell adds its headline and one or two
 * combo boxes to the form and records the property under its name. When the form is submitted,
 * formSubmitted maps each combo back to its property by splitting the combo's name. Every created
 * component is also kept in one list so that destroy can release them.
 */
package com.zennotec.cp.impl.app.web.cfpages.wgui;

import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.impl.app.web.cfpages.Activator;
import com.zennotec.cp.impl.app.web.cfpages.Logger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.wgui.ContainerModel;
import org.welnetra.services.wgui.Dimension;
import org.welnetra.services.wgui.Measure;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.ValidationException;

public class CFContainer implements FormActionListener {
  
  /**
   * The outer container takes this id, and all other components take ids counting up from the next
   * value.
   */
  public static final int START_COMPONENT_INDEX = 20100; 
  /**
   * Components created here, in creation order, kept so that destroy can release them.
   */
  private Vector components = new Vector(50);
  /**
   * Shared id counter: each button, label, combo, option and container created here takes the
   * current value and increments it, so ids never repeat within the instance.
   */
  private int id = START_COMPONENT_INDEX + 1;
  private LWForm form;
  private String instanceId;
  /**
   * Maps a property name to its CFProperty; createCellContainer fills it and formSubmitted reads
   * it.
   */
  private Hashtable cfPropertiesTable;
  
  public CFContainer(Vector cfProperties, String instanceId) {
	this.instanceId = instanceId;
	cfPropertiesTable = new Hashtable();
	// A non-numeric value makes parseInt throw NumberFormatException out of the constructor.
	int panelSize = Integer.parseInt(System.getProperty("cp.display.size", "9")); 
	
	ContainerModel containerModel = createContainer(panelSize);
    WContainer container = new WContainer(START_COMPONENT_INDEX, instanceId, containerModel);
    container.setChannelSupport(false);
    container.setCssClass("CFContainer");
    components.addElement(container);
    
    LWButton resetButton = new LWButton(id++, instanceId);
    resetButton.setText("$reset_button_label");
    resetButton.setResourceType("cppages");
    // Both buttons reach the form through client script by the name myform, so that script must
    // match the name set on the form below.
    resetButton.setOnmouseclick("top.w.main.content.document.myform.reset();");
    resetButton.setTabindex("100");
    components.addElement(resetButton);
    
    LWButton submitButton = new LWButton(id++, instanceId);
    submitButton.setText("$submit_button_label");
    submitButton.setResourceType("cppages");
    submitButton.setOnmouseclick("top.w.main.content.document.myform.submit();");
    submitButton.setTabindex("0");
    components.addElement(submitButton);  
    
    // The form must exist before any cell is built, because createCellContainer adds its combos to
    // it.
    form = new LWForm(id++, instanceId);
    form.setTarget("submitFrame");
    form.setName("myform");
    form.addInput(resetButton);
    form.addInput(submitButton);
    form.addFormActionListener(this);
    components.addElement(form);

    CFProperty cfProperty = null;
    int maxCols = containerModel.getColumns();
    WContainer cellContainer;
    // x is the column and y the row of the next cell. With three columns (panel size 9), cells go
    // to row 0 col 0, then 1/0, 1/1, 1/2, then 2/0 and so on.
    int x=0;
    int y=0;
    for(int i=0; i<cfProperties.size(); i++) {
      cfProperty = (CFProperty)cfProperties.elementAt(i);
      cellContainer = createCellContainer(cfProperty, instanceId);
      cellContainer.setChannelSupport(false);
      cellContainer.setCssClass("userLevelContainer");
      container.addComponent(cellContainer, y, x);
      components.addElement(cellContainer);
      // The first cell occupies a row of its own
      if (i == 0) {
  		y++;
  		x = 0;
      } else {
  		// Wraps to the next row once x reaches the column count, for example after the third cell
  		// of a row in a three-column grid.
  		if (++x == maxCols) {
  		  x = 0;
  		  y++;
  		}
      }
    }
  }

  /**
   * Size 12 gives four columns and size 9 gives three, both with three rows; any other value falls
   * back to the three-column layout.
   */
  private ContainerModel createContainer(int panelSize) {
    switch(panelSize){
      case 9 : return createContainer9();
      case 12 : return createContainer12();
    }
    return createContainer9();
  }
  
  private ContainerModel createContainer9() {
    Measure rowMeasure = new Measure(116, 1);
    Measure colMeasure = new Measure(25, 2);
    
    Measure cols[] = {
      colMeasure,
      colMeasure,
      colMeasure
    };
    
    Measure rows[] = {
      rowMeasure,
      rowMeasure,
      rowMeasure
  	};
	
	return new ContainerModel(	
	  										new Dimension(new Measure(), new Measure()), 
											new Dimension(new Measure(), new Measure()), 
											rows,
											cols);
  }
  
  private ContainerModel createContainer12() {
    Measure rowMeasure = new Measure(116, 1);
    Measure colMeasure = new Measure(25, 2);
    
    Measure cols[] = {
      colMeasure,
      colMeasure,
      colMeasure,
      colMeasure
    };

    Measure rows[] = {
      rowMeasure,
      rowMeasure,
      rowMeasure
    };
	
	return new ContainerModel(	
	  										new Dimension(new Measure(), new Measure()), 
											new Dimension(new Measure(), new Measure()), 
											rows,
											cols);
  }
  
  /**
   * Builds a one-column cell with a headline label in row 0 and the user-level combo in row 1. A
   * room-type property gets four rows instead: its user-level combo is hidden, and a close-timeout
   * label and combo fill rows 2 and 3. On any exception the stack trace is printed and null is
   * returned.
   */
  private WContainer createCellContainer(CFProperty cfProperty, String instanceId) {
    try {
      Measure rowMeasure = new Measure(50, 2);
      Measure colMeasure = new Measure(100, 2);
      
	  Measure cols[] = {
		  colMeasure	  
	  };

	  Measure rows[] = {
	    rowMeasure,
	    rowMeasure
	  };
	  
      // Room cells need four rows so they can also hold the close-timeout label and combo.
      if (cfProperty.getType() == CFProperty.CP_CS_ROOM_TYPE) {
        rowMeasure = new Measure(25, 2);
        
        rows = new Measure[] {
      	  rowMeasure,
      	  rowMeasure,
      	  rowMeasure,
      	  rowMeasure
        };
      }
            
      ContainerModel cellContainerModel = new ContainerModel(	
              								new Dimension(new Measure(), new Measure()), 
  											new Dimension(new Measure(), new Measure()), 
  											rows,
  											cols);
      cellContainerModel.setOverflow("hidden");
      WContainer cellContainer = new WContainer(id++, instanceId, cellContainerModel);
      
      WLabel headline = new WLabel(id++, instanceId);
      headline.setCssClass("userLevelHeadline");
      // The property chooses the headline text and resource type from its title key.
      cfProperty.setUserLevelHeadline(headline);
      headline.setChannelSupport(false);
      
      WComboBox combo = new WComboBox(id++, instanceId);
      // formSubmitted cuts this name at its last dot to find the property again, so
      // ROOM.ROOM2.USER_LEVEL gives ROOM.ROOM2.
      combo.setName(cfProperty.getName() + ".USER_LEVEL");
      combo.setChannelSupport(false);
      combo.setCssClass("userLevel");
      String userLevels[][] = Activator.getUserLevels();
      // Row 1 of the user-level table supplies the labels and row 0 the values; each option takes
      // the next id from the shared counter.
      createComboboxItemsKeys(combo, "pin", id++, instanceId, userLevels[1], userLevels[0]);
      // Preselects the stored level. This has to come after the options exist.
      cfProperty.updateUserLevelValue(combo);
      combo.setAutoUpdate(false);
      cfPropertiesTable.put(cfProperty.getName(), cfProperty);
      
      cellContainer.addComponent(headline, 0, 0);
      cellContainer.addComponent(combo, 1, 0);
      // formSubmitted reads back only inputs that were added to the form.
      form.addInput(combo);
      components.addElement(combo);
      components.addElement(headline);
      components.addElement(cellContainer);
      
      if (cfProperty.getType() == CFProperty.CP_CS_ROOM_TYPE) {
        // The hidden combo is still a form input, so formSubmitted still processes it.
        combo.setVisible(false);
        
        WLabel closeTimeoutHeadline = new WLabel(id++, instanceId);
        closeTimeoutHeadline.setCssClass("userLevelHeadline");
        closeTimeoutHeadline.setText("$close_timeout");
        closeTimeoutHeadline.setResourceType("cppages");
        closeTimeoutHeadline.setChannelSupport(false);
        
        WComboBox closeTimeoutCombo = new WComboBox(id++, instanceId);
        closeTimeoutCombo.setName(cfProperty.getName() + ".CLOSE_TIMEOUT");
        closeTimeoutCombo.setChannelSupport(false);
        closeTimeoutCombo.setCssClass("userLevel");
        closeTimeoutCombo.setResourceType("cppages");
        closeTimeoutCombo.setAutoUpdate(false);
        
        // Sixty-one entries: index 0 is labelled $off with value 0, and 1 through 60 use the
        // number as both label and value.
        String closeTimeoutValues[][] = new String[2][61];
        
        closeTimeoutValues[0][0] = "$off";
        closeTimeoutValues[1][0] = "0";
        for(int i=1; i<=60; i++) {
          closeTimeoutValues[0][i] = i + "";
          closeTimeoutValues[1][i] = i + "";
        }
        createComboboxItemsKeys(closeTimeoutCombo, "cppages", id++, instanceId, closeTimeoutValues[0], closeTimeoutValues[1]);
        cfProperty.updateCloseTimeoutValue(closeTimeoutCombo);
        
        cellContainer.addComponent(closeTimeoutHeadline, 2, 0);
        cellContainer.addComponent(closeTimeoutCombo, 3, 0);
        form.addInput(closeTimeoutCombo);
        components.addElement(closeTimeoutHeadline);
        components.addElement(closeTimeoutCombo);
        cfPropertiesTable.put(cfProperty.getName(), cfProperty);
      }
      return cellContainer;
    } catch (Exception ex) {
      ex.printStackTrace();
    }     
    return null;
  }      
  
  /**
   * Writes each combo's submitted value to its property, then sends the channel a script that
   * reloads the content frame. The buttons among the form inputs fail the instanceof test and are
   * skipped.
   */
  public void formSubmitted(ActionEvent event) {
    if (!SessionHandler.isValidSession(event)) return;
    
    WInput input = null;
    String value = null;
    try {
      WResource inputs[] = form.getInputs();
      for (int i=0; i<inputs.length; i++) {
        if (inputs[i] instanceof WComboBox) {
          input = (WInput)inputs[i];
          // Reads the value sent in this event's session, drops the per-session values and sets
          // the read value on the input itself.
          value = input.getValue(((WebEvent)event).getSessionId()).toString();
          input.removeValueSessionValues();
          input.setValue(value);
          String cfPropertyName = input.getName().substring(0, input.getName().lastIndexOf('.'));
          CFProperty cfProperty = (CFProperty)cfPropertiesTable.get(cfPropertyName);
          // Names ending in USER_LEVEL go to setUserLevel; every other combo built here is a
          // CLOSE_TIMEOUT combo.
          if (input.getName().endsWith("USER_LEVEL")) cfProperty.setUserLevel(value);
          else                                        cfProperty.setCloseTimeout(value);
        }
      }
    } catch(Exception e) {
      // A failure stops the loop and skips the reload, but combos handled before it keep the
      // values they already wrote.
      Logger.error("Failed to get component [" + input + "] userlavel value [" + value + "]!", e);
      return;
    }
    SessionHandler.sendToChannel("<script>top.main.content.location.reload();</script>");
  }
  
  public void formReset(ActionEvent event) { }
  
  /**
   * @see org.welnetra.services.wgui.event.FormActionListener#getEventFilter()
   */
  public int getEventFilter() {
    return 0;
  }
  
  /**
   * Releases the listed components in creation order and drops the form and the property table.
   * ContainerManager removes the container from its table before calling this.
   */
  protected void destroy() {
    if (Logger.isDebugOn()) System.out.println("Destroy container");
    Enumeration comps = components.elements();
    while (comps.hasMoreElements()) {
      ((WComponent)comps.nextElement()).release();
    }     
    form = null;
    cfPropertiesTable = null;
  }
    
  protected void createComboboxItemsKeys(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String[] labels, String[] values) throws ValidationException {
    WOption option;
    // Loops over values, so labels must be at least as long; each option takes the next id from
    // the shared counter.
    for(int i=0; i<values.length; i++) {
      option = new WOption(id++, webInstanceId);
  	  option.setResourceType(resType);
  	  option.setText(labels[i]);
  	  option.setValue(values[i]);
  	  combo.addOption(option);
    }
  }
}
