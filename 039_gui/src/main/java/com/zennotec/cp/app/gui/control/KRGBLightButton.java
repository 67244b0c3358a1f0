/*
 * A dimmer-style control for an RGB light: the main touch area is the button of an RGB light icon,
 * and a separate expand button on the right side emits a slider action. Hue, saturation and
 * lightness are kept here and pushed to the icon, and lightness also drives the percentage state
 * text and the control value. Saving or restoring runs a 3-second QTimeLine that sweeps the
 * progress fill across the width and disables the expand button. When it finishes, a 3-second
 * confirmation timer starts, and while either timer runs the press and release handlers ignore
 * input. release() disposes both timers and the icon before the base release.
 */
package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.RGBControl;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.RGBLightDialog;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QLine;
import com.trolltech.qt.gui.QPixmap;

/*
 * Control for an RGB light device, with an expand button on its right side.
 */
public class KRGBLightButton extends KDimmerControl1 implements RGBControl {

    /**
     * Z value given to the expand button so it stacks above items with a lower Z value.
     */
    private static final int Z_RIGHT_PANEL = 4;

    private final int EXPAND_WIDTH = is9Inch ? 44 : 62;
    private final int EXPAND_BOTTOM = is9Inch ? 15 : 23;
    /**
     * The top inset is the frame height minus the function line, the bottom gap and the small icon
     * size, so exactly the icon's height remains, sitting EXPAND_BOTTOM above the bottom edge.
     */
    private final KInsets EXPAND_BUTTON_INSETS = new KInsets(CF_HEIGHT - FUNCTION_LINE_HEIGHT - EXPAND_BOTTOM - BUTTON_ICON_SIZE_SMALL, 0, EXPAND_BOTTOM, 0);

    /**
     * Width left for the main button and headline once the expand column is taken off; the expand
     * button starts at this x.
     */
    private final int widthClosed;

    /**
     * Starts at -1 so the first setLightness call, even with 0, passes the change check and
     * updates the icon, state text and value.
     */
    protected int lightness = -1;
    protected int hue;
    protected int saturation;

    /**
     * Decides whether a running timeline counts as restoring or saving, and which direction the
     * progress fill runs.
     */
    private boolean restoringState;
    private QTimeLine savingTimer;
    private QTimer confirmationTimer;

    protected RGBLightDialog.RGBLightIcon rgbLightIcon;

    protected QBrush expandBgBrush;

    protected KPushButton expand;

    private boolean isWhite;

    public KRGBLightButton() {
        super(1, true);

        setButtonManual(true);

        final double height = (int) getHeight();
        final double width = getWidth();
        // Zero when there is no function line colour, so the expand button and its gradients then
        // fill the full height.
        final int functionLineHeight = (getFunctionLineColor() != null ? getFunctionLineHeight() : 0);
        widthClosed = (int) width - EXPAND_WIDTH;

        headline.setWidth(widthClosed);

        expandBgBrush = new QBrush(KSkinManager.getLinearGradient("ControlFrame",
                "Function Area Background", 0, 0, 0, (int) (height - functionLineHeight)));

        expand = new KPushButton((String) null, false);
        expand.setZValue(Z_RIGHT_PANEL);
        expand.setAccessLevel(getAccessLevel());
        expand.setBackgroundBrush(expandBgBrush);
        expand.setPressedBackgroundBrush(getPressedBackgroundBrush());
        expand.setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame",
                "Disabled Function Area Background", 0, 0, 0, (int) (height - functionLineHeight))));
        add(expand);

        //move stateDisplay above background
        remove(stateDisplay);
        add(stateDisplay);

        expand.setIcon(KSkinManager.getImage("03", "070"));
        expand.setInsets(EXPAND_BUTTON_INSETS);
        expand.setVerticalAlignment(ALIGNMENT_BOTTOM);
        // Fills the right column from widthClosed to the right edge, below the function line.
        expand.setBounds(widthClosed, functionLineHeight, EXPAND_WIDTH, height - functionLineHeight);

        stateDisplayRight = -2;

        //Progress bar while saving and restoring state
        setProgressRect(new QRectF(0, 0, width, height - functionLineHeight));
        setProgressFill(KSkinManager.getColor("RoomView", "Saving Background"));
    }

    public void setWhite(boolean isWhite) {
        this.isWhite = isWhite;
    }

    protected void createTouchButtons() {
        rgbLightIcon = new RGBLightDialog.RGBLightIcon(0, 0, false);
        // The icon's component is the main button; the null check skips listener registration if
        // the icon has none.
        button = (KPushButton) rgbLightIcon.getKComponent();
        if (button != null) {
            button.addKActionListener(this);
        }
    }

    protected void addTouchButtons() {
        addTouchComponent(button);
        rgbLightIcon.setEnableColor(true);
    }

    protected void renderPressStyle(KComponent source) {
        //To prevent click on main button when click on the expand button
        if (source != expand) {
            super.renderPressStyle(source);
        }
    }

    protected void renderReleaseStyle(KComponent source) {
        //To prevent click on main button when click on the expand button
        if (source != expand) {
            super.renderReleaseStyle(source);
        }
    }

    public void setPressedBackground(QColor color) {
        super.setPressedBackground(color);

        // Guarded because release() sets expand to null.
        if (expand != null && color != null) {
            expand.setPressedBackground(color);
        }
    }

    public void setAccessLevel(int accessLevel) {
        // Only a real change is forwarded, keeping the expand button's access level in step with
        // the control's.
        if (accessLevel != getAccessLevel()) {
            super.setAccessLevel(accessLevel);

            if (expand != null) {
                expand.setAccessLevel(accessLevel);
            }
        }
    }

    public QLine getSeparator() {
        int separatorX = (int) getWidth() - EXPAND_WIDTH - 2;
        return new QLine(separatorX, getFunctionLineHeight(),
                separatorX, (int) getHeight());
    }

    public int getType() {
        return 15;
    }

    protected KAction mapActionEvent(final int kType, final KAction event) {
        Object source = event.getSource();
        if (source == expand) {
            // Only event types 3 and 2 from the expand button become a slider action; every other
            // type from it is dropped by returning null.
            if (kType != 3 && kType != 2) {
                return null;
            }
            return new KAction(expand, KAction.ACTION_SLIDER);
        } else {
            return super.mapActionEvent(kType, event);
        }
    }

    public QRectF getMainButtonBounds() {
        QRectF bounds = super.getMainButtonBounds();
        // Narrowed so the main area excludes the expand column.
        bounds.setWidth(widthClosed);
        return bounds;
    }

    public QRectF getRightButtonBounds() {
        return expand.getBounds();
    }

    public QPixmap getRightButtonIcon() {
        return KControlFrame.getButtonIcon(expand);
    }

    public void setHSL(int hue, int saturation, int lightness) {
        setHue(hue);
        setSaturation(saturation);
        setLightness(lightness);

        // The hue and saturation setters only repaint, and setLightness reaches the icon only when
        // lightness changed, so this call pushes all three values even when just hue or saturation
        // changed.
        rgbLightIcon.setLight(lightness, hue, saturation, false);
    }

    @Override
    public void setLightness(int lightness) {
        if (this.lightness != lightness) {
            this.lightness = lightness;
            rgbLightIcon.setLight(lightness, hue, saturation, false);
            // Shows the lightness while activated and otherwise 0, e.g. lightness 75 gives "75%"
            // when on and "0%" when off.
            setState(new StringBuffer().append(isActivated() ? String.valueOf(lightness) : "0").append("%").toString());
            setValue(lightness);
        }
    }

    public int getLightness() {
        return lightness;
    }

    public int getHue() {
        return this.hue;
    }

    public void setHue(int hue) {
        if (this.hue != hue) {
            this.hue = hue;
            repaint();
        }
    }

    public int getSaturation() {
        return this.saturation;
    }

    public void setStateDisplayVisible(boolean bool) {
        stateDisplay.setVisible(bool);
    }

    public void setSaturation(int saturation) {
        if (this.saturation != saturation) {
            this.saturation = saturation;
            repaint();
        }
    }

    public boolean isRGBW() {
        return false;
    }

    public void setTitle(String title) {
        setHeadlineText(title);
    }

    public void setRestoringState(boolean bool) {
        // The flag is set even when stopping, then savingTimer starts or stops the shared
        // timeline.
        restoringState = true;
        savingTimer(bool);
    }

    public boolean isRestoringState() {
        // True only while the timeline is running and the run was started as a restore.
        return restoringState && savingTimer != null
                && savingTimer.state().equals(QTimeLine.State.Running);
    }

    public double getRestoringProgress() {
        return getProgress();
    }

    public void setSavingState(boolean bool) {
        restoringState = false;
        savingTimer(bool);
    }

    public boolean isSavingState() {
        return !restoringState && savingTimer != null
                && savingTimer.state().equals(QTimeLine.State.Running);
    }

    public double getSavingProgress() {
        return getProgress();
    }

    public void savingTimer(boolean bool) {
        if (bool) {
            // A new run starts only if no save or restore is already running.
            if (!isSavingState() && !isRestoringState()) {
                startSavingTimer();
            }
        } else if (savingTimer != null) {
            // Read before stop(), because stop() ends the Running state; the expand button is
            // reset only if a run was actually interrupted.
            boolean wasRunning = isActiveSaveRestore();
            savingTimer.stop();
            if (wasRunning) {
                expand.setBackgroundBrush(expandBgBrush);
                setProgress(0);
                expand.setEnabled(true);
            }
        }
    }

    protected void startSavingTimer() {
        // Created and connected once, so later starts do not connect the signals twice. Frames run
        // from 0 to the width, so each frame is the fill width in pixels, e.g. width 300 gives
        // frames 0 to 300 over 3000 ms.
        if (savingTimer == null) {
            savingTimer = new QTimeLine();
            savingTimer.setFrameRange(0, (int) getWidth());
            savingTimer.setDuration(3000);
            savingTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(KPushButton4.ANIM_CURVE)));
            savingTimer.frameChanged.connect(this, "savingAnimation(int)");
            savingTimer.finished.connect(this, "savingAnimationFinished()");
        }
        // Restores fill right-to-left and saves fill left-to-right.
        if (restoringState) {
            setProgressRTL(true);
        } else {
            setProgressRTL(false);
        }
        expand.setEnabled(false);
        savingTimer.start();
    }

    protected void savingAnimation(int value) {
        // On every frame the expand background is cleared and the progress is set to the frame
        // value.
        expand.setBackgroundBrush(null);
        setProgress(value);
    }

    protected void savingAnimationFinished() {
        expand.setBackgroundBrush(expandBgBrush);
        setProgress(0);
        // The timeline has already finished, so savingTimer(false) finds nothing running and only
        // clears restoringState.
        setSavingState(false);
        startConfirmationTimer();
        renderReleaseStyle(mainComponent);
    }

    protected void startConfirmationTimer() {
        // The icon shows confirmation until the single-shot timer fires 3000 ms later; start()
        // restarts it if it is already active.
        rgbLightIcon.setConfirmation(true);
        if (confirmationTimer == null) {
            confirmationTimer = new QTimer();
            confirmationTimer.setSingleShot(true);
            confirmationTimer.setInterval(3000);
            confirmationTimer.timeout.connect(this, "confirmSaving()");
        }
        confirmationTimer.start();
    }

    protected void confirmSaving() {
        rgbLightIcon.setConfirmation(false);
        // Re-enables the expand button, which startSavingTimer disabled.
        expand.setEnabled(true);
    }

    public boolean isActiveConfirmation() {
        return confirmationTimer != null && confirmationTimer.isActive();
    }

    public boolean isActiveSaveRestore() {
        return savingTimer != null && savingTimer.state().equals(QTimeLine.State.Running);
    }

    protected boolean isInProgress() {
        // Covers both the animation and the confirmation window that follows it.
        return isActiveSaveRestore() || isActiveConfirmation();
    }

    protected boolean hasInternalListener() {
        // While in progress, the four press and release handlers below skip the base class, so
        // taps are ignored.
        return !isInProgress();
    }

    public void risingEdge(final KAction event) {
        if (hasInternalListener()) {
            super.risingEdge(event);
        }
    }

    public void longPress(final KAction event) {
        if (hasInternalListener()) {
            super.longPress(event);
        }
    }

    public void releasedShort(final KAction event) {
        if (hasInternalListener()) {
            super.releasedShort(event);
        }
    }

    public void releasedLong(final KAction event) {
        if (hasInternalListener()) {
            super.releasedLong(event);
        }
    }

    protected void release() {
        // expand is cleared before anything else, and the timers are disposed and nulled so the
        // is-active checks then return false.
        expand = null;
        if (confirmationTimer != null) {
            confirmationTimer.dispose();
            confirmationTimer = null;
        }
        if (savingTimer != null) {
            savingTimer.dispose();
            savingTimer = null;
        }
        rgbLightIcon.dispose();
        super.release();
    }

    public void setRGBActivated(boolean active) {

        // RGB and white share one activation flag here, so this method and setWhiteActivated do
        // the same thing.
        super.setActivated(active);
        setState(new StringBuffer().append(active ? String.valueOf(lightness) : "0").append("%").toString());
        rgbLightIcon.setActivated(active);

    }

    public void setWhiteActivated(boolean active) {

        super.setActivated(active);
        setState(new StringBuffer().append(active ? String.valueOf(lightness) : "0").append("%").toString());
        rgbLightIcon.setActivated(active);

    }
    
    @Override
    public boolean isRGBActivated() {
        return this.isActivated();
    }

    @Override
    public boolean isWhiteActivated() {
        return this.isActivated();
    }

    @Override
    public void setWhiteLightness(int whiteLight) {
        // Applies only after setWhite(true), and sets the colour as hue 0 and saturation 0 with
        // the given lightness.
        if (this.isWhite) {
            setHSL(0, 0, whiteLight);
        }
    }
}
