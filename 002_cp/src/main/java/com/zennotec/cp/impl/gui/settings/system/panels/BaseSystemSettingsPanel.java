/*
 * A base for panels that edit system settings; subclasses add list or drop-down inputs whose first
 * selection comes from the stored config or the setting's default. On save, every direct child of
 * the panel is checked, and labeled cells are unwrapped to the input inside. Each setting's config
 * path is resolved to a node, the key is removed there for default or NaN values and set
 * otherwise, and then the whole config root is passed to applySystemPreferences. The preferences
 * object must also be CPConfigurable and ApplicationService.
 */
package com.zennotec.cp.impl.gui.settings.system.panels;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KActionPanel;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KList;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.settings.SystemPreferences;
import com.zennotec.cp.app.settings.SystemSetting;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.gui.settings.utils.SettingsGUICell;
import com.zennotec.cp.impl.gui.settings.system.inputs.ListSelection;
import com.zennotec.cp.impl.gui.settings.system.inputs.SelectBox;
import com.zennotec.cp.impl.gui.settings.system.inputs.SystemPropertyContainer;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.osgi.framework.BundleContext;

public class BaseSystemSettingsPanel extends BaseSettingsPanel implements SaveButtonPressHandler {

    public BaseSystemSettingsPanel(BundleContext bc, SystemPreferences preferences) {
        super(bc, (CPConfigurable) preferences, ((ApplicationService)preferences).getLocalizer());
    }

    public void onSaveButtonPressed() throws SaveError {
        saveConfig();
    }

    /**
     * Returns the position of the stored-or-default value in the selection values, or -1 if it is
     * absent; for example, values {A, B, C} with B stored give 1.
     */
    protected int getSelectedValueIndex(SystemSetting property) {
        final Object selectedValue = getSelectedValue(property);
        final Object[] values = property.getSelectionValues();
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value.equals(selectedValue))
                return i;
        }
        return -1;
    }

    /**
     * A missing key reads as null, and the setting's default is used in its place, which is what
     * saveConfig relies on when it removes keys.
     */
    protected Object getSelectedValue(SystemSetting property) {
        Object selectedValue = configurable.getProperty(getConfigPath(property), property.getConfigKey());
        if (selectedValue == null) {
            selectedValue = property.getDefaultValue();
        }
        return selectedValue;
    }


    /**
     * The list fills the column from the top down to HEIGHT - V_PADDING and is added straight to
     * the panel, so saveConfig finds it as a direct child.
     */
    protected void addList(int column, SystemSetting property) {
        final ListSelection list = new ListSelection(property);
        ((KList) list).setBounds(getColumnX(column), 0.0, CELL_WITH, HEIGHT - V_PADDING);

        final int selectedIndex = getSelectedValueIndex(property);
        ((KList) list).setSelectedRow(selectedIndex);
        ((KActionPanel) this).add(list);
    }

    /**
     * Unlike addList, the select goes through addCell; saveConfig finds it either as a direct
     * child or among a KLabeledComponent's children.
     */
    protected SettingsGUICell addSelect(SystemSetting property, int row, int column) {
        SelectBox select = new SelectBox(property);
        ((KSelectbox) select).setSelection(getSelectedValueIndex(property));

        return addCell(property.getDisplayName(), select, column, row);
    }

    protected void saveConfig() {
        final Iterator iterator = ((KComponent) this).getChildren().iterator();
        ConfigNode configRoot = configurable.getConfig();
        while (iterator.hasNext()) {
            KComponent child = (KComponent) iterator.next();

            final SystemPropertyContainer input = getPropertyContainer(child);
            if (input == null)
                continue;

            final SystemSetting property = input.getSystemProperty();
            String[] configPath = getConfigPath(property);
            // getNode throws NoSuchElementException if any node on the path is missing, which
            // aborts the save before applySystemPreferences runs.
            ConfigNode configNode = getNode(configRoot, configPath);

            final Object value = input.getSelectedValue();
            final String configKey = property.getConfigKey();
            // A value equal to the default is removed instead of stored, so a later read falls
            // back to the current default through getSelectedValue.
            if (isDefaultValue(property, value)) {
                configNode.removeProperty(configKey);
            } else if (value instanceof Float && ((Float) value).isNaN()) {
                configNode.removeProperty(configKey);
            } else if (value instanceof Double && ((Double) value).isNaN()) {
                configNode.removeProperty(configKey);
            } else {
                configNode.setProperty(configKey, value);
            }
        }
        // The edited config tree is applied as a whole, once, after all inputs have been written
        // into it.
        SystemPreferences preferences = (SystemPreferences) configurable;
        preferences.applySystemPreferences(configRoot);
    }

    /**
     * Returns the element itself if it is an input, the first input child of a labeled component,
     * or null for anything else.
     */
    private SystemPropertyContainer getPropertyContainer(KComponent element) {
        if (element instanceof SystemPropertyContainer) {
            return (SystemPropertyContainer) element;
        } else if (element instanceof KLabeledComponent) {
            KLabeledComponent labeledComponent = (KLabeledComponent) element;
            final List children = ((KComponent) labeledComponent).getChildren();
            if (children == null)
                return null;
            for (Iterator i = children.iterator(); i.hasNext();) {
                KComponent child = (KComponent) i.next();
                if (child instanceof SystemPropertyContainer) {
                    return (SystemPropertyContainer) child;
                }
            }
        }
        return null;
    }


    /**
     * A null default matches only a null value; otherwise equals decides, for example a Byte 5
     * against a Byte 5 default.
     */
    protected static boolean isDefaultValue(SystemSetting property, Object value) {
        Object defaultValue = property.getDefaultValue();
        return defaultValue != null ? defaultValue.equals(value) : value == null;
    }

    /**
     * Index 0 names the root itself and is skipped, so {"root", "a", "b"} resolves to
     * root.getChild("a").getChild("b"), and a one-element path returns the root.
     */
    protected static ConfigNode getNode(ConfigNode root, String[] tree) {
        ConfigNode current = root;
        int depth = tree.length;
        for (int i = 1; i < depth; ++i) {
            current = current.getChild(tree[i]);
            if (current == null)
                throw new NoSuchElementException("child '" + tree[i] + "' of parent '" + tree[i - 1] + "' not found!");
        }
        return current;
    }


    protected String[] getConfigPath(SystemSetting property) {
        final String[] path = property.getConfigPath();
        // A null path becomes a one-element array, which getNode resolves to the config root.
        return path != null ? path : new String[1];
    }
}
