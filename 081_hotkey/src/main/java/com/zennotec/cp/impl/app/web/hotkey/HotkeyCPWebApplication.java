/*
 * Manages six hotkey name fields, each a label and text field bound to a web property NAME1 to
 * NAME6 under the configuration path appType/KEY1 to appType/KEY6. initComponents creates every
 * pair disabled and registers its property. updateDependentComponents then enables only keys whose
 * configuration node exists and loads their localized names. formSubmitted writes changed names
 * back for keys 1 to $NUM_HKEYS before the base class handles the submit. Both later methods look
 * up the NAME properties by name, so initComponents must run first.
 */
package com.zennotec.cp.impl.app.web.hotkey;

import com.zennotec.cp.app.web.BaseWebApplication;
import com.zennotec.cp.app.web.WebAppActivator;
import com.zennotec.cp.app.web.WebProperty;

import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WTextField;
import org.welnetra.services.wgui.event.ActionEvent;

public class HotkeyCPWebApplication extends BaseWebApplication {

    /**
     * Labels are kept in fields so that releaseComponents can release them; the text fields are
     * reached later through their web properties instead.
     */
    private WLabel key1NameLabel;

    private WTextField key1NameTextField;

    private WLabel key2NameLabel;

    private WTextField key2NameTextField;

    private WLabel key3NameLabel;

    private WTextField key3NameTextField;

    private WLabel key4NameLabel;

    private WTextField key4NameTextField;

    private WLabel key5NameLabel;

    private WTextField key5NameTextField;

    private WLabel key6NameLabel;

    private WTextField key6NameTextField;
    
    /**
     * Component ids are startIndex plus an offset, 2n-1 for the label and 2n for the field of key
     * n. With a start index of 14400, key 3 gets 14405 and 14406, the ids the Hotkey page renders
     * for its third pair.
     */
    public void initComponents(String appType, String webInstanceId) {

        // KEY 1
        this.key1NameLabel = new WLabel(this.startIndex+1);
        // The key number is passed to the label as its only argument.
        this.key1NameLabel.setArgs(new String[] {
                "1"
        });

        this.key1NameTextField = new WTextField(this.startIndex+2, webInstanceId);
        // Every field starts disabled; updateHotkeyName enables it only when its configuration
        // node exists.
        this.setEnabled(this.key1NameTextField, false);

        // With appType "CP-SYS-HKEY" this path becomes "CP-SYS-HKEY/KEY1".
        String key1NamePath = new StringBuffer().append(appType).append(
                "/KEY1").toString();
        // "NAME1" is the name later rebuilt as "NAME" + key by getWebProperty in updateHotkeyName
        // and setHotkeyName.
        WebProperty key1NameWeb = this.initTextComponent("NAME1", "",
                this.key1NameTextField, "NAME", key1NamePath);
        key1NameWeb.setRealProperty(false);

        // KEY 2
        this.key2NameLabel = new WLabel(this.startIndex+3);
        this.key2NameLabel.setArgs(new String[] {
                "2"
        });

        this.key2NameTextField = new WTextField(this.startIndex+4, webInstanceId);
        this.setEnabled(this.key2NameTextField, false);

        String key2NamePath = new StringBuffer().append(appType).append(
                "/KEY2").toString();
        WebProperty key2NameWeb = this.initTextComponent("NAME2", "",
                this.key2NameTextField, "NAME", key2NamePath);
        key2NameWeb.setRealProperty(false);

        // KEY 3
        this.key3NameLabel = new WLabel(this.startIndex+5);
        this.key3NameLabel.setArgs(new String[] {
                "3"
        });

        this.key3NameTextField = new WTextField(this.startIndex+6, webInstanceId);
        this.setEnabled(this.key3NameTextField, false);

        String key3NamePath = new StringBuffer().append(appType).append(
                "/KEY3").toString();
        WebProperty key3NameWeb = this.initTextComponent("NAME3", "",
                this.key3NameTextField, "NAME", key3NamePath);
        key3NameWeb.setRealProperty(false);

        // KEY 4
        this.key4NameLabel = new WLabel(this.startIndex+7);
        this.key4NameLabel.setArgs(new String[] {
                "4"
        });

        this.key4NameTextField = new WTextField(this.startIndex+8, webInstanceId);
        this.setEnabled(this.key4NameTextField, false);

        String key4NamePath = new StringBuffer().append(appType).append(
                "/KEY4").toString();
        WebProperty key4NameWeb = this.initTextComponent("NAME4", "",
                this.key4NameTextField, "NAME", key4NamePath);
        key4NameWeb.setRealProperty(false);

        // KEY 5
        this.key5NameLabel = new WLabel(this.startIndex+9);
        this.key5NameLabel.setArgs(new String[] {
                "5"
        });

        this.key5NameTextField = new WTextField(this.startIndex+10, webInstanceId);
        this.setEnabled(this.key5NameTextField, false);

        String key5NamePath = new StringBuffer().append(appType).append(
                "/KEY5").toString();
        WebProperty key5NameWeb = this.initTextComponent("NAME5", "",
                this.key5NameTextField, "NAME", key5NamePath);
        key5NameWeb.setRealProperty(false);

        // KEY 6
        this.key6NameLabel = new WLabel(this.startIndex+11);
        this.key6NameLabel.setArgs(new String[] {
                "6"
        });

        this.key6NameTextField = new WTextField(this.startIndex+12, webInstanceId);
        this.setEnabled(this.key6NameTextField, false);

        String key6NamePath = new StringBuffer().append(appType).append(
                "/KEY6").toString();
        WebProperty key6NameWeb = this.initTextComponent("NAME6", "",
                this.key6NameTextField, "NAME", key6NamePath);
        key6NameWeb.setRealProperty(false);

        // Called once, after all six pairs have been registered.
        WebAppActivator.notifyChannel();
        
    }

    protected void releaseComponents() {

        // The base class releases its own components first, then the six labels held here.
        super.releaseComponents();
        
        this.key1NameLabel.release();
        this.key2NameLabel.release();
        this.key3NameLabel.release();
        this.key4NameLabel.release();
        this.key5NameLabel.release();
        this.key6NameLabel.release();
        
    }

    /**
     * Keys above numKeys are not touched here, so they stay disabled as initComponents left them;
     * with the default of 4, keys 5 and 6 stay disabled.
     */
    protected void updateDependentComponents() {
        
        // When $NUM_HKEYS is not configured, four keys are assumed; a value above 6 would ask for a
        // NAME7 property that initComponents never creates.
        byte numKeys = this.getConfigByteValue("$NUM_HKEYS", (byte)4);

        for (int i = 1; i < numKeys + 1; i++) {
            this.updateHotkeyName(i);
        }
    }
        
    /**
     * Each key's name is saved in ascending order before super.formSubmitted(event) runs, so the
     * base handling comes after these writes.
     */
    public void formSubmitted(ActionEvent event) {

        String sessionId = event.getSessionId();
        byte numKeys = this.getConfigByteValue("$NUM_HKEYS", (byte)4);

        for (int i = 1; i < numKeys + 1; i++) {
            this.setHotkeyName(i, sessionId);
        }

        super.formSubmitted(event);
    }


    /**
     * Enables the field for one key and loads its localized name from the "CP-SYS-HKEY" resource
     * under "KEY<n>.NAME", falling back to "Default" and "<Hotkey>"; for key 2 the resource key is
     * "KEY2.NAME".
     */
    private void updateHotkeyName(int key) {
        WebProperty webProp = this.getWebProperty("NAME"
                + key);

        // A key counts as present only when a node exists for its configuration tree.
        boolean keyEnabled = this.getConfigNode(webProp.getConfigTree(), false) != null;

        WTextField wComp = (WTextField)webProp.getWComponent();

        if (keyEnabled) {
            this.setEnabled(wComp, true);
            String defaultResourceKey = "Default";

            this.initWebLocaleProperty(webProp.getName(), "CP-SYS-HKEY", new StringBuffer().append("KEY")
                    .append(key).append(".NAME").toString(),
                    defaultResourceKey, "<Hotkey>");
        } else {
            // Disabled explicitly so that a key whose node has gone since an earlier update does
            // not stay editable.
            this.setEnabled(wComp, false);
        }
    }
    
    /**
     * Stores the submitted name of one key, but only when its configuration node exists; absent
     * keys are ignored.
     */
    private void setHotkeyName(int key, String sessionId) {
        WebProperty webProp = this.getWebProperty("NAME"
                + key);

        boolean keyEnabled = this.getConfigNode(webProp.getConfigTree(), false) != null;
        WTextField wComp = (WTextField) webProp.getWComponent();

        if(keyEnabled) {
        	
	        String inputValue = ((WInput)wComp).getValue(sessionId).toString();
	        String defaultResourceKey = "Default";
	
	        // Read with the same resource key and fallbacks as updateHotkeyName, so the comparison
	        // below is against the value the field was filled with.
	        String currentValue = this.getConfigLocaleProperty(webProp.getName(), "CP-SYS-HKEY", new StringBuffer()
	                .append("KEY").append(key).append(".NAME").toString(),
	                defaultResourceKey, "<Hotkey>");
	
	        String defaultValue = webProp.getDefaultValue().toString();
	
	        // An unchanged value causes no configuration write.
	        if (currentValue.equals(inputValue)) {
	            return;
	        }
	
	        // If the user typed the localized "use_defaults" text, the input is treated as a
	        // request to go back to the default.
	        String defaultText = this.getLocaleProperty(resourceType,
	                "use_defaults");
	
	        if (inputValue != null && inputValue.equals(defaultText)) {
	            inputValue = null;
	        }
	
	        // A null input or one equal to the property's default removes the stored value instead
	        // of saving it. For example, with a default of "", clearing the field removes the
	        // property. Any other input is stored.
	        if (inputValue == null || defaultValue.equals(inputValue)) {
	            this.removeConfigProperty(webProp);
	        } else {
	            this.setConfigProperty(webProp, inputValue);
	        }
        }
    }

}
