package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.gui.additional.KCameraSnapshot;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionComponent;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KToggleButton;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QBrush;

/**
 * Represents a single camera thumbnail within the camera application.
 */
public class CameraThumbnail extends KPanel implements KActionListener {

	/**
	 * Reference to the main camera panel.
	 */
	private CameraSurveillanceMainPanel mainPanel;

	/**
	 * Camera associated with the panel. The object is used in a snapshot.
	 */
	Camera camera;

	/**
	 * Snapshot/thumbnail item.
	 */
	private KPushButton thumb;

	/**
	 * Archive button (shown only in case the camera has a share).
	 */
	private KToggleButton archiveButton;

	/**
	 * Snapshot image.
	 */
	private KCameraSnapshot cameraSnapshot;

	/**
	 * Constructs the camera thumbnail panel.
	 * 
	 * @param mainPanel Reference to the main camera panel.
	 * @param camera Camera associated with the panel.
	 */
	public CameraThumbnail(final CameraSurveillanceMainPanel mainPanel, Camera camera) {
		super("camera-thumbnail"); //$NON-NLS-1$
		this.mainPanel = mainPanel;
		this.camera = camera;

		// add arc rade to have enough place for shadow painting
		setSize(CamGuiMetrics.getThumbSize().width() + KUtils.getArcRade(), CamGuiMetrics.getThumbSize().height() + KUtils.getArcRade());

		// create camera label
		KLabel label = new KLabel(camera.getCameraName());
		label.setBounds(CamGuiMetrics.getThumbLabelBounds());
		label.setVerticalAlignment(ALIGNMENT_TOP);
		label.setForeground(KSkinManager.getColor("PageTitle", "Foreground")); //$NON-NLS-1$ //$NON-NLS-2$
		label.setFont(font);
		add(label);

		// create archive button
		if (camera.hasShare()) {
			// Only cameras with a share get an archive toggle; archiveButton stays null otherwise
			// and every use checks or compares against it.
			archiveButton = new KToggleButton((String) null);
			// Manual mode leaves the toggle state to this class, which sets it from the service
			// rather than on each press.
			archiveButton.setManualMode(true);
			archiveButton.setBounds(CamGuiMetrics.getThumbArchiveIconBounds());
			KMultipartImage image = KSkinManager.getImage("06", "096"); //$NON-NLS-1$ //$NON-NLS-2$
			archiveButton.setIcon(image.getFrame(2));
			archiveButton.setToggleIcon(image.getFrame(0));
			archiveButton.setToggled(mainPanel.cameraSurveillance.isArchive(camera));
			archiveButton.addKActionListener(this);
			add(archiveButton);
		}

		// bounds of the snapshot image
		QRectF thumbBounds = CamGuiMetrics.getThumbImageBounds();

		// create camera thumbnail
		thumb = new KPushButton((String) null, false, true);
		thumb.setPressedBackgroundBrush(QBrush.NoBrush);
		thumb.setBounds(thumbBounds);
		thumb.setBackground(KSkinManager.getLinearGradient("ControlFrame", "Background", 0, 0, 0, (int) thumb.getHeight())); //$NON-NLS-1$ //$NON-NLS-2$
		thumb.setRounded(KUtils.getArcRade());
		thumb.setShadow(KUtils.getShadowEffect());
		thumb.addKActionListener(this);
		// Shows the not-available image until a snapshot starts updating the button.
		thumb.setIcon(KCameraSnapshot.getCameraNotAvailableImage());
		add(thumb);
	}

	protected void release() {
		// The superclass is released first, then the snapshot is destroyed and references dropped.
		super.release();

		// release the snapshot
		if (cameraSnapshot != null) {
			cameraSnapshot.destroy();
			cameraSnapshot = null;
		}

		thumb = null;
		archiveButton = null;
		mainPanel = null;
	}

	/**
	 * Updates the archived/non-archived state of the camera on the QT main thread.
	 */
	public void updateCameraArchiving() {
		// The archive state may change from other threads; the button is only touched on the Qt
		// main thread.
		if (KUtils.isQTMainThread()) {
			updateCameraArchiving0();
		} else {
			QCoreApplication.invokeLater(new QTRunnable() {
				public void safeRun() {
					updateCameraArchiving0();
				}
			});
		}
	}

	final void updateCameraArchiving0() {
		// update the state of the archive button
		if (archiveButton != null) {
			archiveButton.setToggled(mainPanel.cameraSurveillance.isArchive(camera));
		}
	}

	/**
	 * Starts camera snapshot image updating.
	 * <p>
	 * The snapshot is created on the first call and reused afterwards.
	 * 
	 * @see #stopCameraSnapshot
	 */
	public void startCameraSnapshot() {

		// create the snapshot on first use
		if (cameraSnapshot == null) {
			// The snapshot draws into the thumb button and refreshes at the service's thumbnail
			// interval, fixed at creation.
			cameraSnapshot = new KCameraSnapshot(thumb);
			cameraSnapshot.setCameraControl(camera.getNetworkCameraControl());
			cameraSnapshot.setUpdateInterval(mainPanel.cameraSurveillance.getThumbnailInterval());
		}

		// restart or start snapshot updating thread
		cameraSnapshot.startSnapshot();
	}

	/**
	 * Stops camera snapshot image updating.
	 * <p>
	 * If no snapshot was initialised the method does nothing.
	 * 
	 * @see #startCameraSnapshot
	 */
	public void stopCameraSnapshot() {
		// check to see if the snapshot was created
		if (cameraSnapshot != null) {
			// stop snapshot updating
			cameraSnapshot.stopSnapshot();
		}
	}

	public void risingEdge(KAction action) {
		// do nothing
	}

	public void longPress(KAction action) {
		// do nothing
	}

	public void releasedShort(KAction action) {
		// toggle the camera archiving
		if (action.getSource() == (KActionComponent) archiveButton) {
			// Sends the inverse of the current toggle state to the service; the button updates
			// later through updateCameraArchiving.
			mainPanel.cameraSurveillance.setArchive(camera, !archiveButton.isToggled());
		} else {
			// check to see if the camera is available
			if (cameraSnapshot != null && cameraSnapshot.getCameraStatus() == 0) {
				// show camera
				mainPanel.showCameraPanel(camera);
			}
		}
	}

	public void releasedLong(KAction action) {
		releasedShort(action);
	}
}
