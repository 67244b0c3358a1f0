/*
 * Switches this page between three child views, a thumbnail overview, a live camera player and an
 * image archive list, under one page title. Each view is created lazily and added to this panel.
 * The constructor registers this panel as the surveillance service's listener, and release clears
 * that registration. Slow work, such as stopping video or fetching archive items, runs as an
 * InterruptableJob behind the context's wait dialog. Visible changes are posted back to the Qt
 * event loop with invokeLater or invokeAndWait.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.appmodel.ApplicationLocalizer;
import com.zennotec.cp.app.appmodel.ApplicationService;
import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.camera.CameraArchiveItem;
import com.zennotec.cp.app.camera.CameraSurveillance;
import com.zennotec.cp.app.camera.CameraSurveillanceListener;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPageTitle;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.util.InterruptableJob;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;

import java.io.IOException;

public class CameraSurveillanceMainPanel extends KPanel implements CameraSurveillanceListener {

	CameraSurveillanceOverviewPanel overview;
	
	CameraPanel cameraPanel;
	
	CameraArchivePanel archive;
	
	private KPageTitle pageTitle;
	
	private String rootTitle, archiveTitle;
	
	CameraSurveillanceGui parent;
	
	CameraSurveillance cameraSurveillance;
	
	ApplicationLocalizer localizer;
	
	/**
	 * Holds -1 while no camera is open, otherwise the 1-based index set by showCameraPanel(int);
	 * closeCamera compares against it.
	 */
	private int currentCameraIndex = -1;
	
	public CameraSurveillanceMainPanel(CameraSurveillanceGui parent, boolean goToPlayer) {
		super("camera-surveillance-main-panel");
		this.parent = parent;
		ApplicationService appService = parent.ctx.getApplicationService();
		// The application service must also implement CameraSurveillance, otherwise this cast
		// throws ClassCastException.
		cameraSurveillance = (CameraSurveillance) appService;
		cameraSurveillance.setListener(this);
		setSize(GUIConstants.getApplicationPageSize());
		localizer = appService.getLocalizer();

		rootTitle = localizer.getTitle();
		archiveTitle = localizer.getLocalizedProperty("List.Archive", "Archive");
		pageTitle = new KPageTitle(rootTitle);
		pageTitle.setSize(GUIConstants.getPageTitleSize());
		pageTitle.setText(rootTitle);
		add(pageTitle);
		// With goToPlayer the page starts in the player view, and the overview is only created
		// later by showOverview0.
		if(goToPlayer) {
			cameraPanel = new CameraPanel(this);
			add(cameraPanel);
		} else {
			overview = new CameraSurveillanceOverviewPanel(this);
			add(overview);
		}
	}

	public void openCamera(final int index) {
		// Defers the switch to the Qt event loop instead of changing views inside the caller.
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				showCameraPanel(index);
			}});
	}
	
	public void closeCamera(int index) {
		// Reacts only to the camera that is open: with camera 2 showing, closeCamera(3) does
		// nothing.
		if(currentCameraIndex == index)
			showOverview();
	}
	
	public void showCameraPanel(int index) {
		currentCameraIndex = index;
		// camera indices are 1-based
		showCameraPanel(cameraSurveillance.getAvailableCameras()[index-1]);
	}
	
	public void showCameraPanel(Camera cam) {
		// Hides and stops the overview, sets the title to the root title plus the camera name,
		// then drops any archive (service side first, then the panel) before the video starts.
		if(cameraPanel == null) {
			cameraPanel = new CameraPanel(this);
			add(cameraPanel);
		}
		if(overview != null) {
			overview.stopThumbsUpdate();
			overview.hidePanel();
		}
		
		cameraPanel.setVisible(true);
		pageTitle.setText(rootTitle);
		pageTitle.appendTitle(cam.getCameraName());
		
		if(archive != null) {
			cameraSurveillance.closeCameraArchive();
			archive.destroy();
			archive = null;
		}
		
		cameraPanel.startVideo(cam);
	}
	
	public void showOverview() {
		// Without a player the switch happens at once; otherwise the video is stopped inside a
		// wait-dialog job, and showOverview0 is posted back to the Qt loop after the stop returns.
		if(cameraPanel == null || cameraPanel.camPlayer == null) {
			showOverview0();
		} else {
			InterruptableJob job = new InterruptableJob() {
				public void run() {
					if(cameraPanel != null && cameraPanel.camPlayer != null)
						cameraPanel.stopVideo(true);
					QCoreApplication.invokeLater(new QTRunnable() {
						public void safeRun() {
							showOverview0();
					}});
				}
				public void interrupt() {
				}
				
			};
			executeLongJob(job, "Will show camera overview, closing current camera...", cameraPanel.camPlayer);
		}
	}
	
	final void showOverview0() {
		// Marks that no camera is open, so a later closeCamera call is ignored.
		currentCameraIndex = -1;
		if(cameraPanel != null)
			cameraPanel.setVisible(false);
		if(archive != null) {
			archive.destroy();
			archive = null;
		}
		if(overview == null) {
			overview = new CameraSurveillanceOverviewPanel(this);
			add(overview);
		}
		overview.showPanel();
		pageTitle.setText(rootTitle);
	}
	
	public void showArchivePanel(final Camera camera) {
		if(archive == null) {
			archive = new CameraArchivePanel(this);
			add(archive);
		}
		archive.setVisible(true);
		
		// Adds the archive title after the camera name set by showCameraPanel; hideArchivePanel
		// removes it again with removeLastTitle.
		pageTitle.appendTitle(archiveTitle);

		InterruptableJob job = new InterruptableJob() {
			public void run() {
				cameraPanel.stopVideo(true);
				// Blocks the job thread until the player is hidden, so it disappears before the
				// archive fetch starts.
				QCoreApplication.invokeAndWait(new QTRunnable() {
					public void safeRun() {
						cameraPanel.setVisible(false);
					}});
				try {
					final CameraArchiveItem[] items = cameraSurveillance.getCameraArchiveItems(camera);
					// A null or empty result reports an error and leaves the archive list
					// unfilled.
					if(items == null || items.length == 0) {
						Activator.showError("No images in camera archive: " + camera.getCameraID(), null, "Error.Archive.No.Images");
					} else {
						// The items are handed to the archive panel on the Qt loop, not on the job
						// thread.
						QCoreApplication.invokeLater(new QTRunnable() {
							public void safeRun() {
								archive.setArchiveData(items);
							}});
					}
				} catch(IOException e) {
					Activator.showError("Cannot get camera archive: " + camera.getCameraID(), e, "Error.Archive.Open");
				}
			}
			public void interrupt() {
			}
		};
		executeLongJob(job, "Getting Archive for camera: " + camera.getCameraID(), archive.list);
	}
	
	public void hideArchivePanel() {
		// Undoes showArchivePanel in order: shows the player, drops the archive title, restarts
		// video, closes the service archive, then destroys the panel; archive must be non-null
		// here.
		cameraPanel.setVisible(true);
		pageTitle.removeLastTitle();
		cameraPanel.startVideo(null);
		cameraSurveillance.closeCameraArchive();
		archive.destroy();
		archive = null;
	}
	
	@Override
	protected void release() {
		// Detaches the listener first so no service callback reaches a panel whose fields are
		// about to be nulled.
		cameraSurveillance.setListener(null);
		super.release();
		if(overview != null) {
			overview.stopThumbsUpdate();
			overview = null;
		}
		cameraPanel = null;
		archive = null;
		pageTitle = null;
		cameraSurveillance = null;
		localizer = null;
		parent = null;
	}

	public void closing() {
		if(overview != null)
			overview.stopThumbsUpdate();
	}
	
	public void updateCameras() {
		// On the Qt loop, stops and rebuilds the thumbnails from the current camera list, then
		// returns to the overview.
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				if(overview != null) {
					overview.stopThumbsUpdate();
					overview.updateCameras();
				}
				showOverview();
			}});
	}
	
	public void updateCameraArchiving(String cameraID) {
		if(overview != null)
			overview.updateCameraArchiving(cameraID);
	}
	
	public void executeLongJob(final InterruptableJob job, final String jobName, final KComponent component) {
		QCoreApplication.invokeLater(new QTRunnable() {
			public void safeRun() {
				// Shows the job's wait dialog on the Qt loop, passing the component that the
				// dialog is tied to.
				parent.ctx.jobWaitDialog(job, 0, jobName, null, component);
			}});
	}

	public void setActivityState(boolean activity) {
		// The context is skipped once release has nulled parent, but the sound channel is toggled
		// in every case.
		if(parent != null && parent.ctx != null) {
			parent.ctx.setActivityState(activity, parent);
			parent.registerBackgroundPlayerInterrupter(activity);
		}
		Activator.setSoundChannelActive(activity);
	}

	public void hideVideoPanel() {
		if(cameraPanel != null) {
			// Clears the activity state before stopping the video, and passes false where the
			// other stop calls pass true.
			setActivityState(false);
			cameraPanel.stopVideo(false);
		}
	}
}
