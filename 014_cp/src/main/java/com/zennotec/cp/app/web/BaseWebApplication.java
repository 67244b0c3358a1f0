/*
 * Binds web form inputs to properties of a configuration tree, so that a settings page can show
 * stored values and write back what a user submits. setParams must run before anything else: it
 * loads the root ConfigNode from the CPConfigurable and builds the form, reset button and submit
 * button. Subclasses then register each input through an initComponent variant, which records it
 * in two Hashtables (component to name, and name to WebProperty). Change events validate input per
 * session. A submit walks every WebProperty, sets or removes config values, calls handleSubmit and
 * stores the tree. A reset reloads all inputs through configurationUpdated. Helpers for editing
 * numbered list sub-nodes, building combobox options and sending alert scripts share the same maps
 * and root node.
 */
package com.zennotec.cp.app.web;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.welnetra.services.wgui.WCheckBox;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WCommand;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WForm;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WRadio;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.WSelect;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.DoubleMinMaxValidator;
import org.welnetra.services.wgui.validator.IntegerMinMaxValidator;
import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.EventHandler;

public abstract class BaseWebApplication implements CPWebApplication, ChangeListener, FormActionListener, ActionListener {
 //----------------------------------------------------------------------------
 protected static String[] ROOT_PATH = { "/" };
 /**
  * CSS class names picked by getCssStyle; setEnabled appends DISABLE_CSS_CLASS after a space when
  * an input is disabled.
  */
 protected static String TEXT_CSS_CLASS = "text";
 protected static String SELECT_CSS_CLASS = "select";
 protected static String CHECKBOX_CSS_CLASS = "checkbox";
 protected static String RADIO_CSS_CLASS = "radio";
 protected static String DISABLE_CSS_CLASS = "disable";
 protected static String INVALID_CSS_CLASS = "invalid";
 protected static String REQUIRED_CSS_CLASS = "required";
 //----------------------------------------------------------------------------
 protected String appType;
 protected int instanceId;
 protected String resourceType;
 /**
  * Base for component ids; setParams takes offsets 97, 98 and 99 from it for the reset button,
  * submit button and form.
  */
 protected int startIndex;
 protected LWButton resetButton;
 protected LWButton submitButton;
 protected LWForm form;
 /**
  * When a subclass assigns this, additionalConfigurationUpadated relabels its options on a
  * CP_PIN_CONFIG event.
  */
 protected WComboBox userLevelComboBox = null;
 /**
  * Source of the stored configuration; it is read by setParams and configurationUpdated and
  * written only at the end of formSubmitted.
  */
 private CPConfigurable configuration;
 /**
  * Working tree that setConfigProperty and removeConfigProperty change in place;
  * configurationUpdated replaces it with a freshly read tree, which drops unsaved edits.
  */
 private ConfigNode rootConfigNode;
 private int group;
 /**
  * Alias followed by "?iId=<instanceId>", used both as the channel key for subscribe calls and as
  * the URL in reloadPage.
  */
 private String fullAlias;
 /**
  * Maps each registered WInput to its property name; addWebProperty fills it together with
  * webProperties, and getWebProperty(WInput) reads it to find the property.
  */
 private Hashtable webComponents = new Hashtable();
 /**
  * Maps property names to WebProperty objects; getWebProperty(String) throws
  * IllegalArgumentException for a name not in it.
  */
 private Hashtable webProperties = new Hashtable();
 /**
  * Ids accepted by initComponent(..., byte); any other byte value registers the input with no
  * validator.
  */
 public final static byte PIN_VALIDATOR = 1; // don't change, used as validator id
 public final static byte IP_VALIDATOR = 2; // don't change, used as validator id
 public final static byte TIME_VALIDATOR = 3; // don't change, used as validator id
 /**
  * Names of inputs whose value failed validation with no valid fallback; while it is non-empty,
  * formSubmitted refuses to write anything.
  */
 private Vector invalidProperties;
 protected BundleContext bc;
 /**
  * Codes for showErrorMsg(byte), which turns code n into the locale key "error.n.text" in the
  * "webaccess" resource.
  */
 public final static byte IVALID_VALUE_ERROR_CODE = 1;
 public final static byte CAN_NOT_BE_EMPTY_ERROR_CODE = 2;
 public final static byte SHARE_IN_USE_ERROR_CODE = 3;
 public final static byte MAX_REACHED_ERROR_CODE = 4;
 public final static byte PASSWORD_NOT_MATCHED_ERROR_CODE = 5;
 public final static byte WRONG_IP_ERROR_CODE = 6;
 public final static byte WRONG_MASK_ERROR_CODE = 7;
 public final static byte WRONG_GW_ERROR_CODE = 8;
 public final static byte CAN_NOT_REMOVE_ERROR_CODE = 9;
 /**
  * Locale key whose text stands for "use the default"; a locale property whose submitted value
  * equals that text is removed from the config rather than stored.
  */
 public final static String USE_DEFAULT_KEY = "use_defaults";
 /**
  * Event topics; CP_PIN_CONFIG is the only one that additionalConfigurationUpadated acts on.
  */
 public static String CP_PIN_CONFIG = "com/zennotec/config/CP-PIN";
 public static String CP_FILE_CONFIG = "com/zennotec/config/CP-FILE";
 public static String SHELL_INITED = "com/zennotec/shell/inited";
 /**
  * Set only when getAdditionalConfigTopic returns topics; unregisterAddConfigHandler uses both
  * fields to undo the registration.
  */
 private ServiceRegistration addConfigHandlerReg = null;
 private AddConfigHandler addConfigHandler = null;
 /**
  * True while formSubmitted is writing properties, so a second submit arriving in that time
  * returns at once; it is cleared at the end of the submit and on the invalid-value path.
  */
 protected boolean isSubmit = false;
 //----------------------------------------------------------------------------
 public abstract void initComponents(String themeName, String country);

 /**
  * Lifecycle hooks that do nothing by default; subclasses may override them.
  */
 public void appInited(){
 }

 public void appDestoroyed(){
 }

 public void appUpdated(){
 }

 //----------------------------------------------------------------------------
 public void setParams(BundleContext bc, String appType, int instanceId, CPConfigurable configuration, String jspAlias, int group, String resourceType, int startIndex) {
  // Must be called before any init helper, because those add inputs to the form and maps built
  // here; calling it again builds a new form and buttons and a new invalid list.
  this.bc = bc;
  this.appType = appType;
  this.instanceId = instanceId;
  ROOT_PATH = new String[]{appType};
  this.configuration = configuration;
  // With no stored config yet, an empty root named after appType is used, so reads fall back to
  // defaults and writes can create child nodes under it.
  rootConfigNode = configuration.getConfig();
  if (rootConfigNode == null) {
   rootConfigNode = new ConfigNode();
   rootConfigNode.setName(appType);
  }
  this.group = group;
  this.resourceType = resourceType;
  this.startIndex = startIndex;
  // Example: an alias "net.jsp" in some group with instanceId 3 gives "<group alias>?iId=3" (the
  // full alias comes from WebAppActivator).
  fullAlias = new StringBuffer().append(WebAppActivator.getFullAlias(group, jspAlias)).append("?iId=").append(instanceId).toString();
  isSubmit = false;
  // The form, reset and submit button take component ids startIndex+99, +97 and +98, so subclass
  // components must not use those ids.
  form = new LWForm(startIndex + 99, ConfigUtils.fromPool(String.valueOf(instanceId)));
  ((WForm)form).setName("myform");
  ((WForm)form).setTarget("submitFrame");
  ((WForm)form).addFormActionListener(this);
  resetButton = new LWButton(startIndex + 97, ConfigUtils.fromPool(String.valueOf(instanceId)));
  ((WResource)resetButton).setResourceType(resourceType);
  ((WLabel)resetButton).setText("$reset_button_label");
  ((WComponent) resetButton).setTabindex("100");
  ((WCommand)resetButton).addActionListener(this);
  ((WForm)form).addInput(resetButton);
  // The submit button gets no action listener; its click script submits "myform" after 200 ms, and
  // the submission reaches formSubmitted through the form action listener added above.
  submitButton = new LWButton(startIndex + 98, ConfigUtils.fromPool(String.valueOf(instanceId)));
  ((WResource) submitButton).setResourceType(resourceType);
  ((WLabel) submitButton).setText("$submit_button_label");
  ((WComponent) submitButton).setOnmouseclick("setTimeout('top.w.main.content.document.myform.submit();', 200);");
  ((WComponent) submitButton).setTabindex("0");
  ((WForm)form).addInput(submitButton);
  // A fresh list, so validation failures from an earlier setup do not block submits.
  invalidProperties = new Vector();
  // Runs last because registration needs bc, which is set at the top.
  registerAddConfigHandler();
 }

 //----------------------------------------------------------------------------
 public String getAlias() {
  // Includes the "?iId=" suffix, so each instance subscribes to its own channel and reloads its
  // own page.
  return fullAlias;
 }

 public int getGroup() {
  return group;
 }

 /**
  * No preference; subclasses may return another position.
  */
 public int getPreferedPosition() {
  return 0;
 }

 public int getInstanceId() {
  return instanceId;
 }

 public String getApplicationType() {
  return appType;
 }

 //----------------------------------------------------------------------------
 public void stateChanged(ChangeEvent event) {
  // Events from a session that SessionHandler rejects are dropped before any lookup or validation.
  if (!SessionHandler.isValidSession(event)) {
   if (Logger.isDebugOn()) {
    System.out.println("Event from invalid session. Skip.");
   }
   return;
  }
  WComponent cmp = ((WebEvent)event).getWComponent();
  String sessionId = ((WebEvent)event).getSessionId();
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[WebApp] CHANGED EVENT FROM ").append(cmp.getComponentId()).append(" sId: ").append(sessionId).append(" value: ").append(event.getValue()).toString());
  }
  // Resolves the WebProperty through the component map; an input that was never registered leads
  // to an exception here rather than a null.
  WebProperty webProperty = getWebProperty((WInput)cmp);
  if (webProperty != null) {
   // Only text fields and comboboxes are validated; the value returned by validate, which may be a
   // fallback, replaces the event value.
   if (cmp instanceof WTextField || cmp instanceof WComboBox) {
    String validatedValue = validate(webProperty, event.getValue(), sessionId);
    event.setValue(validatedValue);
   }
   // A control checkbox is registered as "<name>_CHECK" and paired with input "<name>". Checking
   // it disables that input for this session, and the input's stored value then becomes "0".
   if (webProperty.isControlCheckBox()) {
    String value = event.getValue();
    if (Logger.isDebugOn()) {
     System.out.println(new StringBuffer().append("################# CONTROL CHECKBOX EVENT : ").append(webProperty.getName()).toString());
    }
    String controlCheckBoxName = webProperty.getName();
    WInput contolInput = getControlInput(controlCheckBoxName);
    // The paired input is enabled only when the checkbox reports "false", that is, unchecked.
    boolean contolInputEnabled = "false".equals(value);
    setEnabled(contolInput, contolInputEnabled, sessionId);
    WebProperty controlProp = getWebProperty(contolInput);
    Validator validator = controlProp.getValidator();
    // For an integer input whose default is 0, the disabled input shows the validator minimum
    // instead of 0. Example: range 5..60 with default 0 shows "5" while checked.
    if (validator instanceof IntegerMinMaxValidator
            && "0".equals(new StringBuffer().append(controlProp.getDefaultValue()).append("").toString())) {
     try {
      contolInput.setValue(new StringBuffer().append(((IntegerMinMaxValidator) validator).getMinimum()).append("").toString(), sessionId);
     } catch (ValidationException e) {
      e.printStackTrace();
     }
    }
   }
  }
  // Called on every change event, including those that needed no validation.
  WebAppActivator.notifyChannel();
 }

 public int getEventFilter() {
  return 0;
 }

 public void formReset(ActionEvent event) {
 }

 public void formSubmitted(ActionEvent event) {
  // Debug dump of the first value of each form input; it runs before the session check.
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[").append(appType).append(", ").append(instanceId).append("] formSubmitted STARTED..").toString());
   Enumeration en = ((WForm)form).getInputNames();
   StringBuffer buffer = new StringBuffer();
   while (en.hasMoreElements()) {
    String name = (String)en.nextElement();
    buffer.append(new StringBuffer().append("\nparam: ").append(name).append("=").append(((WForm)form).getInputValue(name)[0]).toString());
   }
   System.out.println(buffer.toString());
  }
  if (!SessionHandler.isValidSession(event)) {
   if (Logger.isDebugOn()) {
    System.out.println("Event from invalid session. Skip.");
   }
   return;
  }
  // Any input still marked invalid blocks the whole submit: an alert for error code 1 is sent and
  // no property is written.
  if (hasInvalidValues()) {
   showErrorMsg(IVALID_VALUE_ERROR_CODE);
   isSubmit = false;
   return;
  }
  String sessionId = ((WebEvent)event).getSessionId();
  WebProperty webProperty = null;
  WInput formInput = null;
  String inputValue = null;
  String webPropertyName = null;
  // Re-entrance guard; the flag is set before unsubscribing so that an overlapping submit stops
  // here.
  if (isSubmit) {
   return;
  }
  isSubmit = true;
  // The channel for this alias is unsubscribed while properties are written and resubscribed just
  // before reloadPage.
  SessionHandler.unsubscribeChannel(getAlias());
  Enumeration e = listWebProperties();
  while (e.hasMoreElements()) {
   try {
    webProperty = (WebProperty)e.nextElement();
    webPropertyName = webProperty.getName();
    // Properties not marked as real are skipped, so they are neither written nor removed.
    if (webProperty.isRealProperty()) {
     formInput = webProperty.getWComponent();
     inputValue = getFormValue(formInput, sessionId);
     // A control input's value is replaced: with no paired checkbox it becomes null, and with the
     // checkbox checked it becomes "0", the stored form of disabled.
     if (webProperty.isControlInput()) {
      WCheckBox controlCheckBox = getContolCheckBox(webPropertyName);
      String controlCheckBoxValue = getFormValue(controlCheckBox, sessionId);
      if (controlCheckBox == null)
      {
       inputValue = null;
      } else if ("true".equals(controlCheckBoxValue))
      {
       inputValue = "0";
      }
     }
     // The convertToPropertyValue hook maps the display text to the stored text; a null value
     // (disabled input) is not converted.
     if (webProperty.isFormatable() && inputValue != null) {
      if (Logger.isDebugOn()) {
       System.out.println(new StringBuffer().append("[").append(appType).append("] convertToPropertyValue(").append(webPropertyName).append(",").append(inputValue).append(")").toString());
      }
      inputValue = convertToPropertyValue(webPropertyName, inputValue);
      if (Logger.isDebugOn()) {
       System.out.println(new StringBuffer().append(" '").append(inputValue).append("'").toString());
      }
     }
     // A locale property left at the localized "use_defaults" text becomes null, so its config
     // entry is removed.
     if (webProperty.isLocaleProperty()) {
      String defaultText = getLocaleProperty(resourceType, "use_defaults", "use_defaults");
      if (inputValue != null && inputValue.equals(defaultText)) {
       inputValue = null;
      }
     }
     String defaultValue = getWebDefaultValueAsString(webProperty);
     boolean required = webProperty.isRequired();
     boolean requiredIfDisable = webProperty.isRequiredIfDisable();
     // The value is written when it is non-null and the property is required, required-if-disable,
     // or differs from the default; otherwise it is removed unless required-if-disable. Example:
     // default "10", input "10", neither flag set means removed; input "12" means stored.
     if (inputValue != null && (required || requiredIfDisable || !defaultValue.equals(inputValue))) {
      setConfigProperty(webProperty, inputValue);
     } else {
      if (!requiredIfDisable) removeConfigProperty(webProperty);
     }
    }
   } catch (Exception ex) {
    // A failure on one property is logged and the loop goes on with the rest.
    System.out.println(new StringBuffer().append("FAILED TO PROCESS SUBMIT for : ").append(webPropertyName).toString());
    ex.printStackTrace();
   }
  }
  WebAppActivator.notifyChannel();
  try {
   // handleSubmit sees the root tree after all properties were applied; its failure is logged and
   // the tree is still stored.
   handleSubmit(rootConfigNode);
  } catch (Exception e1) {
   System.out.println(new StringBuffer().append("[").append(appType).append(", ").append(instanceId).append("] handleSubmit() FAILED ").toString());
   e1.printStackTrace();
  }
  try {
   configuration.setConfig(rootConfigNode);
  } catch (Exception e1) {
   e1.printStackTrace();
   Logger.error("Failed to set configuration!", e1);
  }

  SessionHandler.subscribeChannel(getAlias());
  // Reload after resubscribing, so the page shows the values just stored.
  reloadPage();
  isSubmit = false;
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[").append(appType).append(", ").append(instanceId).append("] formSubmitted FINISHED.").toString());
  }
 }

 /**
  * Looks up "<name>_CHECK"; for example "TIMEOUT" gives "TIMEOUT_CHECK". A missing checkbox
  * property throws IllegalArgumentException.
  */
 protected WCheckBox getContolCheckBox(String controlInputName) {
  WebProperty controlCheckBoxWeb = getWebProperty(new StringBuffer().append(controlInputName).append("_CHECK").toString());
  return (WCheckBox) controlCheckBoxWeb.getWComponent();
 }

 protected WInput getControlInput(String controlCheckBoxName) {
  // Inverse of getContolCheckBox: it drops the last six characters, the length of "_CHECK", so
  // "TIMEOUT_CHECK" gives "TIMEOUT". A name shorter than six characters throws
  // StringIndexOutOfBoundsException.
  WebProperty controlInputWeb = getWebProperty(controlCheckBoxName.substring(0, controlCheckBoxName.length() - 6));
  return controlInputWeb.getWComponent();
 }

 /**
  * Only the reset button is handled: it clears the invalid list, reloads every input from the
  * stored config with the channel unsubscribed, then reloads the page.
  */
 public void actionPerformed(ActionEvent event) {
  if (!SessionHandler.isValidSession(event)) {
   if (Logger.isDebugOn()) {
    System.out.println("Event from invalid session. Skip.");
   }
   return;
  }
  WComponent component = ((WebEvent)event).getWComponent();
  if (component == resetButton) {
   if (Logger.isDebugOn()) {
    System.out.println("Form reset.");
   }
   invalidProperties.clear();
   SessionHandler.unsubscribeChannel(getAlias());
   configurationUpdated();
   SessionHandler.subscribeChannel(getAlias());
   reloadPage();
  }
 }

 //----------------------------------------------------------------------------
 public Enumeration listWebPropertiesKeys() {
  // Keys are property names as registered by addWebProperty.
  return webProperties.keys();
 }

 /**
  * Throws instead of returning null, so callers can use the result without a check.
  */
 public WebProperty getWebProperty(String webPropertyKey) {
  WebProperty webProperty = (WebProperty)webProperties.get(webPropertyKey);
  if (webProperty == null) {
   throw new IllegalArgumentException(new StringBuffer().append("No such web property ").append(webPropertyKey).toString());
  }
  return webProperty;
 }

 /**
  * Iteration order follows the Hashtable, not the order of registration.
  */
 private Enumeration listWebProperties() {
  return webProperties.elements();
 }

 //----------------------------------------------------------------------------
 public int getComponentsStartIndex() {
  return startIndex;
 }

 public String getResourceType() {
  return resourceType;
 }

 //----------------------------------------------------------------------------
 // start/end values for dynamic properties
 protected static void createComboboxItems0(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String propPrefix, int startValue, int endValue) throws ValidationException {
  // Options are numbered from 0, so component ids run from startComponentIndex up. Example:
  // startValue 2, endValue 4 gives 3 options with ids base..base+2, texts prefix2..prefix4 and
  // values "2".."4". endValue below startValue adds none.
  WOption option;
  int optionsSize = endValue - startValue + 1;
  for (int i = 0; i < optionsSize; i++) {
   option = new WOption(startComponentIndex + i, webInstanceId);
   ((WResource)option).setResourceType(resType);
   ((WSelect)option).setText(ConfigUtils.fromPool(new StringBuffer().append(propPrefix).append(startValue + i).toString()));
   ((WInput)option).setValue(ConfigUtils.fromPool(new StringBuffer().append(startValue + i).append("").toString()));
   combo.addOption(option);
  }
 }

 /**
  * The id uses i - 1, so startValue 1 gives the first option the id startComponentIndex; with
  * startValue 3 the first id is startComponentIndex+2. Text is the prefix plus i and the value is
  * i.
  */
 protected static void createComboboxItems(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String propPrefix, int startValue, int endValue) throws ValidationException {
  WOption option;
  for (int i = startValue; i <= endValue; i++) {
   option = new WOption(startComponentIndex + i - 1, webInstanceId);
   ((WResource)option).setResourceType(resType);
   ((WSelect)option).setText(ConfigUtils.fromPool(new StringBuffer().append(propPrefix).append(i).toString()));
   ((WInput)option).setValue(ConfigUtils.fromPool(new StringBuffer().append(i).append("").toString()));
   combo.addOption(option);
  }
 }

 //----------------------------------------------------------------------------
 // array of values for dynamic properties
 protected static void createComboboxItems(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String prefix, String[] labels, String[] values) throws ValidationException {
  // The values array sets the count, so labels must be at least as long; text is prefix plus label
  // and the value is used as given.
  WOption option;
  for (int i = 0; i < values.length; i++) {
   option = new WOption(startComponentIndex + i, webInstanceId);
   ((WResource)option).setResourceType(resType);
   ((WSelect)option).setText(ConfigUtils.fromPool(new StringBuffer().append(prefix).append(labels[i]).toString()));
   ((WInput)option).setValue(values[i]);
   combo.addOption(option);
  }
 }

 /**
  * Like the labelled variant, but the label is used as the text without a prefix; labels must be
  * at least as long as values.
  */
 protected static void createComboboxItemsKeys(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String[] labels, String[] values) throws ValidationException {
  WOption option;
  for (int i = 0; i < values.length; i++) {
   option = new WOption(startComponentIndex + i, webInstanceId);
   ((WResource)option).setResourceType(resType);
   ((WSelect)option).setText(labels[i]);
   ((WInput)option).setValue(values[i]);
   combo.addOption(option);
  }
 }

 // option text is the prefix followed by the 1-based option number
 protected static void createComboboxItems(WComboBox combo, String resType, int startComponentIndex, String webInstanceId, String propPrefix, String[] values) throws ValidationException {
  // Count and values come from the values array, and each option's value is values[i] as given.
  WOption option;
  for (int i = 0; i < values.length; i++) {
   option = new WOption(startComponentIndex + i, webInstanceId);
   ((WResource)option).setResourceType(resType);
   ((WSelect)option).setText(ConfigUtils.fromPool(new StringBuffer().append(propPrefix).append(i + 1).toString()));
   ((WInput)option).setValue(values[i]);
   combo.addOption(option);
  }
 }

 //----------------------------------------------------------------------------
 protected void updateDependentComponents() {
 }

 /**
  * Hook called by formSubmitted after all properties are applied and before the tree is stored; a
  * subclass may change rootNode here.
  */
 protected void handleSubmit(ConfigNode rootNode) {
 }

 /**
  * Releases every registered component, then the buttons and form, then nulls the maps; after
  * this, any lookup through the maps fails, so it must be the last call on this instance.
  */
 protected void releaseComponents() {
  java.util.Enumeration e = webComponents.keys();
  while (e.hasMoreElements()) {
   ((WComponent)e.nextElement()).release();
  }
  if (webComponents != null) webComponents.clear();
  if (webProperties != null) webProperties.clear();
  if (resetButton != null) {
   ((WCommand)resetButton).removeActionListener(this);
   resetButton.release();
  }
  if (submitButton != null) submitButton.release();
  if (form != null) ((WForm)form).release();
  invalidProperties = null;
  webComponents = null;
  webProperties = null;
  resetButton = null;
  submitButton = null;
  form = null;
  unregisterAddConfigHandler();
 }

 //----------------------------------------------------------------------------
 protected WebProperty initIntegerComponent(String property, Object defaultValue, int min, int max, WInput comp) {
  // Forwards with no config property or path, leaving both to WebProperty.
  return initIntegerComponent(property, defaultValue, min, max, comp, null, null);
 }

 /**
  * Integer range check with empty input rejected.
  */
 protected WebProperty initIntegerComponent(String property, Object defaultValue, int min, int max, WInput comp, String configProperty, String confPath) {
  IntegerMinMaxValidator validator = new IntegerMinMaxValidator(min, max);
   WebProperty webProp = initComponent(property, defaultValue, comp, configProperty, confPath, validator);
   webProp.setAllowEmpty(false);
  return webProp;
 }

 /**
  * Forwards with no config property or path.
  */
 protected WebProperty initFloatComponent(String property, Object defaultValue, double min, double max, WInput comp) {
  return initFloatComponent(property, defaultValue, min, max, comp, null, null);
 }

 /**
  * Floating-point range check with empty input rejected.
  */
 protected WebProperty initFloatComponent(String property, Object defaultValue, double min, double max, WInput comp, String configProperty, String confPath) {
   DoubleMinMaxValidator validator = new DoubleMinMaxValidator(min, max);
   WebProperty web = initComponent(property, defaultValue, comp, configProperty, confPath, validator);
   web.setAllowEmpty(false);
   return web;
 }

 /**
  * Forwards with no config property or path.
  */
 protected WebProperty initTextComponent(String property, Object defaultValue, WInput comp) {
  return initTextComponent(property, defaultValue, comp, null, null);
 }

 /**
  * Text inputs alone get the resource type here; other overloads leave it as is.
  */
 protected WebProperty initTextComponent(String property, Object defaultValue, WInput comp, String configProperty, String confPath) {
  ((WResource)comp).setResourceType(resourceType);
  return initComponent(property, defaultValue, comp, configProperty, confPath, null);
 }

 /**
  * Forwards with no config property, path or validator.
  */
 protected WebProperty initComponent(String property, Object defaultValue, WInput comp) {
   return initComponent(property, defaultValue, comp, null, null, (Validator)null);
 }

 /**
  * Forwards with no config property or path.
  */
 protected WebProperty initComponent(String property, Object defaultValue, WInput comp, Validator validator) {
    return initComponent(property, defaultValue, comp, null, null, validator);
 }

 /**
  * Forwards with no validator.
  */
 protected WebProperty initComponent(String property, Object defaultValue, WInput comp, String configProperty, String confPath) {
    return initComponent(property, defaultValue, comp, configProperty, confPath, null);
 }

 /**
  * Forwards with no config property or path.
  */
 protected WebProperty initComponent(String property, Object defaultValue, WInput comp, byte validatorType) {
   return initComponent(property, defaultValue, comp, null, null, validatorType);
 }

 /**
  * Maps a validator id to a new validator; any id other than the three constants leaves it null,
  * so the input is not validated.
  */
 protected WebProperty initComponent(String property, Object defaultValue, WInput comp, String configProperty, String confPath, byte validatorType) {
  Validator validator = null;
  switch (validatorType) {
   case PIN_VALIDATOR:
    validator = new PinValidator();
    break;
   case IP_VALIDATOR:
    validator = new IPValidator();
    break;
   case TIME_VALIDATOR:
    validator = new TimeValidator();
    break;
  }
  return initComponent(property, defaultValue, comp, configProperty, confPath, validator);
 }

 /**
  * Core registration: it builds the WebProperty, attaches the validator, records both map entries,
  * makes this the change listener, names the input after the property and adds it to the form. The
  * map entries exist before any event can arrive.
  */
 protected WebProperty initComponent(String property, Object defaultValue, WInput comp, String configProperty, String confPath, Validator validator) {
  WebProperty webProperty = createWebProperty(property, defaultValue, configProperty, confPath);
  if (validator != null) webProperty.setValidator(validator);
  addWebProperty(comp, webProperty);
  // Comboboxes and checkboxes report changes at once.
  if (comp instanceof WComboBox || comp instanceof WCheckBox)
  {
   comp.setAutoUpdate(true);
  }
  // The checkbox click script sends its checked state with event id 300 for this component and
  // instance.
  if (comp instanceof WCheckBox) {
   ((WComponent) comp).setOnmouseclick(new StringBuffer().append("top.w.ssc('/wgui/main?cId=").append(((WComponent) comp).getComponentId()).append(
           "&amp;iId=")
           .append(instanceId)
           .append("&amp;eId=")
           .append("300")
           .append(
                   "&amp;inputValue='+this.checked);").toString());
  }
  comp.addChangeListener(this);
  comp.setName(property);
  ((WForm)form).addInput(comp);
  return webProperty;
 }

 /**
  * Same as initComponent for a WebProperty built elsewhere, except that no validator is set and no
  * checkbox click script is added.
  */
 protected void addComponent(WInput comp, WebProperty webProperty) {
  addWebProperty(comp, webProperty);
  if (comp instanceof WComboBox || comp instanceof WCheckBox)
  {
   comp.setAutoUpdate(true);
  }
  comp.addChangeListener(this);
  String property = webProperty.getName();
  comp.setName(property);
  ((WForm)form).addInput(comp);
 }

 /**
  * The default is passed through ConfigUtils.fromPool before it is stored in the property.
  */
 protected WebProperty createWebProperty(String property, Object defaultValue, String configProperty, String confPath) {
  return new WebProperty(property, configProperty, confPath, ConfigUtils.fromPool(defaultValue));
 }

 // web component functions
 protected WebProperty getWebProperty(WInput wComp) {
  // Reverse lookup of a component's property name, then of the property itself.
  String webPropertyKey = (String)webComponents.get(wComp);
  return getWebProperty(webPropertyKey);
 }

 protected WInput getWebComponent(String webPropertyKey) {
  WebProperty webProperty = getWebProperty(webPropertyKey);
  return webProperty.getWComponent();
 }

 protected WInput getWebComponent(WebProperty webProperty) {
  return webProperty.getWComponent();
 }

 /**
  * Updates only the component map; the property must already be in webProperties for later lookups
  * to succeed.
  */
 protected void setWebProperty(WInput wComp, WebProperty webProperty) {
  webComponents.put(wComp, webProperty.getName());
 }

 /**
  * Registering a second property under the same name replaces the first in webProperties, while
  * the old component still maps to that name.
  */
 protected void addWebProperty(WInput wComp, WebProperty webProperty) {
  webProperty.setWComponent(wComp);
  webComponents.put(wComp, webProperty.getName());
  webProperties.put(webProperty.getName(), webProperty);
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("Added WebProperty \r\n").append(webProperty).toString());
  }
 }
 //----------------------------------------------------------------------------
 protected Object getWebObjectValue(WebProperty webProperty) {
  // Reads the property from the node at the config tree without creating any nodes; a missing node
  // or property gives the WebProperty default.
  String property = webProperty.getConfigProperty();
  String[] tree = webProperty.getConfigTree();
  ConfigNode configNode = getConfigNode(tree, false);
  Object value = null;
  if (configNode != null) value = configNode.getProperty(property);
  if (value == null) value = webProperty.getDefaultValue();
  return value;
 }

 /**
  * The typed getters cast the stored or default object; a stored object of another type throws
  * ClassCastException.
  */
 protected boolean getWebBooleanValue(WebProperty webProperty) {
  return ((Boolean)getWebObjectValue(webProperty)).booleanValue();
 }

 protected byte getWebByteValue(WebProperty webProperty) {
  return ((Byte)getWebObjectValue(webProperty)).byteValue();
 }

 protected String getWebStringValue(WebProperty webProperty) {
  return (String)getWebObjectValue(webProperty);
 }

 protected int getWebIntegerValue(WebProperty webProperty) {
  return ((Integer)getWebObjectValue(webProperty)).intValue();
 }

 protected float getWebFloatValue(WebProperty webProperty) {
  return ((Float)getWebObjectValue(webProperty)).floatValue();
 }

 protected Object getWebDefaultValue(WebProperty webProperty) {
  return webProperty.getDefaultValue();
 }

 /**
  * Calls toString on the stored or default object, so a missing value with a null default throws
  * NullPointerException.
  */
 protected String getWebValueAsString(WebProperty webProperty) {
  Object value = getWebObjectValue(webProperty);
  return ConfigUtils.fromPool(value.toString());
 }

 protected String getWebDefaultValueAsString(WebProperty webProperty) {
  Object defaultValue = webProperty.getDefaultValue();
  return ConfigUtils.fromPool(defaultValue.toString());
 }

 /**
  * Overloads by property name; an unknown name throws IllegalArgumentException before any config
  * is read.
  */
 protected Object getWebObjectValue(String webPropertyKey) {
  return getWebObjectValue(getWebProperty(webPropertyKey));
 }

 protected boolean getWebBooleanValue(String webPropertyKey) {
  return getWebBooleanValue(getWebProperty(webPropertyKey));
 }

 protected byte getWebByteValue(String webPropertyKey) {
  return getWebByteValue(getWebProperty(webPropertyKey));
 }

 protected String getWebStringValue(String webPropertyKey) {
  return getWebStringValue(getWebProperty(webPropertyKey));
 }

 protected int getWebIntegerValue(String webPropertyKey) {
  return getWebIntegerValue(getWebProperty(webPropertyKey));
 }

 protected float getWebFloatValue(String webPropertyKey) {
  return getWebFloatValue(getWebProperty(webPropertyKey));
 }

 protected String getWebValueAsString(String webPropertyKey) {
  return getWebValueAsString(getWebProperty(webPropertyKey));
 }

 protected String getWebDefaultValueAsString(String webPropertyKey) {
  return getWebDefaultValueAsString(getWebProperty(webPropertyKey));
 }

 protected Object getWebDefaultValue(String webPropertyKey) {
  return getWebDefaultValue(getWebProperty(webPropertyKey));
 }

 //----------------------------------------------------------------------------
 // path functions
 protected ConfigNode getConfigNode(String[] tree, boolean createIfNeeded) {
  // tree[0] names the root and is skipped; a null tree or one with fewer than two entries means
  // the root. Example: {"APP","NET","DNS"} walks to NET then DNS, adding missing nodes when
  // createIfNeeded is true and otherwise returning null at the first gap.
  if (tree == null || tree.length < 2) return rootConfigNode;
  ConfigNode config = rootConfigNode;
  ConfigNode child = null;
  for (int i = 1; i < tree.length; i++) {
   child = config.getChild(tree[i]);
   if (child != null) {
    config = child;
   } else if (createIfNeeded) {
    child = new ConfigNode();
    child.setName(tree[i]);
    config.addChild(child);
    config = child;
   } else {
    return null;
   }
  }
  return config;
 }

 protected Object createConfigProperty(WebProperty webProperty, String valueStr)
 {
  // The stored type follows the type of the default. For example, an Integer default makes the
  // text parse into an Integer.
  String objectType = ConfigUtils.getPropertyTypeAsString(webProperty.getDefaultValue());
  return ConfigUtils.createPropertyValue(valueStr, objectType);
 }

 protected Object createConfigProperty(String webPropertyName, String valueStr)
 {
  WebProperty webProperty = getWebProperty(webPropertyName);
  // A null value stands for the default, so the default's own text is converted.
  if (valueStr == null) valueStr = getWebDefaultValueAsString(webProperty);
  return createConfigProperty(webProperty, valueStr);
 }

 // config functions
 protected void setConfigProperty(WebProperty webProperty, String valueStr)
 {
  // Creates the node path as needed; a conversion or write failure is logged and the tree is left
  // unchanged.
  String property = webProperty.getConfigProperty();
  String[] tree = webProperty.getConfigTree();
  try {
   Object value = createConfigProperty(webProperty, valueStr);
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" SET ").append(property).append("=").append(value).append(" ;").append(value.getClass().getName()).append(" path=").append(webProperty.getConfigPath()).toString());
   }
   ConfigNode configNode = getConfigNode(tree, true);
   configNode.setProperty(property, value);
  } catch (Exception e) {
   Logger.error(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" UNABLE TO SET ").append(property).append(" path=").append(webProperty.getConfigPath()).toString(), e);
  }
 }

 protected void setConfigProperty(String webPropertyKey, String valueStr) {
  WebProperty webProperty = getWebProperty(webPropertyKey);
  setConfigProperty(webProperty, valueStr);
 }

 /**
  * Never creates nodes; if the path does not exist there is nothing to remove.
  */
 protected void removeConfigProperty(WebProperty webProperty)
 {
  String property = webProperty.getConfigProperty();
  String[] tree = webProperty.getConfigTree();
  try {
   ConfigNode configNode = getConfigNode(tree, false);
   if (configNode != null) {
    if (Logger.isDebugOn()) {
     System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" REMOVE ").append(property).append(" path=").append(webProperty.getConfigPath()).toString());
    }
    configNode.remove(property);
   }
  } catch (Exception e)
  {
   Logger.error(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" UNABLE TO REMOVE ").append(property).append(" path=").append(webProperty.getConfigPath()).toString(), e);
  }
 }

 protected void removeConfigProperty(String webPropertyKey)
 {
  WebProperty webProperty = getWebProperty(webPropertyKey);
  removeConfigProperty(webProperty);
 }

 //----------------------------------------------------------------------------
 protected boolean configurationUpdated() {
  // Re-reads the root from configuration, then for each property clears its session values and
  // reloads real properties, sending control inputs through updateControlInput. It always returns
  // true; failures are logged.
  try {
   if (Logger.isDebugOn()) {
    System.out.println("==============================");
    System.out.println(new StringBuffer().append("[").append(appType).append(", ").append(instanceId).append("] configurationUpdated STARTED..").toString());
    System.out.println("==============================");
   }
   rootConfigNode = configuration.getConfig();
   if (rootConfigNode == null) {
    rootConfigNode = new ConfigNode();
    rootConfigNode.setName(appType);
   }
   WebProperty webProperty = null;
   Enumeration e = listWebProperties();
   while (e.hasMoreElements()) {
    webProperty = (WebProperty)e.nextElement();
    releaseSessionValues(webProperty.getWComponent());
    if (webProperty.isRealProperty()) {
     if (webProperty.isControlInput()) {
      updateControlInput(webProperty);
     } else {
      updateComponentValue(webProperty);
     }
    }
    // Called once per property, so the channel is notified as each input is refreshed.
    WebAppActivator.notifyChannel();
   }
   try {
    updateDependentComponents();
   } catch (Exception e1) {
    System.out.println("updateDependentComponents() throws Exception!!!");
    e1.printStackTrace();
   }
   WebAppActivator.notifyChannel();
  } catch (Exception e) {
   Logger.error(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" FAILED configurationUpdated()").toString(), e);
  }
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[").append(appType).append(", ").append(instanceId).append("] configurationUpdated FINISHED.").toString());
  }
  return true;
 }

 //----------------------------------------------------------------------------
 protected Object getConfigObjectValue(String[] path, String propety, Object defaultValue) {
  // A null path reads from the root; a missing node or property gives defaultValue.
  Object value = null;
  ConfigNode configNode = getConfigNode(path, false);
  if (configNode != null) value = configNode.getProperty(propety);
  if (value == null) value = defaultValue;
  return value;
 }

 /**
  * Reads from a given node; a null node or missing property gives defaultValue.
  */
 protected Object getObjectValue(ConfigNode configNode, String propety, Object defaultValue) {
  Object value = null;
  if (configNode != null) value = configNode.getProperty(propety);
  if (value == null) value = defaultValue;
  return value;
 }

 protected byte getConfigByteValue(String[] path, String propety, byte defaultValue) {
  // The default is boxed so that a missing value can be cast like a stored one; a stored value of
  // another type throws ClassCastException.
  Byte value = (Byte)getConfigObjectValue(path, propety, new Byte(defaultValue));
  return value.byteValue();
 }

 protected int getConfigIntegerValue(String[] path, String property, int defaultValue) {
  Integer value = (Integer)getConfigObjectValue(path, property, new Integer(defaultValue));
  return value.intValue();
 }

 protected boolean getConfigBooleanValue(String[] path, String property, boolean defaultValue) {
  Boolean value = (Boolean)getConfigObjectValue(path, property, new Boolean(defaultValue));
  return value.booleanValue();
 }

 protected boolean getBooleanValue(ConfigNode configNode, String property, boolean defaultValue) {
  Boolean value = (Boolean)getObjectValue(configNode, property, new Boolean(defaultValue));
  return value.booleanValue();
 }

 protected String getConfigStringValue(String[] path, String property, String defaultValue) {
  return (String)getConfigObjectValue(path, property, defaultValue);
 }

 protected float getConfigFloatValue(String[] path, String property, float defaultValue) {
  Float value = (Float)getConfigObjectValue(path, property, new Float(defaultValue));
  return value.floatValue();
 }

 /**
  * Root-level overloads that pass a null path.
  */
 protected Object getConfigObjectValue(String property, Object defaultValue) {
  return getConfigObjectValue(null, property, defaultValue);
 }

 protected byte getConfigByteValue(String property, byte defaultValue) {
  return getConfigByteValue(null, property, defaultValue);
 }

 protected int getConfigIntegerValue(String property, int defaultValue) {
  return getConfigIntegerValue(null, property, defaultValue);
 }

 protected boolean getConfigBooleanValue(String property, boolean defaultValue) {
  return getConfigBooleanValue(null, property, defaultValue);
 }

 protected String getConfigStringValue(String property, String defaultValue) {
  return getConfigStringValue(null, property, defaultValue);
 }

 protected float getConfigFloatValue(String property, float defaultValue) {
  return getConfigFloatValue(null, property, defaultValue);
 }

 //----------------------------------------------------------------------------
 // hooks for child classes. do nothing by default
 protected String convertToWebValue(String property, Object propertyValue) {
  // Hooks: convertToWebValue turns a stored object into display text when formatable inputs are
  // loaded; convertToPropertyValue reverses it on submit; formatPropertyValue adjusts text after
  // validation and for control inputs.
  return propertyValue.toString();
 }

 protected String convertToPropertyValue(String property, String componentValue) {
  return componentValue;
 }

 protected String formatPropertyValue(String property, String propertyValue) {
  return propertyValue;
 }

 //---------------------------------------------------------------------------- 
 protected void setInvalidValue(String property) {
  // The contains check keeps each name in the list only once.
  if (!invalidProperties.contains(property)) invalidProperties.addElement(property);
 }

 /**
  * Removing a name that was never added does nothing.
  */
 protected void setValidValue(String property) {
  if (invalidProperties.contains(property)) invalidProperties.remove(property);
 }

 /**
  * Any single entry is enough to block formSubmitted.
  */
 protected boolean hasInvalidValues() {
  if (invalidProperties.size() > 0) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("HAS INVALID VALUES: ").append(invalidProperties).toString());
   }
   return true;
  }
  return false;
 }

 //----------------------------------------------------------------------------
 protected void updateComponentValue(WebProperty webProperty) {
  // Loads the stored or default value as text; any failure is logged and the component keeps its
  // old value.
  WInput comp = webProperty.getWComponent();
  String webName = webProperty.getName();
  String property = webProperty.getConfigProperty();
  String newValue = null;
  try {
   newValue = getWebValueAsString(webProperty);
  } catch (IllegalArgumentException e) {
   Logger.error(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" Failed to updateComponentValue for property ").append(property).append("! Default value not found").toString(), e);
   return;
  } catch (NoSuchElementException e) {
   Logger.error(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" Failed to updateComponentValue for property ").append(property).append("! Path tree not found. ").toString(), e);
   return;
  } catch (Exception e) {
   Logger.error(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" Failed to updateComponentValue for property ").append(property).append("!").toString(), e);
   return;
  }
  // For formatable properties the hook gets the raw stored object rather than its text.
  if (webProperty.isFormatable()) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[").append(appType).append("] convertToWebValue(").append(webName).append(",").append(getWebObjectValue(webProperty)).append(")").toString());
   }
   newValue = convertToWebValue(webName, getWebObjectValue(webProperty));
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append(" '").append(newValue).append("'").toString());
   }
  }
  // Checkboxes take the text through setSelected; other inputs use setValue, and a
  // ValidationException there is ignored, so the input keeps its previous value.
  if (comp instanceof WCheckBox)
  {
   ((WCheckBox)comp).setSelected(newValue);
  } else {
   try {
    comp.setValue(newValue);
   } catch (ValidationException ve) {
   }
  }
  if (Logger.isDebugOn()) {
   Object defaultValue = getWebDefaultValue(webProperty);
   System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" UPDATE ").append(webName).append("=").append(newValue).append("\r\n default=").append(defaultValue).append(" ;").append(defaultValue.getClass().getName()).append("\r\n componentId ").append(((WComponent)webProperty.getWComponent()).getComponentId()).toString());
  }
 }

 /**
  * Drops the per-session enabled state, value or selection, and CSS class, so the component shows
  * its shared values again.
  */
 protected void releaseSessionValues(WInput comp)
 {
  ((WComponent) comp).removeEnabledSessionValues();
  if (comp instanceof WCheckBox)
  {
   ((WCheckBox)comp).removeSelectedSessionValues();
  } else {
   comp.removeValueSessionValues();
  }
  ((WComponent)comp).removeCssClassSessionValues();
  WebAppActivator.notifyChannel();
 }

 private void updateControlInput(WebProperty webProperty)
 {
  String webName = webProperty.getName();
  WInput controlInput = webProperty.getWComponent();
  String controlInputValue = getWebValueAsString(webProperty);
  WInput contolCheckBox = getContolCheckBox(webName);
  releaseSessionValues(contolCheckBox);
  String newValue = controlInputValue;
  if ("0".equals(controlInputValue))
  {
   WebProperty controlProp = getWebProperty(controlInput);
   Validator validator = controlProp.getValidator();
   if (validator instanceof IntegerMinMaxValidator
           && "0".equals(new StringBuffer().append(controlProp.getDefaultValue()).append("").toString()))
   {
    newValue = new StringBuffer().append(((IntegerMinMaxValidator) validator).getMinimum()).append("").toString();
   } else
   {
    newValue = getWebDefaultValueAsString(webProperty);
   }
   setEnabled(controlInput, false);
   ((WSelect)contolCheckBox).setSelected(true);
  } else
  {
   setEnabled(controlInput, true);
   ((WSelect)contolCheckBox).setSelected(false);
  }
  // Control inputs go through formatPropertyValue here, not convertToWebValue.
  if (webProperty.isFormatable()) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[").append(appType).append("] formatPropertyValue(").append(webName).append(",").append(newValue).append(")").toString());
   }
   newValue = formatPropertyValue(webName, newValue);
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append(" '").append(newValue).append("'").toString());
   }
  }
  try {
   controlInput.setValue(newValue);
  } catch (ValidationException e) {
  }
  if (Logger.isDebugOn()) {
   Object defaultValue = getWebDefaultValue(webProperty);
   System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" *UPDATE ").append(webName).append("=").append(newValue).append("\r\n default=").append(defaultValue).append(" ;").append(defaultValue.getClass().getName()).append("\r\n componentId ").append(((WComponent)webProperty.getWComponent()).getComponentId()).toString());
  }
 }

 /**
  * Session-specific enabled state wins over the shared one, and a disabled input yields null.
  * Checkboxes yield "true" or "false"; other inputs yield the session value, then the shared
  * value, and null when both are missing.
  */
 protected String getFormValue(WInput formInput, String sessionId) {
  if (((WComponent)formInput).checkEnabled(sessionId)) {
   if (!((WComponent)formInput).isEnabled(sessionId)) {
    return null;
   }
  } else if (!((WComponent)formInput).isEnabled()) {
   return null;
  }
  Object value = null;
  if (formInput instanceof WCheckBox)
   {
    WCheckBox checkBox = (WCheckBox) formInput;
    if (((WSelect)checkBox).checkSelected(sessionId)) {
     value = ((WSelect)checkBox).isSelected(sessionId) ? Boolean.TRUE : Boolean.FALSE;
    } else {
     value = ((WSelect)checkBox).isSelected() ? Boolean.TRUE : Boolean.FALSE;
    }
   } else
   {
    value = formInput.getValue(sessionId);
    if (value == null) {
     value = formInput.getValue();
    }
    if (value == null) return null;
   }
  return value.toString();
 }

 //----------------------------------------------------------------------------
 protected void validate(String propertyName, String sessionId) {
  // Checks the input's current form value; the returned value is not used.
  WebProperty webProperty = getWebProperty(propertyName);
  String formValue = getFormValue(webProperty.getWComponent(), sessionId);
  validate(webProperty, formValue, sessionId);
 }

 protected String validate(WebProperty webProperty, String value, String sessionId) {
  // A disabled input is marked valid and its value passes through. An invalid new value falls back
  // to the current form value, then to the default. If none is valid, the input is marked invalid
  // and the rejected value is returned without being written. Example: range 1..10, current "5",
  // new "50" gives "5".
  WInput input = webProperty.getWComponent();
  String propertyName = input.getName();
  boolean enabled = ((WComponent)input).checkEnabled(sessionId)
          ? ((WComponent)input).isEnabled(sessionId)
          : ((WComponent)input).isEnabled();
  if (!enabled) {
   setValidValue(propertyName);
   return value;
  }
  String currentValue = getFormValue(input, sessionId);
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" Validate ").append(propertyName).append(": current='").append(currentValue).append("' new='").append(value).append("'").toString());
  }
  if (!webProperty.isValid(value)) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" Invalid value for ").append(propertyName).append("!").toString());
   }
   ((WResource)input).requestFocus();
   // The current form value is still the value from before this event, so a valid old value is
   // kept.
   if (webProperty.isValid(currentValue))
   {
    value = currentValue;
   } else {
    String defaultValue = webProperty.getDefaultValue().toString();
    // A control input's default of 0 is accepted without a check, because 0 is the stored form of
    // disabled and may lie outside the range.
    if (webProperty.isControlInput() && "0".equals(defaultValue)) {
     value = defaultValue;
    } else if (webProperty.isValid(defaultValue)) {
     value = defaultValue;
    } else {
     setInvalidValue(propertyName);
     if (Logger.isDebugOn()) {
       System.out.println("NOT FOUND VALID VALUE!");
     }
     return value;
    }
   }
  }
  if (webProperty.isFormatable()) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[").append(appType).append("] formatPropertyValue(").append(propertyName).append(",").append(value).append(")").toString());
   }
   value = formatPropertyValue(propertyName, value);
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append(" '").append(value).append("'").toString());
   }
  }
  try {
   // The accepted value is written for this session only; a ValidationException is ignored, and
   // the name is still marked valid.
   input.setValue(value, sessionId);
  } catch (ValidationException ve) {
  }
  input.updateValue(sessionId);
  setValidValue(propertyName);
  WebAppActivator.notifyChannel();
  return value;
 }

 //----------------------------------------------------------------------------
 protected String getConfigLocaleProperty(String webPropertyKey, String resourceType, String resourceKey, String defaultResourceKey, String defaultText) {
  // The forwarded resource arguments are not used by the overload below, so only the config lookup
  // and the locale fallback matter.
  WebProperty webProperty = getWebProperty(webPropertyKey);
  String configProperty = webProperty.getConfigProperty();
  String[] configTree = webProperty.getConfigTree();
  return getConfigLocaleProperty(configTree, configProperty, resourceKey, resourceKey, defaultResourceKey, defaultText);
 }

 /**
  * The resource type is always this.resourceType and the key always USE_DEFAULT_KEY, whatever is
  * passed; the result is the stored string or that locale text, which may be null.
  */
 protected String getConfigLocaleProperty(String[] configTree, String configProperty, String resourceType, String resourceKey, String defaultResourceKey, String defaultText) {
  String value = getConfigStringValue(configTree, configProperty, null);
  resourceType = this.resourceType;
  resourceKey = USE_DEFAULT_KEY;
  if (value == null) {
   value = getLocaleProperty(resourceType, resourceKey);
  }
  return value;
 }

 /**
  * May return null when the key is missing; callers that need text use the overload with a
  * default.
  */
 protected String getLocaleProperty(String resourceType, String propertyKey) {
  return WebAppActivator.getLocaleString(resourceType, propertyKey);
 }
 
 /**
  * Falls back to defaultText only when the locale lookup gives null.
  */
 protected String getLocaleProperty(String resourceType, String propertyKey, String defaultText) {
  String value = getLocaleProperty(resourceType, propertyKey);
  if (value == null) value = defaultText;
  return value;
 }

 //---------------------------------------------------------------------------- 
 // list component utils
 protected ConfigNode createTempConfig(String[] confPath, String subNodePrefix, int min) {
  // Copies consecutive children prefix+min, prefix+min+1 and so on, stopping at the first gap.
  // Example: min 1 with ITEM1, ITEM2 and ITEM4 copies ITEM1 and ITEM2. Only properties are copied;
  // a missing parent gives an empty node.
  ConfigNode tempNode = new ConfigNode();
  ConfigNode parentNode = getConfigNode(confPath, false);
  if (parentNode != null) {
   int m = min;
   ConfigNode child;
   ConfigNode orgChild = parentNode.getChild(new StringBuffer().append(subNodePrefix).append(m).toString());
   while (orgChild != null) {
    child = new ConfigNode();
    child.setName(orgChild.getName());
    Enumeration keys = orgChild.propertyKeys();
    if (keys != null) {
     String key;
     while (keys.hasMoreElements()) {
      key = (String)keys.nextElement();
      child.setProperty(key, orgChild.getProperty(key));
     }
    }
    tempNode.addChild(child);
    m += 1;
    orgChild = parentNode.getChild(new StringBuffer().append(subNodePrefix).append(m).toString());
   }
  }
  return tempNode;
 }

 /**
  * Replaces every child of the parent whose name starts with the prefix by the children of
  * tempNode, creating the parent path if needed. Any child that starts with the prefix matches,
  * not only numbered ones.
  */
 protected void handleSubmitListSubNodes(ConfigNode tempNode, String[] confPath, String subNodeNamePrefix) {
  ConfigNode parentNode = getConfigNode(confPath, true);
  int index = 0;
  ConfigNode child;
  // The index moves forward only when nothing was removed, because each removal shifts the later
  // children down by one.
  while (index < parentNode.getChildrenCount()) {
   child = parentNode.getChildAt(index);
   if (child.getName().startsWith(subNodeNamePrefix)) {
    parentNode.remove(child);
   } else {
    index += 1;
   }
  }
  int childrenCount = tempNode.getChildrenCount();
  for (int i = 0; i < childrenCount; i++) {
   child = tempNode.getChildAt(i);
   parentNode.addChild(child);
  }
 }

 /**
  * Matches by identity, not equals.
  */
 protected static boolean isArrayContains(WInput input, WInput[] array) {
  for (int i = 0; i < array.length; i++) {
   if (input == array[i]) return true;
  }
  return false;
 }

 /**
  * A positive count enables the inputs, and a control input stays disabled while its checkbox is
  * selected; zero or less clears and disables all of them. This works on shared state, not per
  * session.
  */
 protected void setEnabledSubComponents(int count, WInput[] subNodeComponents) {
  WebProperty webProperty;
  if (count > 0) {
   for (int i = 0; i < subNodeComponents.length; i++) {
    webProperty = getWebProperty(subNodeComponents[i]);
    if (webProperty.isControlInput()) {
      boolean controlCheckBoxChecked = ((WSelect) getContolCheckBox(webProperty.getName())).isSelected();
      setEnabled(subNodeComponents[i], !controlCheckBoxChecked);
    } else {
      setEnabled(subNodeComponents[i], true);
    }
   }
  } else {
   WInput input = null;
   for (int i = 0; i < subNodeComponents.length; i++) {
    input = subNodeComponents[i];
    clearInput(input);
    setEnabled(input, false);
   }
  }
 }

 /**
  * Clears session values first, then sets the shared value to unchecked or ""; a
  * ValidationException on "" is ignored.
  */
 protected void clearInput(WInput input) {
  releaseSessionValues(input);
  if (input instanceof WCheckBox) {
   ((WCheckBox)input).setSelected(false);
  } else {
   try {
    input.setValue("");
   } catch (ValidationException ve) {
   }
  }
  WebAppActivator.notifyChannel();
 }

 // ------------------------------------------------------------------------
 // string utility functions
 protected void setLocalValue(WInput input, ConfigNode confNode,  String resourceType, String resourceKey, String defaultResourceKey, Object[] args, String defaultText) {
  // The config property is taken from the input's name, and the stored value must be a String or
  // the cast throws.
  if (args != null) ((WResource)input).setArgs(args);
  String configProperty = input.getName();
  String configValue = null;
  if (confNode != null) configValue = (String)confNode.getProperty(configProperty);
  initComponentLocaleValue(input, configProperty, configValue, resourceType, resourceKey, defaultResourceKey, defaultText);
 }

 /**
  * Reads the stored string through the property's config tree and hands it on, without a default,
  * for display.
  */
 protected void initWebLocaleProperty(String webPropertyKey, String resourceType, String resourceKey, String defaultResourceKey, String defaultText) {
  WebProperty webProperty = getWebProperty(webPropertyKey);
  String configProperty = webProperty.getConfigProperty();
  String[] configTree = webProperty.getConfigTree();
  WInput wComp = webProperty.getWComponent();
  String value = getConfigStringValue(configTree, configProperty, null);
  initComponentLocaleValue(wComp, configProperty, value, resourceType, resourceKey, defaultResourceKey, defaultText);
 }

 /**
  * A stored value is shown as literal text with no resource type. Otherwise the input always shows
  * "$use_defaults" under this.resourceType; the locale lookup only changes the debug message, and
  * the passed resource arguments are overwritten.
  */
 protected void initComponentLocaleValue(WResource wComp, String configProperty, String configValue, String resourceType, String resourceKey, String defaultResourceKey, String defaultText) {
  String value = configValue;
  if (value != null) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(configProperty).append(" found as config node value.").toString());
   }
   setComponentLocaleValue(wComp, null, value);
   return;
  }
  resourceType = this.resourceType;
  resourceKey = USE_DEFAULT_KEY;
  value = getLocaleProperty(resourceType, resourceKey);
  if (value != null) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(configProperty).append(" found as locale property.").toString());
   }
   setComponentLocaleValue(wComp, this.resourceType, new StringBuffer().append("$").append(resourceKey).toString());
   return;
  }
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(configProperty).append(" NOT found as locale property.").toString());
  }
  setComponentLocaleValue(wComp, this.resourceType, new StringBuffer().append("$").append(resourceKey).toString());
 }

 /**
  * Like initComponentLocaleValue without the locale lookup: it shows the stored text or
  * "$use_defaults".
  */
 protected void updateComponentLocaleValue(WResource wComp, String configProperty, String configValue) {
  String value = configValue;
  if (value != null) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(configProperty).append(" found as config node value.").toString());
   }
   setComponentLocaleValue(wComp, null, value);
   return;
  }
  String resourceKey = USE_DEFAULT_KEY;
  if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(configProperty).append(" set default text").toString());
  }
  setComponentLocaleValue(wComp, resourceType, new StringBuffer().append("$").append(resourceKey).toString());
 }

 /**
  * The resource type is set before the text; a null resource type goes with literal text. A
  * ValidationException is printed and the text is left as it was.
  */
 protected void setComponentLocaleValue(WResource wComp, String resourceType, String value) {
  try {
   wComp.setResourceType(resourceType);
   if (wComp instanceof WInput) {
    ((WInput)wComp).setValue(value);
   } else if (wComp instanceof WLabel) {
    ((WLabel)wComp).setText(value);
   }
  } catch (ValidationException e) {
   e.printStackTrace();
  }
 }

 // ------------------------------------------------------------------------
 // list manipulation functions
 protected void addOption(WComboBox list, int componentId, String optionName, String optionValue) {
  // Uses "$list_items" as the option text, with the value passed as the option's argument.
  addOption(list, componentId, optionName, optionValue, "$list_items");
 }

 /**
  * The option joins the list before it is styled, so the channel is notified after each step; a
  * failure to set the value is logged and the option stays in the list.
  */
 protected void addOption(WComboBox list, int componentId, String optionName, String optionValue, String optionText) {
  WOption option = new WOption(componentId, ConfigUtils.fromPool(new StringBuffer().append(instanceId).append("").toString()));
  list.addOption(option);
  WebAppActivator.notifyChannel();
  ((WComponent)option).setCssClass("option");
  WebAppActivator.notifyChannel();
  ((WResource)option).setResourceType(resourceType);
  ((WInput)option).setName(optionName);
  ((WSelect)option).setText(optionText);
  ((WResource)option).setArgs(new String[] {optionValue});
  try {
   ((WInput)option).setValue(optionValue);
  } catch (ValidationException e) {
   e.printStackTrace();
   Logger.error(new StringBuffer().append("Error in setValue of select list. Option id: ").append(((WInput)option).getName()).append(" ").append(((WComponent)option).getInstanceId()).toString());
  }
  WebAppActivator.notifyChannel();
 }

 //----------------------------------------------------------------------------
 public static void xmlExport(ConfigNode node, String fileName) throws IOException {
  // An IOException from opening the file reaches the caller, while a failure on close is ignored;
  // the finally block closes the stream whether or not writing succeeds.
  System.out.println(new StringBuffer().append("\r\n---------------- export XML to ").append(fileName).append(" --------------").toString());
  FileOutputStream fout = null;
  try {
   fout = new FileOutputStream(fileName);
   ConfigNode.toXML(node, fout);
  } finally {
   if (fout != null) try { fout.close(); } catch (Exception e) {}
  }
 }

 /**
  * Sends a script that points the content frame at fullAlias, which reloads this instance's page.
  */
 protected void reloadPage() {
  String reload = new StringBuffer().append("<script>top.main.content.location='").append(fullAlias).append("';</script>").toString();
  SessionHandler.sendToChannel(reload);
 }

 /**
  * Removes the options from last to first, notifies the channel, then releases them and resets the
  * combobox, so each option leaves the list before it is released.
  */
 protected void releaseComboBoxOptions(WComboBox comboBox) {
  WInput[] options = comboBox.getOptions();
  if (options != null && options.length > 0) {
   WInput option;
   Vector optionsToRelease = new Vector();
   for (int i = options.length; i-- > 0;) {
    option = options[i];
    if (option != null) {
     comboBox.removeOption((WOption)option);
     optionsToRelease.addElement(option);
    }
   }
   WebAppActivator.notifyChannel();
   for (int i = 0; i < optionsToRelease.size(); i++) {
    option = (WInput)optionsToRelease.elementAt(i);
    option.release();
   }
   comboBox.resetOptions();
   WebAppActivator.notifyChannel();
  }
 }

 /**
  * Debug print of each non-null option's index and component id.
  */
 private void dumpOptionsArray(WInput[] options) {
  if (options != null) {
   WInput option;
   for (int i = 0; i < options.length; i++) {
    option = options[i];
    if (option != null) {
     System.out.println(new StringBuffer().append("[").append(i).append("] ").append(((WComponent)option).getComponentId()).toString());
    }
   }
  }
 }

 /**
  * Debug print of the combobox id, one change-mask bit, its page aliases and its current, added
  * and removed options.
  */
 private void dumpOptions(WComboBox comboBox) {
  System.out.println("====================================");
  System.out.println(new StringBuffer().append(((WComponent)comboBox).getComponentId()).append(" OPTION MASK : ").append((((WComponent)comboBox).getChangeMask() & 0x800000L) != 0L).toString());
  java.util.Enumeration pages = ((WComponent)comboBox).getAllPageAliases();
  System.out.print("pages: ");
  if (pages != null) {
   while (pages.hasMoreElements()) {
    System.out.print(new StringBuffer().append(pages.nextElement()).append(", ").toString());
   }
  } else System.out.print(" NONE");
  System.out.println("");
  System.out.println("All    Options");
  dumpOptionsArray(comboBox.getOptions());
  System.out.println("Added  Options");
  dumpOptionsArray(comboBox.getAddedOptions());
  System.out.println("Remove Options");
  dumpOptionsArray(comboBox.getRemovedOptions());
  System.out.println("====================================");
 }

 /**
  * Checkboxes and radios both get RADIO_CSS_CLASS; an input of any other type gets "" and a log
  * line.
  */
 protected String getCssStyle(WInput input)
 {
  String mainCssClass;
  if (input instanceof WCheckBox)
  {
   mainCssClass = RADIO_CSS_CLASS;
  } else if (input instanceof WRadio)
  {
   mainCssClass = RADIO_CSS_CLASS;
  } else if (input instanceof WTextField)
  {
   mainCssClass = TEXT_CSS_CLASS;
  } else if (input instanceof WComboBox)
  {
   mainCssClass = SELECT_CSS_CLASS;
  } else
  {
   System.out.println(new StringBuffer().append("[WEB] NO css style for: ").append(input.getClass().getName()).toString());
   mainCssClass = "";
  }
  return mainCssClass;
 }

 /**
  * Per-session variant: a disabled text field, for example, gets the class "text disable" for that
  * session only.
  */
 protected void setEnabled(WInput input, boolean enabled, String sessionId) 
 {
  ((WComponent)input).setEnabled(enabled, sessionId);
  String mainCssClass = getCssStyle(input);
  if (enabled)
  {
   ((WComponent)input).setCssClass(mainCssClass, sessionId);
  } else
  {
   ((WComponent)input).setCssClass(new StringBuffer().append(mainCssClass).append(" ").append(DISABLE_CSS_CLASS).toString(), sessionId);
  }
  WebAppActivator.notifyChannel();
 }

 /**
  * Shared variant of setEnabled: it changes the enabled state and class for every session that has
  * no value of its own.
  */
 protected void setEnabled(WInput input, boolean enabled)
 {
  ((WComponent)input).setEnabled(enabled);
  String mainCssClass = getCssStyle(input);
  if (enabled)
  {
   ((WComponent)input).setCssClass(mainCssClass);
  } else
  {
   ((WComponent)input).setCssClass(new StringBuffer().append(mainCssClass).append(" ").append(DISABLE_CSS_CLASS).toString());
  }
  WebAppActivator.notifyChannel();
 }

 //----------------------------------------------------------------------------
 // User level functions.
 protected void initUserLevelComboBox(WComboBox combo, int optionsStartIndex) throws ValidationException {
  // Builds the options from the CP-PIN levels, with labels from [1] and values from [0], before
  // registering "USER_LEVEL" with a Byte default of 0 and range 0..8.
  String[][] userLevels = getUserLevels();
  createComboboxItemsKeys(combo, "pin", optionsStartIndex, ConfigUtils.fromPool(new StringBuffer().append(instanceId).append("").toString()), userLevels[1], userLevels[0]);
  initIntegerComponent("USER_LEVEL", new Byte("0"), 0, 8, combo);
 }

 /**
  * Rebuilds the options, then clears session values and reloads the stored level, so the selection
  * matches the new option set.
  */
 protected void updateUserLevelComboBox(WComboBox combo, int optionsStartIndex) {
  releaseComboBoxOptions(combo);
  try {
   String[][] userLevels = getUserLevels();
   createComboboxItemsKeys(combo, "pin", optionsStartIndex, ConfigUtils.fromPool(new StringBuffer().append(instanceId).append("").toString()), userLevels[1], userLevels[0]);
  } catch (ValidationException ve) {
  }
  releaseSessionValues(combo);
  updateComponentValue(getWebProperty(combo));
  WebAppActivator.notifyChannel();
 }

 /**
  * Returns values in [0] and labels in [1]; both arrays are empty when the CP-PIN config is
  * missing. Level "0" is always added even with no LEVEL0 node, and LEVEL1..LEVEL8 only when
  * present. Example: LEVEL0 and LEVEL2 give values {"0","2"}.
  */
 protected String[][] getUserLevels() {
  String[][] userLevels = new String[2][0];
  String label;
  ConfigNode child;
  CPConfigurable config = WebAppActivator.getCPConfigurable("CP-PIN", -1);
  ConfigNode accessPinConfiguration = config != null ? config.getConfig() : null;
  if (config != null && accessPinConfiguration != null) {
   Vector levels = new Vector(10);
   Vector labels = new Vector(10);
   child = accessPinConfiguration.getChild("LEVEL0");
   label = getUserLevelLabel(child, 0);
   levels.addElement("0");
   labels.addElement(label);
   for (int i = 1; i < 9; i++) {
    child = accessPinConfiguration.getChild(new StringBuffer().append("LEVEL").append(i).toString());
    if (child != null) {
     // node name without the "LEVEL" prefix
     levels.addElement(ConfigUtils.fromPool(child.getName().substring(5)));
     label = getUserLevelLabel(child, i);
     labels.addElement(label);
    }
   }
   userLevels[0] = new String[levels.size()];
   levels.toArray(userLevels[0]);
   userLevels[1] = new String[labels.size()];
   labels.toArray(userLevels[1]);
  }
  return userLevels;
 }

 /**
  * Uses the node's "$NAME" property, else "$user_level_option" followed by the index, for example
  * "$user_level_option3".
  */
 protected String getUserLevelLabel(ConfigNode child, int index) {
  String value = null;
  if (child != null) value = (String)child.getProperty("$NAME");
  if (value == null) value = new StringBuffer().append("$user_level_option").append(index).toString();
  return ConfigUtils.fromPool(value);
 }

 //----------------------------------------------------------------------------
 // Share functions
 protected void initShareListComboBox(String[][] shareList, WComboBox combo, int optionsStartIndex) throws ValidationException {
  // Expects shareList in the layout of getShareList, with labels in [0] and values in [1].
  createComboboxItemsKeys(combo, "CP-FILE", optionsStartIndex, new StringBuffer().append(instanceId).append("").toString(), shareList[0], shareList[1]);
 }

 /**
  * Rebuilds the options, then clears session values and reloads the stored choice.
  */
 protected void updateShareListComboBox(String[][] shareList, WComboBox combo, int index) {
  releaseComboBoxOptions(combo);
  try {
   initShareListComboBox(shareList, combo, index);
  } catch (ValidationException ve) {
  }
  releaseSessionValues(combo);
  updateComponentValue(getWebProperty(combo));
  WebAppActivator.notifyChannel();
 }

 //----------------------------------------------------------------------------
 // Sound functions
 protected void initSoundListComboBox(WComboBox combo, int optionsStartIndex) throws ValidationException {
  // Labels copy the values except the first, which shows "$no_sound"; readSoundValues always puts
  // "" first, so index 0 exists.
  String[] filesValues, filesLabels;
   filesValues = readSoundValues();
   filesLabels = filesValues.clone();
   filesLabels[0] = "$no_sound";
   createComboboxItemsKeys(combo, "sysprefs", optionsStartIndex,
                           ConfigUtils.fromPool(new StringBuffer().append(instanceId).append("").toString()), filesLabels, filesValues);
 }

 /**
  * Rebuilds the options, then clears session values and reloads the stored sound.
  */
 protected void updateSoundListComboBox(WComboBox combo, int optionsStartIndex) {
  releaseComboBoxOptions(combo);
  try {
   initSoundListComboBox(combo, optionsStartIndex);
  } catch (ValidationException ve) {
  }
  releaseSessionValues(combo);
  updateComponentValue(getWebProperty(combo));
  WebAppActivator.notifyChannel();
 }

 /**
  * Scans "<mbs.storage.root or storage>/resources/sounds". A missing or empty directory gives
  * {""}; otherwise the result is "" followed by every entry name in the order listFiles returns.
  */
 private String[] readSoundValues(){
  File dir = new File(new StringBuffer().append(System.getProperty("mbs.storage.root", "storage")).append("/resources/sounds").toString());
  File[]  list = dir.listFiles();
  if (list == null || list.length == 0){
   return new String[] { "" };
  }
  Vector files = new Vector(list.length);
  files.addElement(""); // no sound value
  for (int i=0; i<list.length; i++) {
   files.addElement(list[i].getName());
  }
  String[] names = new String[files.size()];
  files.toArray((java.lang.Object[]) names);
  return names;
 }

 //----------------------------------------------------------------------------
 // returns [0] share labels, [1] share values
 protected String[][] getShareList() {
  // Starts with an empty entry, then adds SHARE1..SHARE10 when present. USB and SD follow when
  // their enable flags are true or absent, even with no CP-FILE config. Example: with no CP-FILE,
  // values are {"", "USB", "SD"} and labels are {"", "$STORAGE_USB", "$STORAGE_SD"}.
  String[][] shareNames = new String[2][];
  Vector shares = new Vector(11);
  Vector labels = new Vector(11);
  shares.addElement("");
  labels.addElement("");
  CPConfigurable fileCP = WebAppActivator.getCPConfigurable("CP-FILE", -1);
  ConfigNode cpFileConfiguration = null;
  if (fileCP != null) {
   cpFileConfiguration = fileCP.getConfig();
   for (int i = 1; cpFileConfiguration != null && i < 11; i++) {
    ConfigNode child = cpFileConfiguration.getChild(new StringBuffer().append("SHARE").append(i).toString());
    if (child != null) {
     String shareName = getShareListLabel(child, i);
     shares.addElement(ConfigUtils.fromPool(new StringBuffer().append("SHARE").append(i).toString()));
     labels.addElement(shareName);
    }
   }
  }
  boolean usbEnabled = getBooleanValue(cpFileConfiguration, "STORAGE_USB_ENABLE", true);
  if (usbEnabled) {
   String shareName = cpFileConfiguration != null ? (String)cpFileConfiguration.getProperty("STORAGE_USB") : null;
   if (shareName == null) shareName = "$STORAGE_USB";
   shares.addElement("USB");
   labels.addElement(shareName);
  }
  boolean sdEnabled = getBooleanValue(cpFileConfiguration, "STORAGE_SD_ENABLE", true);
  if (sdEnabled) {
   String shareName = cpFileConfiguration != null ? (String)cpFileConfiguration.getProperty("STORAGE_SD") : null;
   if (shareName == null) shareName = "$STORAGE_SD";
   shares.addElement("SD");
   labels.addElement(shareName);
  }
  shareNames[0] = new String[labels.size()];
  labels.toArray(shareNames[0]);
  shareNames[1] = new String[shares.size()];
  shares.toArray(shareNames[1]);
  return shareNames;
 }

 /**
  * Prefers the node's NET_SHARE_NAME, else locale text for "SHARE<i>.NET_SHARE_NAME", else
  * "SHARE<i>"; either fallback gets a "$" prefix, so index 3 with no locale text gives "$SHARE3".
  */
 protected String getShareListLabel(ConfigNode child, int index) {
  String value = null;
  if (child != null) value = (String)child.getProperty("NET_SHARE_NAME");
  if (value == null) {
   value = getLocaleProperty("CP-FILE", new StringBuffer().append("SHARE").append(index).append(".").append("NET_SHARE_NAME").toString());
   if (value == null) value = new StringBuffer().append("SHARE").append(index).toString();
   value = new StringBuffer().append("$").append(value).toString();
  }
  return ConfigUtils.fromPool(value);
 }

 /**
  * Applies labels in order to the non-null options, so option values are unchanged; it stops when
  * the labels run out, and any extra options keep their text.
  */
 protected void updateComboLabels(WComboBox combo, String[] labels) {
  WInput[] options = combo.getOptions();
  if (options != null) {
   int index = 0;
   for (int i = 0; i < options.length; i++) {
    if (options[i] != null) {
     ((WOption)options[i]).setText(labels[index]);
     index++;
     if (index >= labels.length) break;
    }
   }
   WebAppActivator.notifyChannel();
  }
 }

 /**
  * Code 1 looks up "error.1.text" in "webaccess" and shows the key itself when the text is
  * missing.
  */
 protected void showErrorMsg(byte errorCode) {
  String errorKey = new StringBuffer().append("error.").append(errorCode).append(".text").toString();
  String errorText = WebAppActivator.getLocaleString("webaccess", errorKey);
  if (errorText != null) {
   showErrorMsg(errorText);
  } else {
   System.out.println(new StringBuffer().append("Error text not found! '").append(errorKey).append("'").toString());
   showErrorMsg(errorKey);
  }
 }

 /**
  * Same fallback as showErrorMsg(byte), with the caller's resource type and key.
  */
 protected void showErrorMsg(String resourceType, String errorKey) {
  String errorText = WebAppActivator.getLocaleString(resourceType, errorKey);
  if (errorText != null) {
   showErrorMsg(errorText);
  } else {
   System.out.println(new StringBuffer().append("Error text not found! '").append(errorKey).append("'").toString());
   showErrorMsg(errorKey);
  }
 }

 /**
  * Both texts are joined with a space; if either is missing, the alert shows errorPropKey alone.
  */
 protected void showErrorMsg(String resourceType, String errorPropKey, byte errorCode) {
  String errorText = WebAppActivator.getLocaleString(resourceType, errorPropKey);
  String errorKey2 = new StringBuffer().append("error.").append(errorCode).append(".text").toString();
  String errorText2 = WebAppActivator.getLocaleString("webaccess", errorKey2);
  String js;
  if (errorText != null && errorText2 != null) {
   js = new StringBuffer().append("<script>alert(\"").append(errorText).append(" ").append(errorText2).append("\");</script>").toString();
   SessionHandler.sendToChannel(js);
  } else {
   System.out.println("Error text not found!");
   System.out.println(new StringBuffer().append("errorText: ").append(errorText).toString());
   System.out.println(new StringBuffer().append("errorText2: ").append(errorText2).toString());
   js = new StringBuffer().append("<script>alert(\"").append(errorPropKey).append("\");</script>").toString();
   SessionHandler.sendToChannel(js);
  }
 }

 /**
  * Places the message inside a JavaScript alert call within a script tag and sends it to the
  * channel.
  */
 protected void showErrorMsg(String errorMessage) {
  String js = new StringBuffer().append("<script>alert(\"").append(errorMessage).append("\");</script>").toString();
  SessionHandler.sendToChannel(js);
 }

 //---------------------------------------------------------------------------- 
 // hooks for additional configs
 private void registerAddConfigHandler(){
  // Registers an EventHandler service for the given topics only when the hook returns any; bc must
  // already be set.
  String[] addConfigHandlerTopic = getAdditionalConfigTopic();
  if (addConfigHandlerTopic != null) {
   addConfigHandler = new AddConfigHandler(this);
   Hashtable props = new Hashtable(2);
   props.put("event.topics", addConfigHandlerTopic);
   if (Logger.isDebugOn()) Logger.debug("Register additional handler");
   addConfigHandlerReg = bc.registerService(EventHandler.class.getName(), addConfigHandler, props);
  }
 }

 /**
  * Safe to call when nothing was registered, as the null checks skip each part.
  */
 private void unregisterAddConfigHandler(){
  if (addConfigHandlerReg != null) {
   addConfigHandlerReg.unregister();
  }
  if(addConfigHandler != null) {
   addConfigHandler.release();
   addConfigHandler = null;
  }
 }

 /**
  * Null means no additional topics and no handler registration.
  */
 protected String[] getAdditionalConfigTopic() {
  return null;
 }

 /**
  * Only CP_PIN_CONFIG is handled, and only the labels of userLevelComboBox change; option values
  * stay as they were.
  */
 protected void additionalConfigurationUpadated(String topic){
  if (topic.equals(CP_PIN_CONFIG)) {
   if (userLevelComboBox != null) {
    String[][] userLevels = getUserLevels();
    updateComboLabels(userLevelComboBox, userLevels[1]);
   }
  }
 }

 //----------------------------------------------------------------------------
 // list combobox utilities
 //----------------------------------------------------------------------------
 protected void initList(int optionsStartIndex, WComboBox combo, int firstIndex, String configPrefix, ConfigNode tempNode) {
  // Rebuilds the combobox with one option per temp child, with values firstIndex, firstIndex+1 and
  // so on, and ids optionsStartIndex+i. Example: firstIndex 1 with three children gives values
  // "1","2","3"; this matches the consecutive numbering of createTempConfig.
  releaseComboBoxOptions(combo);
  combo.removeValueSessionValues(); // remove session values for local list
  int optionsCount = tempNode.getChildrenCount();
  int value = firstIndex;
  for(int i=0; i < optionsCount; i++){
   addOption(combo, optionsStartIndex + i, new StringBuffer().append(configPrefix).append(value).toString(),  ConfigUtils.fromPool(new StringBuffer().append("").append(value).toString()));
   value++;
  }
 }

 /**
  * Selects the item for this session, then fills the sub-components from the matching temp node.
  */
 protected void selectListItem(WComboBox combo, String configPrefix, String selectedIndex, ConfigNode tempNode, WInput[] subComponents, String sessionId) {
  try {
   combo.setValue(ConfigUtils.fromPool(new StringBuffer().append("").append(selectedIndex).toString()), sessionId);
  } catch (ValidationException ve) {
  }
  updateSubComponents(combo, configPrefix, selectedIndex, tempNode, subComponents, sessionId);
 }

 /**
  * The node name is the prefix plus the selected index, for example "ITEM" and "2" give "ITEM2".
  */
 protected void updateSubComponents(WComboBox combo, String configPrefix, String selectedIndex, ConfigNode tempNode, WInput[] subComponents, String sessionId) {
  ConfigNode subConfigNode = tempNode.getChild(new StringBuffer().append(configPrefix).append(selectedIndex).toString());
  updateSubComponents(combo, subConfigNode, subComponents, sessionId);
 }

 /**
  * A missing node throws IllegalArgumentException. Locale properties take text, and all other
  * properties take values or defaults.
  */
 protected void updateSubComponents(WComboBox combo, ConfigNode subConfigNode, WInput[] subComponents, String sessionId) {
  if (subConfigNode == null) {
   throw new IllegalArgumentException("Can not select. ConfigNode is null!");
  }
  WInput input;
  WebProperty webProperty;
  for (int i = 0; i < subComponents.length; i++) {
   input = subComponents[i];
   webProperty = getWebProperty(input);
   if (webProperty.isLocaleProperty()) {
    setSubComponentLocaleValue(subConfigNode, webProperty, sessionId);
   } else {
    setSubComponentValue(subConfigNode, webProperty, sessionId);
   }
  }
 }

 /**
  * Adding to an empty list enables the sub-components first. The new node has no properties, so
  * selecting it shows defaults; its option id is optionsStartIndex+addIndex.
  */
 protected void addListItem(int optionsStartIndex, WComboBox combo, String configPrefix, int addIndex, ConfigNode tempNode, WInput[] subComponents, String sessionId) {
  if (tempNode.getChildrenCount() == 0) {
   setEnabledSubComponents(subComponents, true, sessionId);
  }
  ConfigNode newNode = new ConfigNode();
  newNode.setName(ConfigUtils.fromPool(new StringBuffer().append(configPrefix).append(addIndex).toString()));
  tempNode.addChild(newNode);
  addOption(combo, optionsStartIndex + addIndex, new StringBuffer().append(configPrefix).append(addIndex).toString(), ConfigUtils.fromPool(new StringBuffer().append("").append(addIndex).toString()));
  selectListItem(combo, configPrefix, ConfigUtils.fromPool(new StringBuffer().append("").append(addIndex).toString()), tempNode, subComponents, sessionId);
 }

 /**
  * Removes the node, then the option whose value equals the index, notifying before release.
  * Removing the last item clears and disables the sub-components.
  */
 protected void removeListItem(WComboBox combo, String configPrefix, int removeIndex, ConfigNode tempNode, WInput[] subComponents, String sessionId) {
  ConfigNode removeNode = tempNode.getChild(new StringBuffer().append(configPrefix).append(removeIndex).toString());
  if (removeNode == null) {
   throw new IllegalArgumentException("Can not remove. ConfigNode is null!");
  }
  tempNode.remove(removeNode);
  WInput[] options = combo.getOptions();
  WOption option = null;
  String removeValue = new StringBuffer().append("").append(removeIndex).toString();
  for (int i = 0; i < options.length; i++) {
   if (options[i] != null) {
    String value = (String)options[i].getValue();
    if (removeValue.equals(value)) {
     option = (WOption)options[i];
     break;
    }
   }
  }
  if (option != null) {
   combo.removeOption(option);
   WebAppActivator.notifyChannel();
   option.release();
  }
  // Selects removeIndex-1, or the first remaining item when there is no previous one.
  if (tempNode.getChildrenCount() > 0) { // select the previous item
   // Example: removing 3 while ITEM2 exists selects "2"; removing 1 finds no ITEM0, so the first
   // remaining child's name minus the prefix is used.
   String selectIndex = new StringBuffer().append("").append(removeIndex - 1).toString();
   if (tempNode.getChild(new StringBuffer().append(configPrefix).append(selectIndex).toString()) == null) {
    selectIndex = tempNode.getChildAt(0).getName().substring(configPrefix.length());
   }
   selectListItem(combo, configPrefix, selectIndex, tempNode, subComponents, sessionId);
  } else {
   setEnabledSubComponents(subComponents, false, sessionId);
  }
 }

 /**
  * sessionId is not used here; enabling and clearing both change the shared state, and control
  * inputs follow their checkbox's shared selection.
  */
 protected void setEnabledSubComponents(WInput[] subNodeComponents, boolean enabled, String sessionId) 
 {
  if (enabled)
  {
   for (int i = 0; i < subNodeComponents.length; i++) {
    WebProperty webProperty = getWebProperty(subNodeComponents[i]);
    if (webProperty.isControlInput())
    {
      boolean controlCheckBoxChecked = ((WSelect) getContolCheckBox(webProperty.getName())).isSelected();
      setEnabled(subNodeComponents[i], !controlCheckBoxChecked);
    } else
    {
      setEnabled(subNodeComponents[i], true);
    }
   }
  } else
  {
   for (int i = 0; i < subNodeComponents.length; i++) {
    clearInput(subNodeComponents[i]);
    setEnabled(subNodeComponents[i], false);
   }
  }
  WebAppActivator.notifyChannel();
 }

 //----------------------------------------------------------------------------
 protected void setSubComponentLocaleValue(ConfigNode configNode, WebProperty webProperty, String sessionId)
 {
  // Reads a String from the node; a null node leaves the value null, which shows the use-defaults
  // text.
  WInput comp = webProperty.getWComponent();
  String configProperty = webProperty.getConfigProperty();
  String propertyValue = null;
  if (configNode != null) {
   propertyValue = (String)configNode.getProperty(configProperty);
  }
  setSubComponentLocaleValue(comp, configProperty, propertyValue, sessionId);
 }

 /**
  * A missing value shows "$use_defaults" for this session; a ValidationException is ignored.
  */
 private void setSubComponentLocaleValue(WInput comp, String propertyName, String propertyValue, String sessionId) {
  if (propertyValue == null) {
   if (Logger.isDebugOn()) {
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(propertyName).append(" NOT found as config node value.").toString());
   }
   propertyValue = "$use_defaults";
  } else if (Logger.isDebugOn()) {
   System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("] ").append(propertyName).append(" found as config node value.").toString());
  }
  try {
   comp.setValue(propertyValue, sessionId);
  } catch(ValidationException ve) {
  }
 }

 protected void setSubComponentValue(ConfigNode configNode, WebProperty webProperty, String sessionId)
 {
  // Control checkboxes are skipped here; their state is set when their paired control input is
  // handled.
  if (webProperty.isControlCheckBox()) return;
  
  Object value = null;
  if (configNode != null) {
   value = configNode.getProperty(webProperty.getConfigProperty());
   if (value == null) value = webProperty.getDefaultValue();
  } else
  {
   value = webProperty.getDefaultValue();
  }
  String newValue = value.toString();
  WInput comp = webProperty.getWComponent();
  String webName = webProperty.getName();
  if (comp instanceof WCheckBox)
  {
   ((WCheckBox)comp).setSelected(newValue, sessionId);
  } else {

   // Per-session form of updateControlInput: "0" disables the input, checks its box and swaps in
   // the minimum or default.
   if (webProperty.isControlInput()) {
    WInput controlCheckBox = getContolCheckBox(webName);
    releaseSessionValues(controlCheckBox);
    if ("0".equals(newValue))
    {
     Validator validator = webProperty.getValidator();
     if (validator instanceof IntegerMinMaxValidator
             && "0".equals(new StringBuffer().append(webProperty.getDefaultValue()).append("").toString()))
     {
      newValue = new StringBuffer().append(((IntegerMinMaxValidator) validator).getMinimum()).append("").toString();
     } else
     {
      newValue = getWebDefaultValueAsString(webProperty);
     }

     setEnabled(comp, false, sessionId);
     ((WSelect) controlCheckBox).setSelected(true, sessionId);
    } else
    {
     setEnabled(comp, true, sessionId);
     ((WSelect) controlCheckBox).setSelected(false, sessionId);
    }
   }
   // The hook gets the raw stored object, so its result replaces any value substituted above.
   if (webProperty.isFormatable()) {
    if (Logger.isDebugOn()) {
     System.out.println(new StringBuffer().append("[").append(appType).append("] convertToWebValue(").append(webName).append(",").append(value).append(")").append(value.getClass().getName()).toString());
    }
    newValue = convertToWebValue(webName, value);
    if (Logger.isDebugOn()) {
     System.out.println(new StringBuffer().append(" '").append(newValue).append("'").toString());
    }
   }
   try {
    comp.setValue(newValue, sessionId);
   } catch (ValidationException e) {
   }
   if (Logger.isDebugOn()) {
    Object defaultValue = getWebDefaultValue(webProperty);
    System.out.println(new StringBuffer().append("[WebApp] [").append(appType).append("]").append(" *UPDATE ").append(webName).append("=").append(newValue).append("\r\n default=").append(defaultValue).append(" ;").append(defaultValue.getClass().getName()).append("\r\n componentId ").append(((WComponent)webProperty.getWComponent()).getComponentId()).toString());
   }

  }
 }

 /**
  * Looks up prefix plus index in the temp node; when no such node exists, nothing is updated.
  */
 protected void updateSubComponentValue(String configPrefix, String selectedIndex, ConfigNode tempNode, WInput cmp, String value, String sessionId) {
  String nodeName = new StringBuffer().append(configPrefix).append(selectedIndex).toString();
  ConfigNode configNode = tempNode.getChild(nodeName);
  if (configNode != null) {
   updateSubComponentValue(configNode, cmp, value, sessionId);
  }
 }

 /**
  * Writes one edited sub-component value into the temp node, with the same keep-or-remove rule as
  * formSubmitted. For a control checkbox it stores the paired input's value, "0" when checked.
  * Example: default "30" with the box checked stores 0; unchecked with "30" removes it.
  */
 protected void updateSubComponentValue(ConfigNode configNode, WInput cmp, String value, String sessionId) {
  WebProperty webProperty = getWebProperty(cmp);
  String configProperty = webProperty.getConfigProperty();
  if (webProperty.isControlCheckBox())
  {
   String controlCheckBoxName = webProperty.getName();
   // Strips the six-character "_CHECK" suffix to find the paired input.
   String controlInputProperty =  controlCheckBoxName.substring(0, controlCheckBoxName.length() - 6);
   WebProperty controlInputWebProperty = getWebProperty(controlInputProperty);
   String controlValue = getFormValue(controlInputWebProperty.getWComponent(), sessionId);
   String defaultValue = getWebDefaultValueAsString(controlInputWebProperty);
   if ("true".equals(value))
   {
    controlValue = "0";
   }
   if (controlValue != null
           && !controlValue.equals(defaultValue)) {
    configNode.setProperty(controlInputProperty, createConfigProperty(controlInputWebProperty, controlValue));
   } else
   {
    configNode.remove(controlInputProperty);
   }
  } else
  {
   // Like formSubmitted, but an empty locale text also counts as use-defaults and becomes null.
   if (webProperty.isFormatable() && value != null) {
    if (Logger.isDebugOn()) {
      System.out.println(new StringBuffer().append("[").append(appType).append("] convertToPropertyValue(").append(webProperty.getName()).append(",").append(value).append(")").toString());
    }
    value = convertToPropertyValue(webProperty.getName(), value);
    if (Logger.isDebugOn()) {
      System.out.println(new StringBuffer().append(" '").append(value).append("'").toString());
    }
   }
   if (webProperty.isLocaleProperty()) {
    String defaultText = getLocaleProperty(resourceType, USE_DEFAULT_KEY);
    if (value != null && (value.length() == 0 || value.equals(defaultText))) {
     value = null;
    }
   }
   // The default is looked up with the config property name as the property key, so a property
   // must be registered under that name or IllegalArgumentException is thrown.
   String defaultValue = getWebDefaultValueAsString(configProperty);
   boolean required = webProperty.isRequired();
   boolean requiredIfDisable = webProperty.isRequiredIfDisable();
   if (value != null && (required || requiredIfDisable || !defaultValue.equals(value))) {
    configNode.setProperty(configProperty, createConfigProperty(webProperty, value));
   } else
   {
    if (!requiredIfDisable)
    {
     configNode.remove(configProperty);
    }
   }
   // A cleared locale value goes back to showing "$use_defaults" for this session.
   if (webProperty.isLocaleProperty() && value == null)
   {
    setSubComponentLocaleValue(webProperty.getWComponent(), webProperty.getName(), null, sessionId);
   }
  }
 }
}
