/*
 * Main camera view, made of a video player, a pan/tilt panel, a two-button zoom panel, and archive
 * and overview buttons. startVideo disables the PTZ controls at once for a new camera. It then
 * hands the main panel a long job that switches the camera, creates the player, shows the video
 * panel on the Qt thread and starts playback. If the job fails, it reports the error and returns
 * to the overview. setCamera records the camera and its NetworkCameraControl and enables the PTZ
 * controls only if the camera reports PTZ. releasedShort sends pan/tilt and zoom actions to that
 * control and sends the archive and overview buttons to the main panel.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KPushButtonPanel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.trolltech.qt.core.QCoreApplication;

public class CameraPanel extends KPanel implements KActionListener {

	CameraSurveillanceMainPanel mainPanel;

	private Camera camera;

	private NetworkCameraControl camControl;

	CameraPlayer camPlayer;

	CameraPanTiltPanel panTiltPanel;
	KPushButtonPanel zoomPanel;

	private KPushButton archiveBtn;

	private KPushButton overviewBtn;

	public CameraPanel(CameraSurveillanceMainPanel mainPanel) {
		this.mainPanel = mainPanel;

		setBounds(CamGuiMetrics.getApplicationPanelBounds());

		panTiltPanel = new CameraPanTiltPanel();
		panTiltPanel.setPosition(GUIConstants.getCellLocation(0, GUIConstants
				.getLastCellColumn()));
		panTiltPanel.addKActionListener(this);
		add(panTiltPanel);

		zoomPanel = new KPushButtonPanel(2);
		zoomPanel.setSeparator(true);
		zoomPanel.setPushButtonIcon(0, KSkinManager.getImage("03", "051"));
		zoomPanel.setPushButtonIcon(1, KSkinManager.getImage("03", "050"));
		// Placed in the same row as the pan/tilt panel, starting at the cell index equal to that
		// panel's width of 2 or 3 cells.
		zoomPanel.setPosition(GUIConstants.getCellLocation(
				KUtils.is9Inch() ? 2 : 3, GUIConstants.getLastCellColumn()));
		zoomPanel.addKActionListener(this);
		add(zoomPanel);

		archiveBtn = new KPushButton(mainPanel.localizer
				.getLocalizedProperty("Button.Archive"), false, true);
		archiveBtn.setBounds(CamGuiMetrics.getArchiveButtonBounds());
		archiveBtn.addKActionListener(this);
		add(archiveBtn);

		overviewBtn = new KPushButton(mainPanel.localizer
				.getLocalizedProperty("Button.Overview"), false, true);
		overviewBtn.setBounds(CamGuiMetrics.getOverviewButtonBounds());
		overviewBtn.addKActionListener(this);
		add(overviewBtn);

		camPlayer = new CameraPlayer(mainPanel);
		add(camPlayer);
	}

	/** {@inheritDoc} */
	protected void release() {
		super.release();
		mainPanel = null;
		if (camPlayer != null) {
			// The player is destroyed here only while in full-screen mode.
			if (camPlayer.isFullScreen) {
				camPlayer.destroy();
			}
			camPlayer = null;
		}
		panTiltPanel = null;
		zoomPanel = null;
		archiveBtn = null;
		overviewBtn = null;
	}

	final void setCamera(Camera camera) {

		// Selecting the same camera again leaves the player and controls as they are.
		if (this.camera == camera) {
			return;
		}

		// The current video is hidden before the player is switched to a different control.
		stopVideo(false);

		this.camera = camera;
		this.camControl = camera.getNetworkCameraControl();

		camPlayer.setCameraControl(camControl, camera.getAspectRatio());

		boolean ptz;
		try {
			// If the PTZ query fails, the camera is treated as having no PTZ.
			ptz = camControl.hasPTZ();
		} catch (NetworkCameraException e) {
			ptz = false;
		}

		final boolean ptzFinal = ptz;

		// setCamera runs inside the long job, off the GUI thread, so widget updates are posted to
		// the Qt thread.
		QCoreApplication.invokeLater(new QTRunnable() {
			
			/** {@inheritDoc} */
			public void safeRun() {
				panTiltPanel.setEnabled(ptzFinal);
				zoomPanel.setEnabled(ptzFinal);
				camPlayer.enableControls(ptzFinal);
			}
		});
	}

	public void startVideo(Camera camera) {

		// For a new camera the PTZ controls stay off until setCamera enables them, and the archive
		// button is enabled only if the camera has a share.
		if (camera != null && this.camera != camera) {
			panTiltPanel.setEnabled(false);
			zoomPanel.setEnabled(false);
			camPlayer.enableControls(false);
			archiveBtn.setEnabled(camera.hasShare());
		}

		final Camera camera_ = camera;

		InterruptableJob job = new InterruptableJob() {
			
			/** {@inheritDoc} */
			public void run() {
				try {
					if (camera_ != null) {
						setCamera(camera_);
					}
					// Order matters: the player is created, then the video panel is shown
					// synchronously on the Qt thread, and only then does playback start.
					camPlayer.createPlayer();
					QCoreApplication.invokeAndWait(new QTRunnable() {
						
						/** {@inheritDoc} */
						public void safeRun() {
							camPlayer.showVideoPanel();
						}
					});
					camPlayer.startPlayer();	
				} catch (Exception e) {
					// Any failure in the sequence is reported with the camera ID, or null when no
					// camera was passed.
					Activator.showError("Cannot start camera player: " +
							(camera_ != null ? camera_.getCameraID() : null),
							e, "Error.Camera.Start");
					QCoreApplication.invokeLater(new QTRunnable() {
						
						/** {@inheritDoc} */
						public void safeRun() {
							panTiltPanel.setEnabled(false);
							zoomPanel.setEnabled(false);
							mainPanel.showOverview();							
						}
					});
				}
			}
			
			/** {@inheritDoc} */
			public void interrupt() {
				// ignore
			}
		};

		// only execute long job if camera's are changed or video player is not
		// shown
		if (this.camera != camera || !camPlayer.isShown()) {
			// this.camera still holds the previous camera, because setCamera runs only inside the
			// job; a null camera with the player already shown starts nothing.
			mainPanel.executeLongJob(job, "Starting camera playback...",
					camPlayer);
		}
	}

	public void stopVideo(boolean activity) {
		camPlayer.hideVideoPanel(activity);
	}

	/** {@inheritDoc} */
	public void risingEdge(KAction action) {
		// Ignore
	}

	/** {@inheritDoc} */
	public void longPress(KAction action) {
		// Ignore
	}

	/** {@inheritDoc} */
	public void releasedLong(KAction action) {
		// A long release acts the same as a short one.
		releasedShort(action);
	}

	/** {@inheritDoc} */
	public void releasedShort(KAction action) {

		KComponent source = action.getSource();

		if (source == panTiltPanel) {
			int type = action.getActionType();
			try {
				// Each release moves the camera one step in the chosen direction.
				if (type == KAction.ACTION_PUSH_LEFT) {
					camControl.stepLeft();
				} else if (type == KAction.ACTION_PUSH_RIGHT) {
					camControl.stepRight();
				} else if (type == KAction.ACTION_PUSH_UP) {
					camControl.stepUp();
				} else if (type == KAction.ACTION_PUSH_DOWN) {
					camControl.stepDown();
				}
			} catch (NetworkCameraException e) {
				Logger.error("Cannot move camera " + camera.getCameraID(), e);
			}
		} else if (source == zoomPanel) {
			int type = action.getActionType();
			try {
				// On the zoom panel, the left push zooms out and the right push zooms in.
				if (type == KAction.ACTION_PUSH_LEFT) {
					camControl.zoomOut();
				} else if (type == KAction.ACTION_PUSH_RIGHT) {
					camControl.zoomIn();
				}
			} catch (NetworkCameraException e) {
				Logger.error("Cannot zoom in/out camera " + camera.getCameraID(), e);
			}
		} else if (source == archiveBtn) {
			// The archive is opened for the camera currently shown.
			mainPanel.showArchivePanel(camera);
		} else if (source == overviewBtn) {
			mainPanel.showOverview();
		}
	}

}
