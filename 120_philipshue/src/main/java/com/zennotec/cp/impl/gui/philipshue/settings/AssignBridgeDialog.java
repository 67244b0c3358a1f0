package com.zennotec.cp.impl.gui.philipshue.settings;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.dialogs.CustomBaseDialog;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.app.philipshue.PhilipsHueBridge;
import com.zennotec.cp.impl.gui.philipshue.ServiceWrapper;
import com.zennotec.cp.impl.gui.philipshue.Util;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QSizeF;

/**
 * The <code>AssignBridgeDialog</code> shows information about the Philips Hue Bridges found during the manual
 * search. Since this dialog knows about configured and found bridges it will decide itself if a found bridge
 * is already configured.
 */
public class AssignBridgeDialog extends CustomBaseDialog implements KActionListener {
    
    /**
     * The service wrapper
     */
    ServiceWrapper service;
    
    /**
     * The index of the bridge that is currently processed
     */
    int currentBridge;
    
    /**
     * The configured bridges
     */
    PhilipsHueBridge[] configured;
    
    /**
     * The found bridges
     */
    PhilipsHueBridge[] found;
    
    private KLabel messageLabel;
    
    KSelectbox configuredBridgesSelectBox;
    
    /**
     * Create a new dialog
     * @param service the service wrapper
     */
    protected AssignBridgeDialog(ServiceWrapper service) {
        super("Assign Found Bridges");
        this.service = service;
        addKActionListener(this);
        initDialog();
        headerTitle.setText(service.getResource("manual.search.result")); //$NON-NLS-1$
    }

    /**
     * found must have at least one element, because updateDialog(0) indexes it directly.
     */
    void setBridges(PhilipsHueBridge[] configured, PhilipsHueBridge[] found) {
        // we start with first manually found bridge
        this.configured = configured;
        this.found = found;
        currentBridge = 0;
        
        // put all configured bridges to the selectbox
        configuredBridgesSelectBox.removeAllElements();
        for (int i = 0; i < configured.length; i++) {
            String displayName = configured[i].getName();
            // The select box label falls back from the name to the IP address, then to "N/A", and
            // its entries stay in the same order as configured so a selection index maps straight
            // into that array.
            if (displayName == null) {
                displayName = configured[i].getIPAddress();
                if (displayName == null) {
                    displayName = "N/A"; //$NON-NLS-1$
                }
            }
            configuredBridgesSelectBox.addElement(displayName);
        }
        
        updateDialog(currentBridge);
    }
    
    /**
     * Gets the configured bridge
     * @param ipAddress the IP address to look for
     * @return the configured bridge with the given IP address, or <code>null</code>
     */
    final PhilipsHueBridge getConfiguredBridge(String ipAddress) {
        // Bridges without an IP address never match, and a null ipAddress also never matches.
        for (int i = 0; i < configured.length; i++) {
            if (configured[i].getIPAddress() != null) {
                if (configured[i].getIPAddress().equals(ipAddress)) {
                    return configured[i];
                }
            }
        }
        return null;
    }
    
    private void updateDialog(int bridgeIndex) {
        PhilipsHueBridge bridge = found[bridgeIndex];
        PhilipsHueBridge configured = getConfiguredBridge(bridge.getIPAddress());
        updateDialog(bridge, configured != null);
        // Shows the position as 1-based, for example "2/3" for index 1 of three found bridges.
        headerInfo.setText(new StringBuffer().append(bridgeIndex + 1).append('/').append(found.length).toString());
    }
    
    private void updateDialog(PhilipsHueBridge bridge, boolean exists) {
        if (exists) {
            messageLabel.setText(service.getResource("dialog.bridge.configured.message", new String[] {Util.bridge2String(bridge)})); //$NON-NLS-1$
        } else {
            messageLabel.setText(service.getResource("dialog.bridge.notconfigured.message", new String[] {Util.bridge2String(bridge)})); //$NON-NLS-1$
        }
        
        // The select box appears only when the found bridge is not already configured, because
        // only then does the user choose which configured bridge it replaces.
        configuredBridgesSelectBox.setVisible(!exists);
    }
    
    protected final void initCustomContentUI(KPanel mainAreaPanel) {
        messageLabel = new KLabel("");
        messageLabel.setBounds(0, 0, mainAreaPanel.getWidth(), mainAreaPanel.getHeight() / 2d);
        messageLabel.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        messageLabel.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        messageLabel.setWordwrap(true);
        messageLabel.setWordwrapLines(10);
        mainAreaPanel.add(messageLabel);
        
        QSizeF applicationButtonSize = GUIConstants.getApplicationButtonSize();
        configuredBridgesSelectBox = new KSelectbox();
        configuredBridgesSelectBox.setBounds((mainAreaPanel.getWidth() - applicationButtonSize.width()) / 2d,
                messageLabel.getHeight() + GUIConstants.getFrameVerticalGap(), applicationButtonSize.width(),
                applicationButtonSize.height());
        mainAreaPanel.add(configuredBridgesSelectBox);
    }

    protected int getButtonsCount() {
        return 2;
    }

    protected String getButtonText(int buttonNumber) {
        return buttonNumber == 0 ? service.getResource("button.reassign") : service.getResource("button.skip");
    }

    protected KMultipartImage getButtonIcon(int buttonNumber) {
        return null;
    }

    public void risingEdge(KAction action) {
    }

    public void longPress(KAction action) {
    }

    public void releasedLong(KAction action) {
        releasedShort(action);
    }

    public void releasedShort(KAction action) {
        KComponent source = action.getSource();
        if (source == this) {
            // The value 6 is taken as the first button, "reassign"; any other action type skips
            // the current bridge.
            if (action.getActionType() == KAction.ACTION_PUSH_LEFT) {
                // reassign the selected bridge, and show the next dialog
                service.executeLongJob(new Runnable() {
                    public void run() {
                        // An already configured bridge with the same IP address is replaced
                        // directly; otherwise the bridge picked in the select box, if any, is overwritten.
                        PhilipsHueBridge configuredBridge = getConfiguredBridge(found[currentBridge].getIPAddress());
                        if (configuredBridge == null && configured.length > 0) {
                            configuredBridge = configured[configuredBridgesSelectBox.getSelection()];
                        }
                        if (configuredBridge != null) {
                            service.overwriteBridge(configuredBridge, found[currentBridge]);
                        }
                        // The job runs off the GUI thread, so moving to the next page is posted
                        // back to the Qt thread.
                        QCoreApplication.invokeLater(new QTRunnable() {
                            public void safeRun() {
                                showNextDialogPage();
                            }
                        });
                    }
                }, "overwrite bridge"); //$NON-NLS-1$
            } else {
                showNextDialogPage();
            }
        }
    }
    
    final void showNextDialogPage() {
        // The dialog closes after the last found bridge; otherwise it moves on to show the next
        // one.
        currentBridge ++;
        if (currentBridge >= found.length) {
            hideDialog();
        } else {
            updateDialog(currentBridge);
        }
    }
    
}
