/*
 * Builds a web form that shows one cell per configured CF, each holding a headline label and a
 * user-level combo box, together with reset and submit buttons. It also writes the submitted
 * levels back into each application's configuration. The constructor lays out an outer grid sized
 * from the cp.display.size system property, then fills it through createCellContainer. That method
 * takes ids from the shared counter id and records each combo's application in
 * componentId_AppConfig_Map. formSubmitted walks the form inputs, finds the application by combo
 * component id and stores the chosen value as USER_LEVEL. Every created component is kept in
 * components so that destroy can release it.
 */
package com.zennotec.cp.impl.app.web.cf.wgui;

import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.web.SessionHandler;
import com.zennotec.cp.impl.app.web.cf.Activator;
import com.zennotec.cp.impl.app.web.cf.Logger;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.wgui.ContainerModel;
import org.welnetra.services.wgui.Dimension;
import org.welnetra.services.wgui.Measure;
import org.welnetra.services.wgui.WComboBox;
import org.welnetra.services.wgui.WComponent;
import org.welnetra.services.wgui.WContainer;
import org.welnetra.services.wgui.WInput;
import org.welnetra.services.wgui.WLabel;
import org.welnetra.services.wgui.WOption;
import org.welnetra.services.wgui.WResource;
import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.lw.LWButton;
import org.welnetra.services.wgui.lw.LWForm;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * Creates web container with user level selection per CF and
 * reset/submit buttons.
 */

public class CFContainer implements FormActionListener {
    /**
     * Id of the outer grid container; every other component id counts upward from one past this
     * value.
     */
    public static final int START_COMPONENT_INDEX = 10100;

    /**
     * Everything created here is appended, including each cell container twice (inside
     * createCellContainer and again in the constructor loop), and destroy releases each element in
     * turn.
     */
    private Vector components = new Vector(50);
    /**
     * Next free component id, taken and incremented by the buttons, the form, cells, labels,
     * combos and options alike. Example: reset 10101, submit 10102, form 10103, first cell 10104,
     * its label 10105, its combo 10106.
     */
    private int id = START_COMPONENT_INDEX + 1;
    private LWForm form;
    /**
     * Maps the Integer component id of each combo to its ApplicationService; it is filled in
     * createCellContainer and read in formSubmitted.
     */
    private Hashtable componentId_AppConfig_Map;
    private String instanceId;

    /**
     * Creates a new container component.
     * @param cfPropsArr array of properties of each CF
     */
    public CFContainer(CFProperties[] cfPropsArr, String instanceId,
                       boolean columnFlag) {
        this.instanceId = instanceId;

        // A non-numeric property value throws NumberFormatException out of the constructor; any
        // number other than 12 gets the 9-pin layout.
        int panelSize = Integer.parseInt(System.getProperty(
                "cp.display.size", "9"));
        ContainerModel containerModel = createContainer(panelSize, columnFlag);
        WContainer container = new WContainer(START_COMPONENT_INDEX,
                                              instanceId, containerModel);
        container.setChannelSupport(false);
        container.setCssClass("CFContainer");
        components.addElement(container);

        // The onclick script resets the client form by the name myform, which must match the name
        // given to the form below.
        LWButton resetButton = new LWButton(id++, instanceId);
        resetButton.setText("$reset_button_label");
        resetButton.setResourceType("cf");
        resetButton.setTabindex("100");
        resetButton.setOnmouseclick("top.w.main.content.document.myform.reset();");
        components.addElement(resetButton);

        LWButton submitButton = new LWButton(id++, instanceId);
        submitButton.setText("$submit_button_label");
        submitButton.setResourceType("cf");
        submitButton.setOnmouseclick("top.w.main.content.document.myform.submit();");
        submitButton.setTabindex("0");
        components.addElement(submitButton);

        // The form must exist before the cell loop because createCellContainer adds each combo to
        // it; created later, form.addInput would hit null.
        form = new LWForm(id++, instanceId);
        form.setTarget("submitFrame");
        form.setName("myform");
        form.addInput(resetButton);
        form.addInput(submitButton);
        // Registers this object so that formSubmitted and formReset receive the form's events.
        form.addFormActionListener(this);
        components.addElement(form);

        // Sized a little above the CF count, since the map gets one entry per combo.
        componentId_AppConfig_Map = new Hashtable(cfPropsArr.length + 5);
        for (int i = 0; i < cfPropsArr.length; i++) {
            WContainer cellContainer = createCellContainer(cfPropsArr[i],
                instanceId);
            cellContainer.setChannelSupport(false);
            cellContainer.setCssClass("userLevelContainer");
            // Row index is passed first (cellY) and column second (cellX); ContainerManager has
            // already made both zero-based.
            container.addComponent(cellContainer, cfPropsArr[i].cellY,
                                   cfPropsArr[i].cellX);
            components.addElement(cellContainer);
        }
    }

    /**
     * Creates conainer. Depends on panel size 9 or 12 pins.
     * @param columnFlag true if CFs data will be distributed on
     * one column less
     * @return ref to container model.
     */
    private ContainerModel createContainer(int panelSize,
                                           boolean columnFlag) {
        ContainerModel container = null;

        // 12 picks the 12-pin layout; 9 and every other value fall through to the 9-pin layout.
        switch (panelSize) {
        case 9:
            container = createContainer9(columnFlag);
            break;
        case 12:
            container = createContainer12(columnFlag);
            break;
        default:
            container = createContainer9(columnFlag);
        }

        return container;
    }

    /**
     * Creates conainer for 9-pin panel with 4 rows and 3 or 4 columns.
     * @param columnFlag true if CFs data will be distributed on
     * three columns
     * @return ref to container model.
     */
    private ContainerModel createContainer9(boolean columnFlag) {
        // Four columns of 25 add up to 100 in the column unit; with columnFlag only three are
        // created.
        Measure rowMeasure = new Measure(82, 1);
        Measure colMeasure = new Measure(25, 2);

        Measure[] cols;
        if (columnFlag) {
            cols = new Measure[] {colMeasure, colMeasure, colMeasure};
        } else {
            cols = new Measure[] {colMeasure, colMeasure, colMeasure,
                                  colMeasure};
        }
        Measure[] rows = new Measure[] {rowMeasure, rowMeasure, rowMeasure,
                                        rowMeasure};

        // The first Dimension is left as default Measures, while the second is fixed at 665 by
        // 410.
        return new ContainerModel(
            new Dimension(new Measure(), new Measure()),
            new Dimension(new Measure(665, 1),
                          new Measure(410, 1)),
            rows, cols);
    }

    /**
     * Creates conainer for 12-pin panel with 5 rows and 4 or 5 columns.
     * @param columnFlag true if CFs data will be distributed on
     * four columns
     * @return ref to container model.
     */
    private ContainerModel createContainer12(boolean columnFlag) {
        Measure rowMeasure = new Measure(82, 1);
        // Five columns of 20 add up to 100; with columnFlag only four are created.
        Measure colMeasure = new Measure(20, 2);

        Measure[] cols;
        if (columnFlag) {
            cols = new Measure[] {colMeasure, colMeasure, colMeasure, colMeasure};
        } else {
            cols = new Measure[] {colMeasure, colMeasure, colMeasure, colMeasure,
                                  colMeasure};
        }
        Measure[] rows = new Measure[] {rowMeasure, rowMeasure, rowMeasure,
                                        rowMeasure, rowMeasure};

        // Unlike the 9-pin layout, the first Dimension here is set explicitly to 830 by 410.
        return new ContainerModel(
            new Dimension(new Measure(830, 1),
                          new Measure(410, 1)),
            new Dimension(new Measure(665, 1),
                          new Measure(410, 1)),
            rows, cols);
    }

    /**
     * Creates cell container to hold headline/application-name and
     * list of uer-levels.
     * @param cfProps CF properties
     * @return cell container instance, or null if it can't be created
     */
    private WContainer createCellContainer(CFProperties cfProps,
                                           String instanceId) {
        try {
            // One column and two rows of 50 each: the headline goes in row 0 and the combo in row
            // 1.
            Measure rowMeasure = new Measure(50, 2);
            Measure colMeasure = new Measure(100, 2);
            Measure[] cols = new Measure[] {
                             colMeasure};
            Measure[] rows = new Measure[] {
                             rowMeasure,
                             rowMeasure};

            ContainerModel cellContainerModel = new ContainerModel(
                new Dimension(new Measure(), new Measure()),
                new Dimension(new Measure(), new Measure()),
                rows, cols);
            cellContainerModel.setOverflow("hidden");

            WContainer cellContainer = new WContainer(id++, instanceId,
                cellContainerModel);

            WLabel headline = new WLabel(id++, instanceId);
            headline.setResourceType(cfProps.cfType);
            headline.setText(cfProps.headLine);
            headline.setChannelSupport(false);
            headline.setCssClass("userLevelHeadline");

            WComboBox combo = new WComboBox(id++, instanceId);
            // Runs after id++ has consumed the combo id, so the name is the combo id plus one.
            // Example: combo 10106 is named "10107", and 10107 is then passed as the unused
            // startComponentIndex, so the options begin at 10108.
            combo.setName(String.valueOf(id));
            combo.setChannelSupport(false);
            combo.setCssClass("userLevel");
            // Row 1 supplies the option labels and row 0 the option values, paired by index.
            String[][] userLevels = Activator.getUserLevels();
            createComboboxItemsKeys(combo, "pin", id++, instanceId,
                                    userLevels[1], userLevels[0]);
            // Selects the option whose value equals the configured level string, for example "0"
            // when none was set.
            combo.setValue(cfProps.userLevel);
            combo.setAutoUpdate(false);
            // Keyed by the same component id that formSubmitted later reads from each combo.
            componentId_AppConfig_Map.put(new Integer(combo.getComponentId()),
                                          cfProps.application);

            cellContainer.addComponent(headline, 0, 0);
            cellContainer.addComponent(combo, 1, 0);

            // Adding the combo to the form is what makes formSubmitted find it among the inputs.
            form.addInput(combo);
            components.addElement(combo);
            components.addElement(headline);
            components.addElement(cellContainer);

            return cellContainer;
        } catch (Exception e) {
            // Any failure while building the cell is printed, and null is returned to the
            // constructor.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Processes submitted form.
     * @param event contains submitted input data
     */
    public void formSubmitted(ActionEvent event) {
        // Events from a session that is not valid are ignored, so nothing is saved and no reload
        // is sent.
        if (!SessionHandler.isValidSession(event)) {
            return;
        }
        WInput input = null;
        String value = null;
        try {
            WResource[] inputs = form.getInputs();
            for (int i = 0; i < inputs.length; i++) {
                // The reset and submit buttons are also form inputs; only combos carry a level.
                if (inputs[i] instanceof WComboBox) {
                    input = (WComboBox) inputs[i];
                    // The value is read for the submitting session, the per-session values are
                    // cleared, and the value is set as the combo's own, so later renders show the
                    // saved level.
                    value = input.getValue(event.getSessionId()).toString();
                    input.removeValueSessionValues();
                    input.setValue(value);
                    // get application by combobox id
                    ApplicationService app = (ApplicationService)
                        componentId_AppConfig_Map.get(new Integer(
                        input.getComponentId()));
                    ((DefaultCPConfigurable)app).setProperty(
                        new String[] {getApplicationName(app)}, "USER_LEVEL",
                        new Byte(value));
                }
            }
        } catch (Exception e) {
            // new Byte throws for text outside -128..127. The first failure ends the loop, levels
            // saved before it stay saved, and no reload script is sent.
            Logger.error("Failed to get component [" + input +
                            "] userlavel value [" + value + "]!", e);
            return;
        }

        // Sent only after every combo has been stored, so the page reloads with the new levels.
        SessionHandler.sendToChannel(
             "<script>top.main.content.location.reload();</script>");
    }

    /**
     * Processes form reset.
     * @param event contains reset input data
     */
    public void formReset(ActionEvent event) {
    }

    public int getEventFilter() {
        return 0;
    }

    public static String getApplicationName(ApplicationService app) {
        // Example: type "CP-LINK" with instance id 2 gives "CP-LINK, 2", which is used as the
        // property path in formSubmitted.
        return ((DefaultCPConfigurable)app).getType() + ", " +
            ((DefaultCPConfigurable)app).getInstanceId();
    }

    /**
     * Destroys container.
     */
    protected void destroy() {
        // Releases each stored component; then form and the id map are dropped, so this instance
        // cannot process another submit.
        Enumeration comps = components.elements();
        while (comps.hasMoreElements()) {
            ((WComponent)comps.nextElement()).release();
        }
        form = null;
        componentId_AppConfig_Map = null;
    }

    /**
     * Constructs combobox items and combobox item keys.
     * Combobox items keys are in fact values.
     * @param combo ref to created combo box
     * @param resType type of the resource
     * @param startComponentIndex starting component index (not used)
     * @param webInstanceId instance id of web client
     * @param labels labels to set in items
     * @param values labels values to set in items
     */
    protected void createComboboxItemsKeys(WComboBox combo, String resType,
                                           int startComponentIndex,
                                           String webInstanceId,
                                           String[] labels, String[] values)
    throws ValidationException {
        WOption option;

        // The loop runs over values, so labels must be at least as long. A shorter labels array
        // throws ArrayIndexOutOfBoundsException, which createCellContainer catches.
        for (int i = 0; i < values.length; i++) {
            // Each option takes the next shared id; startComponentIndex is not read.
            option = new WOption(id++, webInstanceId);
            option.setResourceType(resType);
            option.setText(labels[i]);
            option.setValue(values[i]);
            combo.addOption(option);
        }
    }

} // end class CFContainer
