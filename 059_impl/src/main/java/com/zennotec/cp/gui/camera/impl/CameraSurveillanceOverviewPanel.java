/*
 * Lays out at most two rows of camera thumbnails for the service's available cameras and starts or
 * stops their snapshot refresh as the panel is shown or hidden. initThumbs reads the camera list
 * through mainPanel.cameraSurveillance, so that field must be set before construction. It also
 * removes all children before rebuilding the thumbnails.
 */
package com.zennotec.cp.gui.camera.impl;

import com.zennotec.cp.app.camera.Camera;
import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPanel;

public class CameraSurveillanceOverviewPanel extends KPanel {

	private CameraSurveillanceMainPanel mainPanel;
	
	private CameraThumbnail[] thumbs;
	
	public CameraSurveillanceOverviewPanel(CameraSurveillanceMainPanel mainPanel) {
		this.mainPanel = mainPanel;
		setBounds(CamGuiMetrics.getApplicationPanelBounds());
		initThumbs();
	}
	
	protected void updateCameras() {
		initThumbs();
	}
	
	private void initThumbs() {
		removeAll(true);
		Camera cameras[] = mainPanel.cameraSurveillance.getAvailableCameras();
		if(cameras != null) {
			int thumbsPerRow = GUIConstants.getLastControlFrameColumn()+1;
			// For example, with the last control column at 3 there are 4 per row and a cap of 8,
			// so 10 cameras give 8 thumbnails and 5 cameras give 5.
			int maxThumbs =  thumbsPerRow * 2;
			if(maxThumbs > cameras.length)
				maxThumbs = cameras.length;
			thumbs = new CameraThumbnail[maxThumbs];
			for (int i = 0; i < maxThumbs; i++) {
				thumbs[i] = new CameraThumbnail(mainPanel, cameras[i]);
				// Thumbnail i=5 with 4 per row has reminder 1, so x is one thumb width plus one
				// horizontal gap.
				int reminder = i%thumbsPerRow;
				double x = reminder * CamGuiMetrics.getThumbSize().width()
				+ reminder * CamGuiMetrics.getThumbHorizontalGap();
				// The first row sits at 0, and every later index sits one thumb height plus one
				// vertical gap down.
				double y = i<thumbsPerRow ? 0:
					CamGuiMetrics.getThumbSize().height()
					+ CamGuiMetrics.getThumbVerticalGap();
				thumbs[i].setPosition(x, y);
				add(thumbs[i]);
			}
		} else 
			thumbs = null;
	}
	
	public void showPanel() {
		setVisible(true);
		if(thumbs != null)
			for(int i = 0; i < thumbs.length; i++)
				thumbs[i].startCameraSnapshot();
	}
	
	public void hidePanel() {
		stopThumbsUpdate();
		setVisible(false);
	}
	
	public void stopThumbsUpdate() {
		if(thumbs != null)
			for(int i = 0; i < thumbs.length; i++)
				thumbs[i].stopCameraSnapshot();
	}
	
	protected void updateCameraArchiving(String cameraID) {
		// Stops at the first thumbnail whose camera ID matches; an ID with no thumbnail changes
		// nothing.
		for (int i = 0; i < thumbs.length; i++) {
			if(thumbs[i].camera.getCameraID().equals(cameraID)) {
				thumbs[i].updateCameraArchiving();
				return;
			}
		}
	}
	
	@Override
	protected void release() {
		super.release();
		thumbs = null;
		mainPanel = null;
	}
}
