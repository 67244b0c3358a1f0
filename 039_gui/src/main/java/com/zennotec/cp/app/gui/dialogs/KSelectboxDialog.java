package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KCachedPixmap;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KMouseEvent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KPanel;
import com.zennotec.cp.app.gui.basic.KSelectbox;
import com.zennotec.cp.app.gui.basic.KShadow;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsEffect;
import com.trolltech.qt.gui.QPixmap;

/**
 * Lifts a select box out of its panel into a top-level dialog, animates a captured image of it
 * while it opens or closes, then puts it back at its stored bounds.
 */
public class KSelectboxDialog extends KDialog implements KMouseListener {

	/**
	 * Stays in the original panel while the real select box lives in the dialog, so releasing that
	 * panel also removes and destroys the dialog holding the box.
	 */
	public static class KDummySelectBox extends KComponent {

		KSelectbox realSelectBox;

		private final KSelectboxDialog dialog;

		public KDummySelectBox(KSelectboxDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		protected void release() {
			if(realSelectBox != null){
				KUtils.getScene().removeItem(realSelectBox.getParent());
				realSelectBox.getParent().destroy();
				realSelectBox = null;
			}
			super.release();
		}
	}

	/**
	 * Room for the shadow on both sides, e.g. a shadow offset of 4 adds 8 to the width and the
	 * height.
	 */
	private final int DIALOG_EXTRA_SIZE = GUIConstants.getShadowOffset() * 2;

	private QPointF dialogPosition;

	QTimeLine animTimer;
	private QTimer hideTimer;

	/**
	 * Set with -Dbje.cp.cf.expand.measure=true to print the frame count and FPS of each animation.
	 */
	boolean animMeasure = Boolean.getBoolean("bje.cp.cf.expand.measure");

	private KLabel screenShot;

	KSelectbox selectbox;
	private KDummySelectBox dummyBox;

	private KComponent parent;

	KDialog parentDialog;

	private QRectF bounds;

	private int maxSceneValue;

	public KSelectboxDialog(KSelectbox component){
		super("SelectboxDialog: " + ((KPanel)component).getName());

		this.selectbox = component;

		this.dummyBox = new KDummySelectBox(this);

		// add dummy box to the same parent of the selectbox and hide it until dialog will resume
		((KComponent)selectbox).getParent().add(dummyBox);
		dummyBox.setVisible(false);

		setBackgroundBrush(QBrush.NoBrush);

		setZValue(27.0);

		this.dialogPosition = component.scenePos();
	}

	public QPointF getDialogPosition() {
		return dialogPosition;
	}

	@Override
	protected KMouseListener getFogMouseListener() {
		return this;
	}

	/**
	 * Runs only once per dialog; the screen shot label doubles as the "already initialised" flag.
	 */
	private void initAnimation(){
		if(screenShot != null){
			return;
		}

		animTimer = new QTimeLine();
		animTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ExpandableDialog.ANIM_CURVE)));
		animTimer.setUpdateInterval(ExpandableDialog.ANIM_INTERVAL_UPDATE);

		animTimer.frameChanged.connect(this, "animateComponentVertical(int)");
		animTimer.finished.connect(this, "animateComponentFinished()");

		// initialize screen shot image
		screenShot = new KLabel();
		screenShot.setVisible(false);
		screenShot.setRounded(selectbox.getRounded() / 2.0);
		QGraphicsEffect eff = selectbox.graphicsEffect();
		// copy the selectbox shadow to the screen shot
		if(eff != null && eff instanceof KShadow){
			KShadow si = (KShadow) eff;
			screenShot.setShadow(KUtils.getShadowEffect(si.color(), si.xOffset(), si.yOffset(), si.blurRadius()));
		}
		add(screenShot);
	}

	/**
	 * maxSceneValue is the lowest scene y the expanded box may reach; animateComponentVertical
	 * moves the dialog up to keep the bottom edge within it.
	 */
	public void openAnimated(int maxSceneValue){
		// do nothing if dialog already shown
		if(isShown()){
			return;
		}

		initAnimation();

		// stop eventually running animation
		animTimer.stop();
		// setup minimum and maximum frames
		animTimer.setFrameRange(0, selectbox.getMaxAnimationFrames());
		this.maxSceneValue = maxSceneValue;

		// set current panel on the top of the hierarchy
		this.parent = ((KComponent)selectbox).getParent();
		this.parentDialog = selectbox.getParentDialog();

		if(parentDialog != null){
			KUtils.getScene().addMouseListener(this);
			KUtils.getScene().showScreenCapture(this, getFogColor());
		} else {
			KUtils.getScene().showScreenShot(this, getFogColor());
		}

		selectbox.handleComponentOpening();

		// store actual component bounds because of animation
		bounds = selectbox.getBounds();
		// set parent item to null because of frame captures...
		selectbox.setParentItem(null);
		// resize to the first animation size
		selectbox.setHeight(selectbox.animateComponent(animTimer.endFrame()));
		// The dialog is sized for the fully expanded box, taken from the end frame, not the
		// current one.
		setSize(selectbox.getWidth() + DIALOG_EXTRA_SIZE, selectbox.getHeight() + DIALOG_EXTRA_SIZE);
		// create capture
		createSelectboxCapture();
		// keep the capture at the original selectbox size
		screenShot.setSize(bounds.width(), bounds.height());

		// replace it on the current panel (dummy)
		dummyBox.realSelectBox = selectbox;
		selectbox.setVisible(false);
		add(selectbox);
		selectbox.setPosition(0, 0);

		// show transparent background label
		screenShot.setVisible(true);

		// ignore all clicks in the scene
		KUtils.getScene().setAcceptsMouseEvents(false);

		// setup animation
		animTimer.setDuration(ExpandableDialog.ANIM_EXPAND_DURATION);
		animTimer.setDirection(QTimeLine.Direction.Forward);

		// show dialog and start animation
		super.showDialog(false, false); // need to be invisible at the begining

		// Starting the timeline after a short delay gives the dialog a chance to be painted before
		// the first frame.
		QCoreApplication.invokeLater(10, new QTRunnable() {

			@Override
			public void safeRun() {
				animTimer.start();
				// start time measurement if flag is set
				if(animMeasure){
					startTime = System.currentTimeMillis();
					frames = 0;
				}
			}
		});
	}

	private void createSelectboxCapture(){
		QPixmap pm = KUtils.createScreenCapture(selectbox, null, true);
		screenShot.setBackgroundBrush(QBrush.NoBrush);
		screenShot.setIcon(pm);
		screenShot.setIconPosition(0, 0);
	}

	/**
	 * The frame is the number of pixels added to the collapsed height, e.g. a collapsed height of
	 * 30 at frame 120 gives a label 150 high.
	 */
	void animateComponentVertical(int frame){
		int oldHeight = (int)screenShot.getHeight();
		int newHeight = (int)bounds.size().height() + frame;
		double newY;
		// up or down
		if(newHeight > oldHeight){
			// down
			newY = y() + newHeight;
			// this is needed because selectbox could be near the bottom of parent panel,
			// so the new position of the selectbox is correct, but the dialog top-left corner
			// need to be moved to the top, to keep the bottom edges of the selectbox on the right position
			if(newY > maxSceneValue){
				setPositionY(maxSceneValue - newHeight);
			}
		} else if(oldHeight > newHeight){
			// up
			newY = y() + oldHeight - newHeight;
			// When shrinking, the dialog never moves below where the box first sat.
			if(newY > dialogPosition.y()){
				newY = dialogPosition.y();
			}
			if(newY != y()){
				setPositionY(newY);
			}
		}
		if(oldHeight != newHeight){
			screenShot.setHeight(newHeight);
		}
		frames++;
	}

	/**
	 * Takes a new capture because the box content may have changed while it was open.
	 */
	public void closeAnimated(){
		// do nothing if dialog not yet shown
		if(!isShown()){
			return;
		}

		// stop eventually running animation
		animTimer.stop();

		selectbox.handleComponentClosing();

		// create selectbox screen shot
		createSelectboxCapture();

		// show transparent background label
		selectbox.setVisible(false);
		screenShot.setVisible(true);

		animTimer.setDuration(ExpandableDialog.ANIM_CLOSE_DURATION);
		animTimer.setDirection(QTimeLine.Direction.Backward);

		// ignore all clicks in the scene
		KUtils.getScene().setAcceptsMouseEvents(false);
		QCoreApplication.invokeLater(10, new QTRunnable() {

			@Override
			public void safeRun() {
				animTimer.start();
				// start time measurement if flag is set
				if(animMeasure){
					startTime = System.currentTimeMillis();
					frames = 0;
				}
			}
		});
	}

	/**
	 * Mouse events are accepted again before the open/close handlers run, whichever direction
	 * finished.
	 */
	void animateComponentFinished(){
		if(animMeasure){
			long duration = System.currentTimeMillis() - startTime;
			String str = animTimer.direction() == QTimeLine.Direction.Backward ? "closing" : "opening";
			System.out.println("[MEASURE][" + ((KPanel)selectbox).getName() + "] - Animated " + str
					+ ": " + frames + " steps for " + duration + " ms. ( " + (((double)frames/(double)duration)*1000.0d) + " FPS)");
		}

		// process clicks again
		KUtils.getScene().setAcceptsMouseEvents(true);
		if(QTimeLine.Direction.Forward.equals(animTimer.direction())){
			// selectbox just opened
			handleComponentOpened();
		} else {
			// selectbox just closed
			handleComponentClosed();
			if(animTimer.direction() == QTimeLine.Direction.Backward){
				hideDialog();
			}

		}
	}

    /**
     * The auto-hide timer is created on the first open and restarted on each later open; it closes
     * the dialog after AUTO_HIDE_TIMEOUT.
     */
    private void handleComponentOpened() {
    	if (hideTimer == null) {
			hideTimer = new QTimer();
			hideTimer.setSingleShot(true);
			hideTimer.setInterval(ExpandableDialog.AUTO_HIDE_TIMEOUT);
			hideTimer.timeout.connect(this, "closeAnimated()");
		}
		hideTimer.start();

		selectbox.handleComponentOpened();

		// show the real selectbox and hide the label
		selectbox.setVisible(true);
		screenShot.setVisible(false);
		// reset the captured image
		QPixmap pixmap = screenShot.getIcon();
		// The capture is cleared from the label before the pixmap is freed, so the label never
		// keeps a disposed image.
		screenShot.setIcon((QPixmap) null);
		if(pixmap instanceof KCachedPixmap) {
			((KCachedPixmap)pixmap).release();
		} else {
			pixmap.dispose();
		}
    }

	/**
	 * Returns the box to its first parent; after this the dummy no longer owns it and will not
	 * destroy it.
	 */
	private void handleComponentClosed() {
		parent.add(selectbox);
		dummyBox.realSelectBox = null;

		selectbox.setBounds(bounds); // also it's position

		// show the real selectbox and hide the label
		screenShot.setVisible(false);
		selectbox.setVisible(true);
		// reset the captured image
		QPixmap pixmap = screenShot.getIcon();
		screenShot.setIcon((QPixmap) null);
		if(pixmap instanceof KCachedPixmap) {
			((KCachedPixmap)pixmap).release();
		} else if(pixmap != null) {
			pixmap.dispose();
		}
	}

	@Override
	public void hideDialog() {
		if(isShown()){
			super.hideDialog();

			// Scene cleanup and the box's closed callback are put off until the dialog has been
			// hidden.
			QCoreApplication.invokeLater(new QTRunnable() {

				@Override
				public void safeRun() {
					KUtils.getScene().hideScreenShot();
					if(parentDialog != null){
						KUtils.getScene().removeMouseListener(KSelectboxDialog.this);
					}
					if(selectbox != null){
						selectbox.handleComponentClosed();
					}
				}
			});
		}
	}

	@Override
	protected void release() {
		if(isShown()){
			KUtils.getScene().hideScreenShot();
			if(parentDialog != null){
				KUtils.getScene().removeMouseListener(this);
			}
		}

		super.hideDialog();

		if(animTimer != null){
			animTimer.dispose();
			animTimer = null;
		}
		// If the box is still inside the dialog, it is first returned to its panel so it is not
		// released with the dialog.
		if(selectbox.getParent() == this){
			handleComponentClosed();
			selectbox.handleComponentClosed();
		}
		if(dummyBox != null){
			dummyBox.realSelectBox = null;
			dummyBox = null;
		}
		selectbox = null;
		super.release();
	}


	// process clicks - hide dialog when click outside
	@Override
	public void mousePressed(KMouseEvent e) {
		boolean contains = sceneBoundingRect().contains(e.x, e.y);
		// Clicks outside are ignored while an animation is running.
		if(animTimer.state() == QTimeLine.State.NotRunning && !contains){
			closeAnimated();
		}
	}

	@Override
	public void mouseReleased(KMouseEvent e) {
	}

	public void resetInactivityTimer() {
		// Restarts the countdown only while it is running, so a stopped timer stays stopped.
		if (hideTimer != null && hideTimer.isActive()) {
			hideTimer.stop();
			hideTimer.start();
		}
	}

	public void stopInactivityTimer() {
		if (hideTimer != null) {
			hideTimer.stop();
		}
	}

	public void startInactivityTimer() {
		if (hideTimer != null) {
			hideTimer.start();
		}
	}

	// for measurements
	long startTime;
	int frames;

}
