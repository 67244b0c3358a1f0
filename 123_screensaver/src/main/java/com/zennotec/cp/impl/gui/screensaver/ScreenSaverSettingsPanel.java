/*
 * Edits the screen-saver configuration. The constructor fills four select boxes and an interval
 * button from ScreenSaverService and lays them out on the control-panel cell grid. The save
 * handler reads them back as bytes and writes only changed ones into the service's ConfigNode.
 * Select boxes map a stored value v to entry v-1, and values outside the list are appended as
 * extra entries. Pressing the interval button opens a reused EditFieldDialog on a background
 * thread, clamps the result to 5..120 and hands the text back to the Qt thread through
 * invokeLater.
 */
package com.zennotec.cp.impl.gui.screensaver;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.additional.KLabeledComponent;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KControlPanel;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.EditFieldDialog;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.screensaver.ScreenSaverService;
import com.zennotec.cp.gui.settings.SaveButtonPressHandler;
import com.zennotec.cp.gui.settings.SaveError;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.trolltech.qt.core.QCoreApplication;

public class ScreenSaverSettingsPanel extends KControlPanel implements 
SaveButtonPressHandler, KActionListener {

	private static final String MINUTES = "FRAME.MINUTES";
    private static final String START_TIMEOUT = "FRAME.START_TIMEOUT";
    private static final String NOSCREENSAVER = "FRAME.START_TIMEOUT.NO_SCREENSAVER";
    private static final String DISPLAY_OFF = "FRAME.DISPLAY_OFF";
    private static final String ALWAYS_ON = "FRAME.DISPLAY_OFF.ALLWAYS_ON";
    private static final String EFFECTS = "FRAME.EFFECTS";    
    private static final String NO_EFFECTS = "FRAME.EFFECTS.NO_EFFECTS";    
    private static final String WIPE = "FRAME.EFFECTS.WIPE";        
    private static final String FLY_IN = "FRAME.EFFECTS.FLY_IN";
    private static final String RANDOM = "FRAME.EFFECTS.RANDOM";
    private static final String FADE = "FRAME.EFFECTS.FADE";
    private static final String CHANGE_INTERVAL = "FRAME.CHANGE_INTERVAL";
    private static final String ORDER = "FRAME.ORDER";
    private static final String RANDOM_ORDER = "FRAME.ORDER.RANDOM";    
    private static final String ALPHABETICAL = "FRAME.ORDER.ALPHABETICAL";
    
    /**
     * Bounds applied to the slide interval entered in the dialog: values below 5 become 5 and
     * values above 120 become 120.
     */
    private static final byte MIN_INTERVAL = 5;
    private static final byte MAX_INTERVAL = 120;
    
    /**
     * Padding for the interval button, picked by display size when the button is wrapped with its
     * label.
     */
    private static final KInsets BUTTON_INSETS_9  = new KInsets(0, 12, 18, 12); 
    private static final KInsets BUTTON_INSETS_12 = new KInsets(0, 15, 27, 15); 

    private ScreenSaverService screenSaverService;
    
    /**
     * Created on the first interval-button press and reused afterwards; release() hides it and
     * sets it to null, which makes a pending background thread skip its update.
     */
    EditFieldDialog dialog;
    
    private String okText;
    
    /**
     * Entry order in each box matters: entry index + 1 is the byte stored in the configuration, so
     * adding entries in a different order changes the saved values.
     */
    private KSelectbox selectTimeout;
    private KSelectbox selectDisplayOff;
    private KSelectbox selectEffect;
    private KSelectbox selectOrder;
    KPushButton buttonInterval;
    
    public ScreenSaverSettingsPanel(ApplicationContext appContext) {
        super("screen-saver-settings");
        setSize(GUIConstants.getCellSize(GUIConstants.getLastCellRow(), 2));
        
        ApplicationService appService = appContext.getApplicationService();
        // The application service must also implement ScreenSaverService, otherwise this cast
        // throws ClassCastException.
        screenSaverService = (ScreenSaverService) appService; 
        ApplicationLocalizer localizer =  appService.getLocalizer();
        okText = localizer.getLocalizedProperty("Button.OK");
    
        String minutes = localizer.getLocalizedProperty(MINUTES);
        // Timeout entries: index 0 ("no screen saver") is value 1 and the minute steps 5 to 120
        // are values 2 to 7; the stored byte is an entry code, not a number of minutes.
        selectTimeout = new KSelectbox();                                 
        selectTimeout.addElement(localizer.getLocalizedProperty(
                NOSCREENSAVER));        
        selectTimeout.addElement("5 " + minutes);
        selectTimeout.addElement("10 " + minutes);
        selectTimeout.addElement("15 " + minutes);
        selectTimeout.addElement("30 " + minutes);
        selectTimeout.addElement("60 " + minutes);
        selectTimeout.addElement("120 " + minutes);

        selectDisplayOff = new KSelectbox();
        selectDisplayOff.addElement(localizer.getLocalizedProperty(
                ALWAYS_ON));
        selectDisplayOff.addElement("5 " + minutes);
        selectDisplayOff.addElement("10 " + minutes);
        selectDisplayOff.addElement("15 " + minutes);
        selectDisplayOff.addElement("30 " + minutes);
        selectDisplayOff.addElement("60 " + minutes);
        selectDisplayOff.addElement("120 " + minutes);
        
        selectEffect = new KSelectbox();
        selectEffect.addElement(localizer.getLocalizedProperty(
                NO_EFFECTS));
        selectEffect.addElement(localizer.getLocalizedProperty(
                RANDOM));
        selectEffect.addElement(localizer.getLocalizedProperty(
                FADE));
        selectEffect.addElement(localizer.getLocalizedProperty(
                WIPE));
        selectEffect.addElement(localizer.getLocalizedProperty(
                FLY_IN));
    
        selectOrder = new KSelectbox();
        selectOrder.addElement(localizer.getLocalizedProperty(
                ALPHABETICAL));
        selectOrder.addElement(localizer.getLocalizedProperty(
                RANDOM_ORDER));
        
        // Holds the edited interval as decimal text, which onSaveButtonPressed parses back with
        // Byte.parseByte.
        buttonInterval = new KPushButton((String) null, false, true);
        
        KLabeledComponent selectTimeoutWithLabel =  
            addComponentWithLabel(selectTimeout, localizer, START_TIMEOUT);               
        KLabeledComponent selectDisplayOffWithLabel =  
            addComponentWithLabel(selectDisplayOff, localizer, DISPLAY_OFF);    
        KLabeledComponent selectEffectWithLabel =  
            addComponentWithLabel(selectEffect, localizer, EFFECTS);
        KLabeledComponent selectOrderWithLabel =  
            addComponentWithLabel(selectOrder, localizer, ORDER);
        KLabeledComponent buttonIntervalWithLabel = addComponentWithLabel(
                buttonInterval, localizer, CHANGE_INTERVAL);
                
        selectTimeoutWithLabel.setPosition(
                GUIConstants.getCellLocation(0, 0));
        selectDisplayOffWithLabel.setPosition(
                GUIConstants.getCellLocation(0, 1));
        // The effect row is placed so that its labeled component ends at the bottom of a two-row
        // control frame; the interval button then shares that y in the second column.
        selectEffectWithLabel.setPosition(
               selectTimeoutWithLabel.x(),
               GUIConstants.getControlFrameHeight(2) - 
                   buttonIntervalWithLabel.getHeight() 
        );
        buttonIntervalWithLabel.setPosition(
               selectDisplayOffWithLabel.x(), 
               selectEffectWithLabel.y());
        // The order row sits one row-step below the effect row, the step being the gap between the
        // timeout and effect rows; for example, timeout at y=0 and effect at y=200 puts order at
        // y=400.
        selectOrderWithLabel.setPosition(
                selectTimeoutWithLabel.x(), 
                selectEffectWithLabel.y() + 
                selectEffectWithLabel.y() - 
                selectTimeoutWithLabel.y());                                        

        buttonInterval.addKActionListener(this);
        
        setSelectboxValue(selectTimeout, screenSaverService.getStartTimeout());
        setSelectboxValue(selectDisplayOff, 
                          screenSaverService.getDisplayOffTimeout()
        );
        setSelectboxValue(selectEffect, 
                          screenSaverService.getDiaTransitionEffect()
        );
        setSelectboxValue(selectOrder, 
                          screenSaverService.getDiaSlidesOrder()
        );
        buttonInterval.setText(
                String.valueOf(
                    screenSaverService.getDiaInterval()));                
    }

    /**
     * Wraps a select box in a labeled component with label argument 11, the same as the button
     * variant, marks the box highlighted and adds the wrapper to this panel; callers position the
     * returned wrapper.
     */
    private KLabeledComponent addComponentWithLabel(KSelectbox select,  
                                        ApplicationLocalizer localizer, 
                                        String label) {
        KLabeledComponent selectWithLabel =   
            new KLabeledComponent(select, 
                                  localizer.getLocalizedProperty(label), 
                                  11);
        select.setHighlighted(true);
        add(selectWithLabel);
        return selectWithLabel;
    }
    
    /**
     * Maps a 1-based stored code to a 0-based selection. With 7 timeout entries, value 3 selects
     * index 2 ("10 minutes"), while value 0 or 9 is appended as the text "0" or "9" and selected
     * at index 7, the old count.
     */
    private void setSelectboxValue(KSelectbox select, byte value) {
        final int count = select.getElementsCount(); 
        if ((value < 1) || (value > count)) {
            // value not among the predefined entries: append it and select it
            select.addElement(String.valueOf(value));
            select.setSelection(count);
        } else {
            select.setSelection(value - 1);
        }        
    }
    
    /**
     * Inverse of setSelectboxValue. A selection below max returns selection + 1, while a selection
     * at or past max is an appended entry whose text is parsed back, e.g. index 7 showing "9"
     * yields 9. max must equal the number of predefined entries.
     */
    private byte getSelectboxValue(KSelectbox select, int max) {
        final int selection = select.getSelection();
        if (selection >= max) {
            final String selectedElement = select.getSelectedElement();
            return Byte.parseByte(selectedElement);
        }
        return (byte) (selection + 1);
    }
    
    /**
     * Button variant: sizes it to one cell, aligns its text left and bottom, and sets padding by
     * display size before wrapping it like the select boxes.
     */
    private KLabeledComponent addComponentWithLabel(KPushButton button,  
                                        ApplicationLocalizer localizer, 
                                        String label) {
        button.setSizeInCells(1,1);
        button.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
        button.setVerticalAlignment(KComponent.ALIGNMENT_BOTTOM);
        button.setInsets(KUtils.is9Inch() ? BUTTON_INSETS_9 : BUTTON_INSETS_12);
        
        KLabeledComponent buttonWithLabel =   
            new KLabeledComponent(button, 
                                  localizer.getLocalizedProperty(label), 
                                  11);
        button.setHighlighted(true);
        add(buttonWithLabel);
        return buttonWithLabel;
    }
       
    /**
     * Hides an open interval dialog before the base release runs; setting the field to null lets
     * the background thread notice and skip writing back.
     */
    protected void release() {
        if(dialog != null){
            dialog.hideDialog();
            dialog = null;
        }
        super.release();
    }
    
    @Override
    public void onSaveButtonPressed() throws SaveError {
        final ApplicationService appService = 
            (ApplicationService) screenSaverService;
        final DefaultCPConfigurable configurable = 
            (DefaultCPConfigurable) appService;
        final ConfigNode config = configurable.getConfig();
        boolean needToUpdate = false;
        // The limits 7, 7, 5 and 2 are the predefined entry counts of the timeout, display-off,
        // effect and order boxes.
        final byte newStartTimeout = 
            getSelectboxValue(selectTimeout, 7);
        needToUpdate |= updateProperty(config, 
                                       "TIMEOUT_START", 
                                       newStartTimeout,
                                       screenSaverService.getStartTimeout()
        );
        final byte newDisplayOff = 
            getSelectboxValue(selectDisplayOff, 7);
        needToUpdate |= updateProperty(config, 
                                       "TIMEOUT_DISPLAY_OFF", 
                                       newDisplayOff,
                                       screenSaverService.getDisplayOffTimeout()
        );
        final byte newTransEffect = 
            getSelectboxValue(selectEffect, 5);
        needToUpdate |= updateProperty(config, 
                                       "DIA_TRANS_EFFECT", 
                                       newTransEffect,
                                       screenSaverService.getDiaTransitionEffect()
        );
        final byte newOrder = 
            getSelectboxValue(selectOrder, 2);
        needToUpdate |= updateProperty(config, 
                                       "DIA_RANDOM", 
                                       newOrder,
                                       screenSaverService.getDiaSlidesOrder()
        );
        
        // The interval text was clamped to 5..120 by the dialog handler or came from the service's
        // byte, so it fits in a signed byte (maximum 127).
        final byte newInterval = Byte.parseByte(buttonInterval.getText());
        needToUpdate |= updateProperty(config, 
                                       "DIA_INTERVAL", 
                                       newInterval,
                                       screenSaverService.getDiaInterval()
        );
        if (needToUpdate) {
            appService.setConfig(config);
        }
    }
    
    /**
     * Returns whether the property was written; equal values leave the config node untouched so
     * they do not trigger setConfig.
     */
    private static boolean updateProperty(ConfigNode config, 
                                          String name, 
                                          byte value,
                                          byte oldValue) {
        if (value == oldValue) {
            return false;
        }        
        config.setProperty(name, new Byte(value));
        return true;
    }
    
    @Override
    public void risingEdge(KAction action) {
    }

    @Override
    public void longPress(KAction action) {
    }

    /**
     * A long release is handled exactly like a short one.
     */
    @Override
    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    /**
     * Opens the interval editor only when the source is buttonInterval. The dialog is built once
     * and titled with the text of the label in the button's KLabeledComponent parent. It is seeded
     * with the current interval on every press.
     */
    @Override
    public void releasedShort(KAction action) {
        KComponent source = action.getSource();
        if(source == buttonInterval){
            if(dialog == null){
                dialog = EditFieldDialog.getInstance(false, false);
                KLabel label = (KLabel)((KLabeledComponent) 
                                        buttonInterval.getParent()).getLabel();
                dialog.setHeaderTitle(label.getText());
                dialog.setOkButtonText(okText);
            }                
            dialog.setValue((long)Integer.parseInt(buttonInterval.getText()));
            // The dialog is shown from a separate thread and its value is read after showDialog
            // returns; the button text is then changed through QCoreApplication.invokeLater so the
            // widget is updated on the Qt event thread.
            new Thread(new Runnable(){
               public void run(){
                   dialog.showDialog(true);
                   // release() may have set dialog to null while the dialog was shown; in that
                   // case the entered value is discarded.
                   if(dialog != null){
                       long value = dialog.getValue();
                       // Clamp examples: 3 becomes 5, 200 becomes 120, and 45 stays 45.
                       if (value < MIN_INTERVAL) {
                           value = MIN_INTERVAL;
                       }
                       else{
                           if (value > MAX_INTERVAL) {
                               value = MAX_INTERVAL;
                           }
                       }                        
                       final String text = String.valueOf(value);
                       QCoreApplication.invokeLater(new QTRunnable(){  
                           
                           @Override
                           public void safeRun() {
                               if(buttonInterval != null){
                                   buttonInterval.setText(text);
                               }
                       }});
                   }
               }
            }).start();
        }
        
    }
    
}
