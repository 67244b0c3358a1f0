package com.zennotec.cp.impl.gui.cloudservices;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionAdapter;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.gui.settings.utils.BaseSettingsPanel;
import com.zennotec.cp.sys.cloudservices.CPCloudServices;
import com.zennotec.cp.sys.cloudservices.ConnectionListener;
import com.trolltech.qt.core.QCoreApplication;

/**
 * Basic panel which shows the current status and allows the user to
 * connect or disconnect from the cloud servers.
 * <p/>
 * The status is shown in a label with a pre-defined size whose text is
 * centered horizontally and vertically.
 *
 * @see GUIConstants#getApplicationButtonSize() Pre-defined size.
 */
public class CloudServicesSettingsPanel extends BaseSettingsPanel implements ConnectionListener {

    private KLabel statusLabel;
    private CPCloudServices cloudServices;
    KPushButton connectButton;
    KPushButton disconnectButton;

    /**
     * Create the panel with all the buttons, etc. intact and up to date.
     */
    public CloudServicesSettingsPanel() {
        // Status label, buttons and listener are added below, after the base panel exists.
        super(null, null, null);

        statusLabel = getLabel("");
        // Fixed size keeps the panel layout steady while status texts of different lengths replace
        // each other.
        statusLabel.setSize(GUIConstants.getApplicationButtonSize());
        statusLabel.setHorizontalAlignment(KComponent.ALIGNMENT_HCENTER);
        statusLabel.setVerticalAlignment(KComponent.ALIGNMENT_VCENTER);
        addCell(Activator.getResource("Status"), statusLabel, 0, 0);

        connectButton = getButton(Activator.getResource("Connect"), true);
        connectButton.addKActionListener(new KActionAdapter() {

            public void releasedLong(KAction ka) {
                // Long and short presses do the same thing.
                releasedShort(ka);
            }

            public void releasedShort(KAction ka) {
                // The button change is queued on the Qt thread, while the connect call runs at
                // once on the current thread.
                QCoreApplication.invokeLater(new QTRunnable() {

                    public void safeRun() {
                        connectButton.setTransparent(false);
                    }
                });
                doConnect();
            }
        });
        // Connect sits in column 0 and disconnect in column 1 of the last control row.
        addCell(connectButton, 0, GUIConstants.getLastControlFrameRow());

        disconnectButton = getButton(Activator.getResource("Disconnect"), true);
        disconnectButton.addKActionListener(new KActionAdapter() {

            public void releasedLong(KAction ka) {
                releasedShort(ka);
            }

            public void releasedShort(KAction ka) {
                QCoreApplication.invokeLater(new QTRunnable() {

                    public void safeRun() {
                        disconnectButton.setTransparent(false);
                    }
                });
                doDisconnect();
            }
        });
        addCell(disconnectButton, 1, GUIConstants.getLastControlFrameRow());

        // Assumes cloud services are present; the page is only registered while they are, or this
        // throws.
        cloudServices = Activator.getCPCloudServices();
        cloudServices.addConnectionListener(this);
        // Shows the current state at once instead of waiting for the first change event.
        updateStatus(Activator.getCPCloudServices().getStatus());
    }

    protected void release() {
        super.release();
        // Unregisters from the service this panel registered with, even if the activator has
        // dropped it since.
        cloudServices.removeConnectionListener(this);
    }

    /**
     * Get current status as text.
     *
     * @param status the current status (0 connected, 1 connecting, 2 disconnected)
     * @return the status description
     * @throws IllegalArgumentException if status is not valid
     */
    private String getStatusAsText(int status) {
        switch (status) {
            case 0:
                return Activator.getResource("Status.Connected");
            case 1:
                return Activator.getResource("Status.Connecting");
            case 2:
                return Activator.getResource("Status.Disconnected");
            default:
                // Only 0, 1 and 2 are known; any other value ends the update with an exception.
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    /**
     * Change which buttons are active according to the current status.
     *
     * @param status a valid status value (0 connected, 1 connecting, 2 disconnected).
     *
     * @see com.zennotec.cp.sys.cloudservices.CPCloudServices
     */
    private void updateActionButtons(int status) {
        switch (status) {
            case 0:
                connectButton.setEnabled(false);
                disconnectButton.setEnabled(true);
                break;
            case 1:
                // we might cancel
                connectButton.setEnabled(false);
                disconnectButton.setEnabled(true);
                break;
            case 2:
                connectButton.setEnabled(true);
                disconnectButton.setEnabled(false);
                break;
            default:
                throw new IllegalArgumentException("Unknown status: " + status);
        }
    }

    final void doConnect() {
        CPCloudServices s = Activator.getCPCloudServices();
        s.connect();
    }

    final void doDisconnect() {
        CPCloudServices s = Activator.getCPCloudServices();
        s.disconnect();
    }

    public void connectionStateChanged(final int status) {
        // Status events can come from any thread; the widgets are updated on the Qt thread.
        QCoreApplication.invokeLater(new QTRunnable() {

            public void safeRun() {
                updateStatus(status);
            }
        });
    }

    final void updateStatus(int status) {
        updateActionButtons(status);
        // Buttons are set first; an unknown status throws there before the label changes.
        statusLabel.setText(getStatusAsText(status));
    }

    public void connectionStateException(Exception ex) {
        // ignored - do not care about these in the settings page
    }
}
