/*
 * Describes one editable property: its name, the configuration property and slash-separated path
 * it maps to, a required default value, and flags for how it is shown and checked. The path is
 * split into segments once at construction and kept in configTree. An optional input component and
 * validator can be attached afterward. isValid combines the empty-value rule with the validator to
 * accept or reject a string.
 */
package com.zennotec.cp.app.web;

import java.util.StringTokenizer;

import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.validator.ValidationException;
import org.welnetra.services.wgui.validator.Validator;

public class WebProperty {

	private String name;
	protected String configProperty;
	private String configPath;
	private Object  defaultValue;
	private boolean realProperty;
	private boolean controlInput;
	private boolean controlCheckBox;
	private boolean formatable;
	private boolean localeProperty;
	private WInput wComponent;

	/**
	 * Segments of configPath as produced by pathToTree; null when configPath is null.
	 */
	protected String [] configTree;
	private Validator validator;
	private boolean allowEmpty;
	private boolean required;
	private boolean requiredIfDisable;

	public WebProperty(String name, Object defaultValue) {
		init(name, null, null, defaultValue);
	}

	public WebProperty(String name, String configProperty,
					   String configPath, Object defaultValue) {
		init(name, configProperty, configPath, defaultValue);
	}

	/**
	 * configProperty falls back to name when null. A null default value throws
	 * IllegalArgumentException. New properties start as real, optional and empty-allowed, with
	 * every other flag off.
	 */
	private void init(String name, String configProperty,
					  String configPath, Object defaultValue) {
		this.name = name;
		this.configProperty = configProperty == null ? name : configProperty;
		this.configPath = configPath;
		this.configTree = pathToTree(configPath);
		if (defaultValue == null)
			throw new IllegalArgumentException("No default value!");
		this.defaultValue = defaultValue;
		// default values
		this.realProperty = true;
		this.controlInput = false;
		this.controlCheckBox = false;
		this.formatable = false;
		this.localeProperty = false;
		this.allowEmpty = true;
		this.required = false;
		this.requiredIfDisable = false;
	}

	public String getName() {
		return this.name;
	}

	public String getConfigProperty() {
		return this.configProperty;
	}

	public String [] getConfigTree() {
		return this.configTree;
	}

	public String getConfigPath() {
		return configPath;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isRealProperty() {
		return this.realProperty;
	}

	public void setRealProperty(boolean realProperty) {
		this.realProperty = realProperty;
	}


	public void setControlInput(boolean controlInput) {
		this.controlInput = controlInput;
	}

	public boolean isControlInput() {
		return this.controlInput;
	}

	/**
	 * Also marks the property as not real, whatever the argument. Auto-update is switched on only
	 * for a component that is already set, so setWComponent must come first for it to take effect.
	 */
	public void setControlCheckBox(boolean controlCheckBox) {
		this.controlCheckBox = controlCheckBox;
		this.realProperty = false;
		if (wComponent != null)
			wComponent.setAutoUpdate(true);
	}

	public boolean isControlCheckBox() {
		return this.controlCheckBox;
	}

	public void setWComponent(WInput wComp) {
		this.wComponent = wComp;
	}

	public WInput getWComponent() {
		return wComponent;
	}

	public void setFormatable(boolean formatable) {
		this.formatable = formatable;
	}

	public boolean isFormatable() {
		return formatable;
	}

	public void setLocaleProperty(boolean localeProperty) {
		this.localeProperty = localeProperty;
	}

	public boolean isLocaleProperty() {
		return localeProperty;
	}

	public Validator getValidator() {
		return validator;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public void setAllowEmpty(boolean allowEmpty) {
		this.allowEmpty = allowEmpty;
	}

	public boolean isEmptyAllowed() {
		return this.allowEmpty;
	}

	/**
	 * An empty string is judged only by allowEmpty and never reaches the validator; null is not
	 * treated as empty. Without a validator any non-empty value passes. A ValidationException
	 * means invalid, and other exceptions from the validator are not caught.
	 */
	public boolean isValid(String value) {
		if ("".equals(value)) return allowEmpty;
		if (validator == null) return true;
		try {
			validator.validate(value);
			return true;
		} catch(ValidationException ve) {
			return false;
		}
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public boolean isRequired() {
		return this.required;
	}

	public void setRequiredIfDsable(boolean requiredIfDisable) {
		this.requiredIfDisable = requiredIfDisable;
	}

	public boolean isRequiredIfDisable() {
		return this.requiredIfDisable;
	}

	/**
	 * Each field goes on its own CRLF-terminated line; the default value is printed with its class
	 * name, and the component id is read through a cast to WComponent.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("[WEB Property] ").append("\r\n")
			.append("{name: ").append(name).append("}").append("\r\n")
			.append("{configProperty: ").append(this.configProperty).append("}").append("\r\n")
			.append("{configPath: ").append(this.configPath).append("}").append("\r\n")
			.append("{defaultValue: ").append(this.defaultValue.toString()).append(" ;").append(defaultValue.getClass().getName()).append("}").append("\r\n")
			.append("{realProperty: ").append(this.realProperty).append("}").append("\r\n")
			.append("{required: ").append(this.required).append("}").append("\r\n")
			.append("{requiredIfDisable: ").append(this.requiredIfDisable).append("}").append("\r\n")
			.append("{controlInput: ").append(this.controlInput).append("}").append("\r\n")
			.append("{controlCheckBox: ").append(this.controlCheckBox).append("}").append("\r\n")
			.append("{formatable: ").append(this.formatable).append("}").append("\r\n")
			.append("{localeProperty: ").append(this.localeProperty).append("}").append("\r\n")
			.append("{allowEmpty: ").append(this.allowEmpty).append("}").append("\r\n")
			.append("{wComponentID: ").append(this.wComponent != null ? "" + ((WComponent)wComponent).getComponentId() : " none ").append("}").append("\r\n")
			.append("{validator: ").append(this.validator != null ? "YES" : " none ").append("}").append("\r\n")
			;
		return sb.toString();
	}

	/**
	 * StringTokenizer drops empty tokens, so leading, trailing and repeated slashes add no
	 * segments: "a/b//c/" gives [a, b, c]. A null path gives null and an empty path gives an empty
	 * array.
	 */
	public static String [] pathToTree(String path) {
		if (path == null) return null ;
		StringTokenizer st = new StringTokenizer(path, "/");
		String [] tree = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			tree[i] = st.nextToken();
			i++;
		}
		return tree ;
	}
}
