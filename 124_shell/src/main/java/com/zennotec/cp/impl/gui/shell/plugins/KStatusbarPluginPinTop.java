/*
 * Provides a status-bar toggle button that reports the shell's pin-on-top state. On the rising
 * edge, pressing the button closes any open menu. On release, the button's current toggled state
 * is passed to the shell. togglePinOnTop and isActivatedPinOnTop let other code set and read the
 * button's toggled state directly.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.KShellGUI;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QPixmap;

/**
 * Status bar button for toggling the pin-on-top state of the shell.
 */
public class KStatusbarPluginPinTop implements KStatusBarPlugin, KActionListener {
    /**
     * Pin-on-top toggle button
     */
    protected KToggleButton pinButton;

    /**
     * Parent shellGUI
     */
    private final KShellGUI shellGUI;


    /**
     * Initialization constructor for this class.
     *
     * @param shellGUI parent shell for the GUI.
     */
    public KStatusbarPluginPinTop(KShellGUI shellGUI) {
        this.shellGUI = shellGUI;

        // Separate skin images give the untoggled and toggled looks of the button.
        QPixmap defaultImage = KSkinManager.getImage("01", "065").getFrame(0);
        QPixmap activeImage = KSkinManager.getImage("01", "066").getFrame(0);

        pinButton = new KToggleButton("");
        pinButton.setSize(GUIConstants.getStatusbarButtonSize());
        pinButton.addKActionListener(this);
        pinButton.setIcon(defaultImage);

        pinButton.setToggleIcon(activeImage);
        pinButton.setActivateOnRisingEdge(true);


        // Using the same background for the normal and pressed states keeps the colour from
        // changing on press, so the toggle icon is the only visual cue.
        QColor background = KSkinManager.getColor("Defaults", "Background");
        pinButton.setBackground(background);
        pinButton.setPressedBackground(background);
    }

    public void onLanguageChanged() {
    }

    public KComponent createStatusComponent() {
        return pinButton;
    }

    public int getStatusbarPosition() {
        // The logout plugin in this package returns 5 for its position.
        return 4;
    }

    public boolean isActivatedPinOnTop() {
        return pinButton.isToggled();
    }

    public void togglePinOnTop(boolean pinned) {
        pinButton.setToggled(pinned);
    }

    private void firePinnedStateChanged() {
        // The null check means an instance built without a shell simply drops state changes.
        if (shellGUI != null) {
            shellGUI.setPinOnTopState(pinButton.isToggled());
        }
    }

    public void destroy() {
        if (pinButton != null) {
            pinButton.destroy();
            pinButton = null;
        }
    }

    public void longPress(KAction action) {
    }

    public void releasedLong(KAction action) {
        // A long release is treated like a short one.
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        // The toggled state is read at release time and handed to the shell.
        firePinnedStateChanged();
    }

    public void risingEdge(KAction action) {
        // Any open menu is closed as the button goes down.
        KMenu.closeOpenedMenu(false);
    }

    public String[] getApplicationTypes() {
        return new String[] {"CP-PIN"};
    }

    public void applicationServiceCreated(ApplicationContext appCtx) {
    }

    public void applicationServiceDeleting(ApplicationContext appCtx) {
    }
}
