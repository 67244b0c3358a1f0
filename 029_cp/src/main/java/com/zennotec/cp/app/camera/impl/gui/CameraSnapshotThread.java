/*
 * Each run reads the status of every camera in turn and, when the status is 0, captures a snapshot
 * image, then hands both to the overview GUI while holding the shared lock. dispose() clears the
 * GUI reference, stops transmitting on each camera and drops the array. A run that later finds no
 * GUI releases its image and stops early. Callers set isStarted, and run() resets it when it ends.
 */
package com.zennotec.cp.app.camera.impl.gui;

import com.zennotec.cp.app.camera.impl.CameraImpl;
import com.zennotec.cp.sys.ncc.NetworkCameraControl;
import com.zennotec.cp.sys.ncc.NetworkCameraException;
import com.zalnoren.mgui.gfx.Image;

public class CameraSnapshotThread implements Runnable
{
	private CameraOverviewGUI overviewGUI;
	private CameraImpl[] camera;
	private Object lock;
	private boolean isStarted;

	public CameraSnapshotThread( CameraOverviewGUI overviewGUI, CameraImpl[] camera, Object lock )
	{
		this.overviewGUI = overviewGUI;
		this.camera = camera;
		this.lock = lock;
		isStarted = false;
	}

	public void setStarted( boolean s )
	{
		isStarted = s;
	}

	public boolean isStarted()
	{
		return isStarted;
	}

	/* Ableitung von Runnable
	 */
	public void run()
	{
		// local copy, dispose() may clear the field meanwhile
		CameraImpl[] camera = this.camera;
		if ( camera == null )
			return;

		for ( int index = 0; index < camera.length; index++ )
		{
			// Kept as the status if getStatus() throws.
			int currentStatus				= 3;
			Image currentSnapshotImage		= null;
			int currentRow, currentCellNb;

			// Two cameras per row: index 3 gives row 1, and since it is odd, cell 5.
			currentRow = index/2;
			currentCellNb = index%2 == 0 ? 0 : 5;

			NetworkCameraControl ncc = camera[ index ].getNetworkCameraControl();

			// get status
			try
			{
				currentStatus = ncc.getStatus();
			} catch (Throwable t)
			{
				// keep the default status
			}
			if ( currentStatus == 0 )
	    	{
				// get snapshot image
				try
				{
					currentSnapshotImage = CameraOverviewGUI.createImage( ncc
						.captureSnapshot() );
					
				} catch ( Throwable e )
				{
					// no image for this camera
				}
			}

			synchronized (lock)
			{
				if ( overviewGUI != null )
				{
					overviewGUI.updateCameraImage(currentStatus, currentSnapshotImage, currentRow, currentCellNb);
				}
				else
				{
					// With no GUI left to take the image, it is disposed here.
					if ( currentSnapshotImage != null)
						currentSnapshotImage.dispose();
					isStarted = false;
					return;
				}
			}
		}

		isStarted = false;
	}

	public void dispose()
	{
		overviewGUI = null;
		if ( camera != null )
		{
			for ( int i = 0; i < camera.length; i++ )
			{
				try {
					// A failure on one camera is ignored, so the remaining cameras are still
					// stopped.
					camera[i].getNetworkCameraControl().stopTransmitting();
				}
				catch (NetworkCameraException e) {
					// ignore, continue with the next camera
				}
			}
			camera = null;
		}
	}
}
