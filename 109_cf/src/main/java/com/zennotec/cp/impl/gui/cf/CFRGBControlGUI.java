/*
 * Connects an RGB/white light control service to a Qt light button and an RGBLightDialog for fine
 * adjustment. Changes from the service arrive through listener callbacks. Their 0–255 colour and
 * brightness values are converted to hue, saturation and lightness percentages and pushed to both
 * widgets on the Qt thread via invokeLater. User actions travel the other way: on/off, preset
 * restore or save, and slider moves are mapped back to 0–255 and written to the service.
 * initConfigProperties must run before createControlFrameComponent, because the latter reads
 * rgbControl and controlType, which only the former sets.
 */
package com.zennotec.cp.impl.gui.cf;

import com.zennotec.cp.app.cf.CFControlFrame;
import com.zennotec.cp.app.cf.CFRGBControl;
import com.zennotec.cp.app.cf.CFRGBControlListener;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KBrush;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.RGBControl;
import com.zennotec.cp.app.gui.control.KControlFrame;
import com.zennotec.cp.app.gui.control.KRGBLightButton;
import com.zennotec.cp.app.gui.control.KRGBWLightButton;
import com.zennotec.cp.app.gui.dialogs.KDialog;
import com.zennotec.cp.app.gui.dialogs.RGBLightDialog;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationWindowListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.config.StateNode;
import com.trolltech.qt.QtJambiObject;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

/**
 * Acts both as the service's change listener and as a window listener that hides the dialog when
 * the window closes.
 */
public class CFRGBControlGUI extends AbstractControlFrameGUI implements
    CFRGBControlListener, ApplicationWindowListener
{

    /**
     * Service obtained by casting appService in initConfigProperties; it is read for current state
     * and written on every user change.
     */
    CFRGBControl rgbControl;
    /**
     * The light button shown in the control frame; created in createControlFrameComponent and null
     * before that.
     */
    RGBControl rgbComponent;
    /**
     * Adjustment dialog opened by a short press on the button; created in
     * createControlFrameComponent after the button.
     */
    RGBLightDialog rgbLightDialog;
    /**
     * Form code read from the service; getTitle maps 1, 2, 3 and 4 to the RGB, RGBW, RGBWCW and CW
     * titles and rejects every other value.
     */
    int controlType;

    // member variables
    private int stepwidth;
    /**
     * Derived from the STEPTIME setting times 250, so the default 2 gives 500 ms.
     */
    private int stepTime; // msec
    /**
     * Whether the button shows its state display, from STATE_DISPLAY (default true).
     */
    private boolean displayState;
    /**
     * When true, createRGBControl builds a KRGBWLightButton, and on/off switches only the channel
     * currently being adjusted.
     */
    private boolean hasSeparateControlForRGBAndWhite;

    /**
     * Set just before updateControlColor writes RGB to the service; the next colorChanged call
     * consumes it and returns, so the widgets are not reset to their own rounded colour.
     */
    private boolean ownManipulation = false;

    public CFRGBControlGUI(ApplicationContext applicationContext,
        CFApplicationGUIFactory guiFactory)
    {
        super(applicationContext, guiFactory);
    }

    protected CFRGBControl getRGBControl()
    {
        return this.rgbControl;
    }

    protected RGBLightDialog getRgbLightDialog()
    {
        return this.rgbLightDialog;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.cf.CFRGBControlListener#rgbOnStateChanged(boolean)
     */
    public void rgbOnStateChanged(final boolean on)
    {
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "rgb on state changed: " + on);
        }
        // Widgets are touched only inside the runnable, which Qt runs later on the GUI thread;
        // button and dialog are updated together so they agree.
        QCoreApplication.invokeLater(new QTRunnable()
        {
            @Override
            public void safeRun()
            {
                CFRGBControlGUI.this.rgbComponent.setRGBActivated(on);
                CFRGBControlGUI.this.rgbLightDialog.setRGBActivated(on);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.cf.CFRGBControlListener#whiteOnStateChanged(boolean)
     */
    public void whiteOnStateChanged(final boolean on)
    {
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "white on state changed: " + on);
        }
        QCoreApplication.invokeLater(new QTRunnable()
        {

            @Override
            public void safeRun()
            {
                CFRGBControlGUI.this.rgbComponent.setWhiteActivated(on);
                CFRGBControlGUI.this.rgbLightDialog.setWhiteActivated(on);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.cf.CFRGBControlListener#colorChanged(int)
     */
    public void colorChanged(int color)
    {
        // A colour this frame wrote itself is skipped once, and the flag is cleared for the next
        // change.
        if(ownManipulation)
        {
            ownManipulation = false; // color change has been triggered by this
                                     // ControlFrame
            return;
        }
        // color is packed 0xRRGGBB; a grey such as 0x808080 gives {-1, 0, 50}, with 50 from
        // map(128, 0, 255, 0, 100) rounding 50.196.
        final int[] hsb = getHSB(color);
        if(hsb[0] == -1)
        {
            // no hue -> retain hue of current state
            hsb[0] = this.rgbComponent.getHue();
        }
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "color changed: hsb(" + hsb[0] + ", " + hsb[1]
                + ", " + hsb[2] + ")");
        }
        QCoreApplication.invokeLater(new QTRunnable()
        {
            @Override
            public void safeRun()
            {
                // The RGB on-state is read from the service when the runnable executes, not when
                // the callback arrived.
                boolean isActivated = CFRGBControlGUI.this.rgbControl.isRGBOn();
                CFRGBControlGUI.this.rgbComponent.setRGBActivated(isActivated);
                CFRGBControlGUI.this.rgbLightDialog.setRGBActivated(isActivated);
                CFRGBControlGUI.this.rgbComponent.setHSL(hsb[0], hsb[1], hsb[2]);
                CFRGBControlGUI.this.rgbLightDialog
                    .setHSL(hsb[0], hsb[1], hsb[2]);
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.cf.CFRGBControlListener#whiteColorTemperatureChanged(int)
     */
    public void whiteColorTemperatureChanged(final int whiteColorTemperature)
    {
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "color temperature changed: "
                + whiteColorTemperature);
        }
        QCoreApplication.invokeLater(new QTRunnable()
        {
            @Override
            public void safeRun()
            {
                boolean isActivated = CFRGBControlGUI.this.rgbControl.isWhiteOn();
                CFRGBControlGUI.this.rgbComponent.setWhiteActivated(isActivated);
                CFRGBControlGUI.this.rgbLightDialog
                    .setWhiteActivated(isActivated);
                // Only the dialog has a cool/warm slider; 0–255 becomes 0–100, so 128 shows as 50.
                CFRGBControlGUI.this.rgbLightDialog.setCoolWarm(map(
                    whiteColorTemperature, 0, 255, 0, 100));
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.cf.CFRGBControlListener#colorBrightnessChanged(int)
     */
    public void colorBrightnessChanged(final int colorBrightness)
    {
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "color brightness changed: " + colorBrightness);
        }
        QCoreApplication.invokeLater(new QTRunnable()
        {
            @Override
            public void safeRun()
            {
                // Brightness 0–255 becomes a 0–100 lightness, e.g. 255 gives 100, and the same
                // value goes to both widgets.
                int brightness = map(colorBrightness, 0, 255, 0, 100);
                CFRGBControlGUI.this.rgbComponent.setWhiteLightness(brightness);
                CFRGBControlGUI.this.rgbLightDialog.setWhiteLightness(brightness);
            }
        });
    }

    /**
     * The local RGBControl variable shadows the field name; this.rgbControl still refers to the
     * service.
     */
    protected RGBControl createRGBControl(boolean separateRGBAndWhiteControl)
    {
        RGBControl rgbControl;
        if(separateRGBAndWhiteControl)
        {
            // A separate-control button carries both channels, so both on-states are copied from
            // the service.
            KRGBWLightButton lightButton = new KRGBWLightButton();
            lightButton.setRGBActivated(this.rgbControl.isRGBOn());
            lightButton.setWhiteActivated(this.rgbControl.isWhiteOn());
            rgbControl = lightButton;
        }
        else
        {
            KRGBLightButton lightButton = new KRGBLightButton();
            // A single-channel button works in white mode only for form 4. On-state is copied for
            // forms 1 and 4; forms 2 and 3 keep the button's default.
            lightButton.setWhite(this.controlType == 4);
            if(this.controlType == 1)
            {
                lightButton.setRGBActivated(this.rgbControl.isRGBOn());
            }
            else if(this.controlType == 4)
            {
                lightButton.setWhiteActivated(this.rgbControl.isWhiteOn());
            }
            rgbControl = lightButton;
        }
        return rgbControl;
    }

    @Override
    protected KComponent createControlFrameComponent()
    {
        this.rgbComponent = createRGBControl(hasSeparateControlForRGBAndWhite);
        // The initial colour comes from the service's current RGB, and the same hsb array is
        // reused for the dialog further down.
        int[] hsb = getHSB(this.rgbControl.getRed(), this.rgbControl.getGreen(),
            this.rgbControl.getBlue());
        if(hsb[0] == -1)
        {
            // no hue -> retain hue of current state
            hsb[0] = this.rgbComponent.getHue();
        }
        this.rgbComponent.setHSL(hsb[0], hsb[1], hsb[2]);
        this.rgbComponent.setTitle(getTitle());
        // Short-release handling: OFF and ON switch either the white or the RGB channel, as
        // decided by isAdjustingWhite, and then forward the state to the service. Any other action
        // type opens the dialog.
        this.rgbComponent.addKActionListener(new KActionAdapter()
        {

            @Override
            public void releasedShort(KAction e)
            {
                if(e.getActionType() == KAction.ACTION_OFF)
                {
                    if(CFRGBControlGUI.this.isAdjustingWhite())
                    {
                        CFRGBControlGUI.this.rgbComponent
                            .setWhiteActivated(false);
                        CFRGBControlGUI.this.rgbLightDialog
                            .setWhiteActivated(false);
                    }
                    else
                    {
                        CFRGBControlGUI.this.rgbComponent
                            .setRGBActivated(false);
                        CFRGBControlGUI.this.rgbLightDialog
                            .setRGBActivated(false);
                    }
                    // Both widgets are updated first, because updateControlOnOffState reads the
                    // new state back from the button.
                    CFRGBControlGUI.this.updateControlOnOffState();
                }
                else if(e.getActionType() == KAction.ACTION_ON)
                {
                    if(CFRGBControlGUI.this.isAdjustingWhite())
                    {
                        CFRGBControlGUI.this.rgbComponent.setWhiteActivated(true);
                        CFRGBControlGUI.this.rgbLightDialog
                            .setWhiteActivated(true);
                    }
                    else
                    {
                        CFRGBControlGUI.this.rgbComponent.setRGBActivated(true);
                        CFRGBControlGUI.this.rgbLightDialog
                            .setRGBActivated(true);
                    }
                    CFRGBControlGUI.this.updateControlOnOffState();
                }
                else
                {
                    // restorePreset or overwritePreset set these flags from longPress; while one
                    // is set, the release is not treated as a request to open the dialog.
                    if(CFRGBControlGUI.this.rgbComponent.isSavingState()
                        || CFRGBControlGUI.this.rgbComponent.isRestoringState())
                    {
                        // already processed
                    }
                    else
                    {
                        // Only forms 3 and 4 have a colour temperature, so the dialog's slider is
                        // refreshed from the service before showing.
                        if(CFRGBControlGUI.this.controlType == 3
                            || CFRGBControlGUI.this.controlType == 4)
                        {
                            CFRGBControlGUI.this.rgbLightDialog
                                .setCoolWarm(map(CFRGBControlGUI.this.rgbControl
                                    .getWhiteColorTemperature(), 0, 255, 0, 100));
                        }
                        // show dialog
                        ((KDialog) CFRGBControlGUI.this.rgbLightDialog)
                            .showDialog(false, true);
                    }
                }
            }

            // A long press while RGB is off restores the stored preset; while RGB is on, it saves
            // the current colour as the new preset.
            @Override
            public void longPress(KAction e)
            {
                if(!CFRGBControlGUI.this.rgbComponent.isRGBActivated())
                {
                    // if rgb is off -> restore preset
                    restorePreset();
                }
                else
                {
                    // if rgb is on: save preset
                    overwritePreset();
                }

            }
        });

        // The dialog must exist before applyGeneralParams runs below, since that method sets the
        // dialog's title.
        this.rgbLightDialog = new RGBLightDialog();
        this.rgbLightDialog.setButtonText(getLocalizedProperty("Button.OK"));
        // The first flag is true for forms 2 and 3, the second for forms 3 and 4, matching the
        // form codes used elsewhere.
        this.rgbLightDialog.setRGBW(
            this.controlType == 2
                || this.controlType == 3,
            this.controlType == 3
                || this.controlType == 4);
        // light icon may not be colored in Form CW
        this.rgbLightDialog
            .enableLightIconColor(this.controlType != 4);
        this.rgbLightDialog.setHSL(hsb[0], hsb[1], hsb[2]);
        // dialog's title should be the same as control's
        this.rgbLightDialog.setTitle(getTitle());
        this.rgbLightDialog.setRGBActivated(this.rgbControl.isRGBOn());
        this.rgbLightDialog.setWhiteActivated(this.rgbControl.isWhiteOn());
        // Dialog releases are routed to exactly one branch, because the two conditions are
        // complementary. Form 1 always goes to RGB and form 4 always to white. Forms 2 and 3
        // follow the dialog's isAdjustWhite.
        this.rgbLightDialog.setKActionListener(new KActionAdapter()
        {

            @Override
            public void releasedShort(KAction e)
            {
                // on / off: must be white or rgb on (if coolwarm)
                if(CFRGBControlGUI.this.controlType == 1
                    || (CFRGBControlGUI.this.controlType != 4 && !CFRGBControlGUI.this.rgbLightDialog
                        .isAdjustWhite()))
                {
                    // rgb on
                    CFRGBControlGUI.this.rgbComponent
                        .setHSL(CFRGBControlGUI.this.rgbLightDialog.getHue(),
                            CFRGBControlGUI.this.rgbLightDialog.getSaturation(),
                            CFRGBControlGUI.this.rgbLightDialog.getLightness());
                    CFRGBControlGUI.this.rgbComponent.setRGBActivated(true);
                    CFRGBControlGUI.this.rgbLightDialog.setRGBActivated(true);
                    // The dialog's hue, saturation and lightness are copied to the button first,
                    // because updateControlColor converts the button's values to RGB.
                    CFRGBControlGUI.this.updateControlColor();
                }
                else if(CFRGBControlGUI.this.controlType == 4
                    || (CFRGBControlGUI.this.controlType != 1 && CFRGBControlGUI.this.rgbLightDialog
                        .isAdjustWhite()))
                {
                    // white on, set color (coolwarm)
                    CFRGBControlGUI.this.rgbComponent
                        .setWhiteLightness(CFRGBControlGUI.this.rgbLightDialog
                            .getWhiteLightness());
                    CFRGBControlGUI.this.rgbComponent.setWhiteActivated(true);
                    CFRGBControlGUI.this.rgbLightDialog.setWhiteActivated(true);
                    // The action type tells updateControlWhiteColor which slider moved; other
                    // types send nothing to the service.
                    CFRGBControlGUI.this.updateControlWhiteColor(e
                        .getActionType());
                }
            }

            @Override
            public void releasedLong(KAction e)
            {
                // A long release is handled exactly like a short one, so holding a slider still
                // applies its value.
                releasedShort(e);
            }

        });
        // General parameters run after the dialog exists; the headline text set there replaces the
        // title given to the dialog above.
        applyGeneralParams((KComponent) this.rgbComponent);
        applySpecificParams();
        return (KComponent) this.rgbComponent;
    }

    protected void applyGeneralParams(KComponent component)
    {
        // The component is used both as a control frame (access level, headline) and as a plain
        // component (backgrounds); the function line colour needs it to be a KPanel.
        KControlFrame kControlFrame = (KControlFrame) component;
        if(kControlFrame != null)
        {
            KComponent kComponent = component;
            kControlFrame
                .setAccessLevel(((DefaultCPConfigurable) this.appService)
                    .getAccessLevel());

            // background
            Object backgroundReleased = getUserImage("BACKGROUND_RELEASED");
            if(backgroundReleased != null)
            {
                // The released background is a user image, while the pressed background is a
                // colour and is applied only when the QColor is valid.
                kComponent.setBackgroundBrush(new KBrush((QPixmap) backgroundReleased));
            }
            debug("  backgroundReleased: " + backgroundReleased);
            Object backgroundPressed = getColor("BACKGROUND_PRESSED");
            if(backgroundPressed != null)
            {
                if(((com.trolltech.qt.gui.QColor) backgroundPressed).isValid())
                {
                    kComponent
                        .setPressedBackgroundBrush(new com.trolltech.qt.gui.QBrush(
                            (com.trolltech.qt.gui.QColor) backgroundPressed));
                }
            }
            debug("  backgroundPressed: " + backgroundPressed);
            // functionline
            QColor fColor = getColor(null, "FUNCTIONLINE");
            if(fColor != null)
            {
                ((KPanel) component).setFunctionLineColor(fColor);
            }
            // headline text
            String headlineText = getLocalizedConfigProperty("HEADLINE_TEXT",
                true);
            kControlFrame.setHeadlineText(headlineText);
            // The configured headline also becomes the dialog's title, overriding the localized
            // form title.
            this.rgbLightDialog.setTitle(headlineText);
            // headline text fontsize
            int hFontSize = getInt("HEADLINE_FONTSIZE", kControlFrame
                .getHeadlineTextFontSize());
            kControlFrame.setHeadlineTextFontSize(hFontSize);
            // headline text alignment
            byte hAlignment = getByte("HEADLINE_ALIGNMENT",
                (byte) 1);
            kControlFrame.setHeadlineTextAlignment(hAlignment);
            // headline text color
            Object hTextColor = getColor(null, "HEADLINE_TEXTCOLOR");
            if(hTextColor != null)
            {
                kControlFrame
                    .setHeadlineTextColor((com.trolltech.qt.gui.QColor) hTextColor);
            }
        }
    }

    final void restorePreset()
    {
        // The restoring flag stops the button's short-release branch from opening the dialog for
        // this gesture.
        this.rgbComponent.setRestoringState(true);
        // Widgets show the preset colour before the service is asked to restore it; a grey preset
        // keeps the current hue.
        int[] hsb = getHSB(this.rgbControl.getPresetColor());
        if(hsb[0] == -1)
        {
            // no hue -> retain hue of current state
            hsb[0] = this.rgbComponent.getHue();
        }

        this.rgbComponent.setRGBActivated(true);
        this.rgbComponent.setHSL(hsb[0], hsb[1], hsb[2]);
        this.rgbLightDialog.setRGBActivated(true);
        this.rgbLightDialog.setHSL(hsb[0], hsb[1], hsb[2]);
        this.rgbControl.restorePreset();
    }

    final void overwritePreset()
    {
        // The current button colour is converted to a packed int with the static HSV getColor
        // overload, not the configuration colour lookup.
        this.rgbComponent.setSavingState(true);
        this.rgbControl.overwritePreset(getColor(
            this.rgbComponent.getHue(),
            this.rgbComponent.getSaturation(),
            this.rgbComponent.getLightness()));
    }

    /**
     * With separate control, only the channel being adjusted is switched. Form 1 switches RGB and
     * form 4 switches white. The remaining forms without separate control switch both from the
     * button's state.
     */
    final void updateControlOnOffState()
    {
        if(this.hasSeparateControlForRGBAndWhite)
        {
            boolean isAdjustWhite = isAdjustingWhite();
            if(isAdjustWhite)
            {
                this.rgbControl.switchWhiteOnState(this.rgbComponent
                    .isWhiteActivated());
            }
            else
            {
                this.rgbControl.switchRGBOnState(this.rgbComponent
                    .isRGBActivated());
            }

        }
        else if(this.controlType == 1)
        {
            this.rgbControl.switchRGBOnState(this.rgbComponent.isRGBActivated());
        }
        else if(this.controlType == 4)
        {
            // update white on/off state
            this.rgbControl.switchWhiteOnState(this.rgbComponent
                .isWhiteActivated());
        }
        else
        {
            this.rgbControl.switchRGBOnState(this.rgbComponent.isRGBActivated());
            this.rgbControl.switchWhiteOnState(this.rgbComponent
                .isWhiteActivated());
        }
    }

    final boolean isAdjustingWhite()
    {
        // An RGBW button decides for itself; any other button counts as adjusting white only in
        // form 4.
        return this.rgbComponent instanceof KRGBWLightButton
            ? ((KRGBWLightButton) this.rgbComponent).isAdjustWhite()
            : this.controlType == 4;
    }

    final void updateControlColor()
    {
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "update hsb: " + this.rgbComponent.getHue()
                + ", " + this.rgbComponent.getSaturation() + ", "
                + this.rgbComponent.getLightness());
        }
        // Example: lightness (0, 100, 100) becomes QColor.fromHsv(0, 255, 255), which gives rgb
        // 255, 0, 0.
        int[] rgb = getRGB(this.rgbComponent.getHue(), this.rgbComponent
            .getSaturation(), this.rgbComponent.getLightness());
        if(Logger.isDebugOn())
        {
            Logger.debug(this, "resulting rgb: " + rgb[0] + ", " + rgb[1]
                + ", " + rgb[2]);
        }
        // Must be set before setRGB so the resulting colorChanged callback is ignored.
        this.ownManipulation = true;
        this.rgbControl.setRGB(rgb[0], rgb[1], rgb[2]);
    }

    final void updateControlWhiteColor(int actionType)
    {
        // dialog's brightness and coolwarm slider have been pressed
        if(actionType == KAction.ACTION_SLIDER_WB)
        {
            // brightness
            this.rgbControl.setWhiteColorBrightness(map(
                this.rgbLightDialog.getWhiteLightness(), 0, 100, 0, 255));
        }
        else if(actionType == KAction.ACTION_SLIDER_CW)
        {
            // The temperature is written only when the dialog reports cool/warm mode; otherwise
            // this slider action sends nothing.
            if(this.rgbLightDialog.isCoolWarm())
            {
                // coolwarm
                this.rgbControl.setWhiteColorTemperature(map(this.rgbLightDialog
                    .getCoolWarm(), 0, 100, 0, 255));
            }
        }
    }

    private void applySpecificParams()
    {
        // Uses the step values read in initConfigProperties, so those must be loaded first.
        this.rgbLightDialog.setSlidersStepTime(this.stepTime);
        this.rgbLightDialog.setSlidersStepWidth(this.stepwidth);
        // set state display
        this.rgbComponent.setStateDisplayVisible(this.displayState);
    }

    public void initConfigProperties()
    {
        super.initConfigProperties();
        // The application service must be a CFRGBControl, or this cast throws ClassCastException.
        this.rgbControl = (CFRGBControl) this.appService;
        // RGB, RGBW, RGBWCW, CW
        this.controlType = this.rgbControl.getControlType();
        this.hasSeparateControlForRGBAndWhite = this.rgbControl
            .hasSeparateControlForRGBAndWhite();

        // read in control's specific info
        // permitted range is from 1 to 20 (numerical)
        this.stepwidth = getByte("STEPWIDTH", 1, 20, (byte) 1);
        // permitted range is from 1 to 5 -> to convert to msec: *250
        this.stepTime = getByte("STEPTIME", 1, 5, (byte) 2) * 250;
        // state display
        this.displayState = getBoolean("STATE_DISPLAY", true);
    }

    public void setEnabled(CFControlFrame controlFrame, boolean enabled)
    {
        // Only the button is enabled or disabled; the dialog and the passed frame are left as they
        // are.
        this.rgbComponent.setEnabled(enabled);
    }

    private String getTitle()
    {
        // An unknown form code throws, which aborts createControlFrameComponent where the title is
        // first needed.
        switch(this.controlType)
        {
            case 4:
                return getLocalizedProperty("Title.CW");
            case 1:
                return getLocalizedProperty("Title.RGB");
            case 2:
                return getLocalizedProperty("Title.RGBW");
            case 3:
                return getLocalizedProperty("Title.RGBWCW");
            default:
                throw new IllegalArgumentException();
        }
    }

    private String getLocalizedProperty(String key)
    {
        return this.appService.getLocalizer()
            .getLocalizedProperty(key);
    }

    private static int[] getHSB(int red, int green, int blue)
    {
        // All three channels must lie in 0–255; out-of-range values throw
        // IllegalArgumentException.
        checkParameter(red, 0, 255);
        checkParameter(green, 0, 255);
        checkParameter(blue, 0, 255);
        // Equal channels have no hue, so -1 is returned as a marker, and every caller replaces it
        // with the widget's current hue.
        if(red == green && green == blue)
        {
            // no color but white
            return new int[] {-1, 0, map(red, 0, 255, 0, 100)}; // h, s, v
        }
        // Qt gives hue 0–359 and saturation/value 0–255; the latter two are scaled to 0–100, so
        // (255, 0, 0) gives {0, 100, 100}.
        QColor color = QColor.fromRgb(red, green, blue);
        try
        {
            return new int[] {color.hue(), map(color.saturation(), 0, 255, 0,
                100), map(color.value(), 0, 255, 0, 100)}; // h, s, v
        }
        finally
        {
            ((QtJambiObject) color).dispose();
        }
    }

    private static int[] getHSB(int rgbColor)
    {
        // Only the low 24 bits are used, so an alpha byte in the packed value is ignored.
        int[] rgb = getRGB(rgbColor);
        return getHSB(rgb[0], rgb[1], rgb[2]);
    }

    private static int[] getRGB(int hue, int saturation, int value)
    {
        // Hue 0–359 and saturation/value 0–100 are required; the percentages are scaled to Qt's
        // 0–255 before fromHsv.
        checkParameter(hue, 0, 359);
        checkParameter(saturation, 0, 100);
        checkParameter(value, 0, 100);
        QColor color = QColor.fromHsv(hue, map(saturation, 0, 100, 0, 255), map(
            value, 0, 100, 0, 255));
        try
        {
            return new int[] {color.red(), color.green(), color.blue()};
        }
        finally
        {
            ((QtJambiObject) color).dispose();
        }
    }

    private static int getColor(int hue, int saturation, int value)
    {
        checkParameter(hue, 0, 359);
        checkParameter(saturation, 0, 100);
        checkParameter(value, 0, 100);
        QColor color = QColor.fromHsv(hue, map(saturation, 0, 100, 0, 255), map(
            value, 0, 100, 0, 255));
        try
        {
            // Returns Qt's packed rgb value; when read back through getRGB(int), only its low 24
            // bits matter.
            return color.rgb();
        }
        finally
        {
            ((QtJambiObject) color).dispose();
        }
    }

    private static int[] getRGB(int color)
    {
        // Example: 0xFF8000 unpacks to 255, 128, 0.
        return new int[] {// r, g, b
            color >> 16 & 0xff, color >> 8 & 0xff, color & 0xff};
    }

    private static void checkParameter(int param, int min, int max)
    {
        // Both bounds are inclusive.
        if(param < min || param > max)
        {
            throw new IllegalArgumentException("value: " + param + ", min: "
                + min + ", max: " + max);
        }
    }

    /**
     * Clamps the input to [startA, stopA], scales it linearly with float arithmetic and
     * Math.round, and clamps the result to [startB, stopB]; map(300, 0, 255, 0, 100) clamps to 255
     * and returns 100.
     */
    static int map(float in, int startA, int stopA, int startB, int stopB)
    {
        if(in < startA)
        {
            in = startA;
        }
        if(in > stopA)
        {
            in = stopA;
        }
        // The float input makes the division exact before rounding; for example, 128 over 0–255 to
        // 0–100 is 50.196, which rounds to 50.
        int mapped = Math.round(startB + (stopB - startB) * (in - startA)
            / (stopA - startA));
        if(mapped > stopB)
        {
            return stopB;
        }
        if(mapped < startB)
        {
            return startB;
        }
        return mapped;
    }

    public StateNode getState()
    {
        // not supported
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.gui.basic.KActionListener#risingEdge(com.zennotec.cp.app.gui.basic
     * .KAction)
     */
    public void risingEdge(KAction e)
    {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.gui.basic.KActionListener#longPress(com.zennotec.cp.app
     * .gui.basic.KAction)
     */
    public void longPress(KAction e)
    {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.gui.basic.KActionListener#releasedLong(com.zennotec.cp
     * .app.gui.basic.KAction)
     */
    public void releasedLong(KAction e)
    {
        // nothing to do
    }

    /*
     * (non-Javadoc)
     * @see
     * com.zennotec.cp.app.gui.basic.KActionListener#releasedShort(com.zennotec.cp
     * .app.gui.basic.KAction)
     */
    public void releasedShort(KAction e)
    {
        // nothing to do
    }

    public void windowOpened()
    {
        // nothing to do
    }

    public void windowClosing()
    {
        // Hiding runs on the Qt thread; the null check covers a window closing before
        // createControlFrameComponent has built the dialog.
        QCoreApplication.invokeLater(new QTRunnable()
        {
            @Override
            public void safeRun()
            {
                if(CFRGBControlGUI.this.rgbLightDialog != null)
                {
                    ((KDialog) CFRGBControlGUI.this.rgbLightDialog)
                        .hideDialog();
                }
            }
        });
    }

    public void windowActivated()
    {
        // nothing to do
    }

    public void windowDeactivated()
    {
        // nothing to do
    }

}
