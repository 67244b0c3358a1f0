/*
 * Provides a status-bar menu button whose single item logs the user out of the shell. changeLevel
 * stores the access level, shows the button for any nonzero level and writes a localized logout
 * label naming that level. onLanguageChanged rebuilds the same label from the stored level.
 * Selecting the item, by a short or long release, calls the shell's logout handler.
 */
package com.zennotec.cp.impl.gui.shell.plugins;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMenu;
import com.zennotec.cp.app.gui.basic.KMenuItem;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.KStatusBarPlugin;
import com.zennotec.cp.impl.gui.shell.Activator;
import com.zennotec.cp.impl.gui.shell.KShellGUI;
import com.trolltech.qt.gui.QPixmap;

public class KStatusbarPluginLogin implements KStatusBarPlugin, KActionListener {

    protected KMenu logoutButton;
    private KMenuItem logoutMenuItem;
    private KShellGUI shellGUI;
    private int currentLevel;


    /**
     * Initialization constructor for this class.
     *
     * @param shellGUI parent shell for the GUI.
     */
    public KStatusbarPluginLogin(KShellGUI shellGUI) {
        this.shellGUI = shellGUI;

        QPixmap defimage = KSkinManager.getImage("01", "060").getFrame(0);
        logoutButton = new KMenu(null,defimage);
        logoutButton.setSize(GUIConstants.getStatusbarButtonSize());
        logoutButton.setVisible(false);
        logoutButton.setInStatusBar(true);

        // This placeholder text stays until a positive level or a language change sets the
        // localized label.
        logoutMenuItem = new KMenuItem("Logout*");
        logoutMenuItem.addKActionListener(this);
        logoutButton.addItem(logoutMenuItem);
    }

    public void onLanguageChanged() {
        // The level name is looked up first, e.g. level 2 uses key LEVEL2.$NAME, and is passed as
        // the argument of LOGOUT_GROUP.
        logoutMenuItem.setText(Activator.getExternalLocalization("CP-PIN", -1, "LOGOUT_GROUP", 
            new Object[]{Activator.getExternalLocalization("CP-PIN", -1, "LEVEL" + currentLevel + ".$NAME")}));
    }

    /**
     * Set level name.
     */
    public void changeLevel(int currentLevel) {
        this.currentLevel = currentLevel;
        // Only positive levels relabel the item, but any nonzero level, negative ones included,
        // makes the button visible.
        if (currentLevel > 0) {
            logoutMenuItem.setText(Activator.getExternalLocalization("CP-PIN", -1, "LOGOUT_GROUP", 
                new Object[]{Activator.getExternalLocalization("CP-PIN", -1, "LEVEL" + currentLevel + ".$NAME")}));
        }
        boolean show = currentLevel != 0;
        logoutButton.setVisible(show);
    }


    public KComponent createStatusComponent() {
        return logoutButton;
    }

    public int getStatusbarPosition() {
        return 5;
    }


    public void destroy() {
        // The null checks let destroy be called more than once.
        if (logoutButton != null) {
            logoutButton.destroy();
            logoutButton = null;
        }
        logoutMenuItem = null;

    }

    public void longPress(KAction action) {
    }

    public void releasedLong(KAction action) {
        // Long and short releases are handled the same way.
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        KComponent component = action.getSource();
        // Only actions from the logout item trigger the logout.
        if (component == logoutMenuItem) {
            shellGUI.userLoggedOut();
        }
    }

    public void risingEdge(KAction action) {
    }

    public String[] getApplicationTypes() {
        return new String[] {"CP-PIN"};
    }

    public void applicationServiceCreated(ApplicationContext appCtx) {
    }

    public void applicationServiceDeleting(ApplicationContext appCtx) {
    }
}
