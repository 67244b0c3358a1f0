/*
 * Shows a full-scene overlay that counts down a cleaning period. It draws a translucent cleaning
 * icon and a two-digit number label, aligned right and bottom, over a skinned background. The
 * constructor stores the starting time and builds both labels once. Callers then push new values
 * through setTime, which rewrites the label and hides the dialog once the count reaches zero or
 * below. Geometry is laid out for the 9-inch screen and scaled by fixed ratios on any other
 * screen.
 */
package com.zennotec.cp.app.gui.dialogs;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KLabel;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.gui.QApplication;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QGraphicsScene;
import com.trolltech.qt.gui.QGraphicsView;
import com.trolltech.qt.gui.QPixmap;

public class CleaningLock extends KDialog {

	private final boolean		is9Inch = KUtils.is9Inch();
	/**
	 * Scale factors from the 9-inch layout to the other screen: 800 × 1.6 gives 1280 wide and 480
	 * × 1.6666… gives about 800 high.
	 */
	private final double		hRatio = 1.6;
	private final double		vRatio = 1.6666666666666667;

	/**
	 * Off the 9-inch screen the icon lands at 416, 311.67 with size 112 × 216.67, scaled from a
	 * base y of 187 rather than the 175 used on the 9-inch screen.
	 */
	private final QRectF		iconRect = is9Inch ? new QRectF(260.0, 175.0, 70.0, 130.0) : new QRectF(260.0 * hRatio, 187.0 * vRatio, 70.0 * hRatio, 130.0 * vRatio);
	private final QRectF		textRect = is9Inch ? new QRectF(0.0, 0.0, 800.0, 480.0) : new QRectF(0.0, 0.0, 800.0 * hRatio, 480.0 * vRatio);
	/**
	 * The int casts truncate: 182 × 1.6 = 291.2 becomes 291, and 260 × 1.6666… ≈ 433.3 becomes
	 * 433.
	 */
	private final KInsets		textInsets = is9Inch ? new KInsets(0, 0, 182, 260) : new KInsets(0, 0, (int)(182 * hRatio), (int)(260 * vRatio));

	private KLabel				cleaningIconLabel;
	private KLabel				remainingTimeLabel;
	private int					remainingTime;

	/**
	 * The starting time becomes the first label text. The dialog takes the whole scene bounds and
	 * sits at z 100, so it stacks above scene items with lower z values.
	 */
	public CleaningLock(int time) {
		super("Cleaning lock dialog");
		remainingTime = time;
		setSize(GUIConstants.getSceneBounds().size());
		setZValue(100.0);
		initDialog();
	}

	/**
	 * Needs the labels built by the constructor. A value of 0 or less still updates the label
	 * before the dialog hides.
	 */
	public void setTime(int time) {
		remainingTime = time;
		remainingTimeLabel.setText(parseTime(remainingTime));
		if (remainingTime <= 0) {
			hideDialog();
		}
	}

	private void initDialog() {
		setBackground(KSkinManager.getColor("CleaningLock", "Background"));
		cleaningIconLabel = new KLabel(getIcon());
		cleaningIconLabel.setBounds(iconRect);
		add(cleaningIconLabel);

		remainingTimeLabel = new KLabel(parseTime(remainingTime));
		remainingTimeLabel.setBounds(textRect);
		remainingTimeLabel.setTextInsets(textInsets);
		remainingTimeLabel.setHorizontalAlignment(ALIGNMENT_RIGHT);
		remainingTimeLabel.setVerticalAlignment(ALIGNMENT_BOTTOM);
		remainingTimeLabel.setFont(KSkinManager.getFont("CleaningLock", "Font"));
		remainingTimeLabel.setForeground(KSkinManager.getColor("CleaningLock", "Foreground"));
		remainingTimeLabel.setRTL(false);
		add(remainingTimeLabel);
	}

	// applies the alpha of the foreground color to the cleaning icon
	private QPixmap getIcon() {
		// Working on a copy of frame 0 leaves the skin image's own frame unchanged when its alpha
		// channel is replaced below.
		QPixmap frame = KSkinManager.getImage("11", "020").getFrame(0).copy(KUtils.DEFAULT_QRECT);
		QPixmap alphaChannel = new QPixmap(frame.width(), frame.height());
		int alpha = KSkinManager.getColor("CleaningLock", "Foreground").alpha();
		// A uniform gray whose level equals the foreground alpha gives every pixel that opacity;
		// for example, alpha 128 makes the icon about half transparent.
		QColor alphaColor = new QColor(alpha, alpha, alpha, alpha);
		alphaChannel.fill(alphaColor);
		frame.setAlphaChannel(alphaChannel);
		KUtils.refQObject(alphaColor);
		return frame;
	}

	/**
	 * Single digits are padded: 7 gives "07", while 10 gives "10".
	 */
	private String parseTime(int seconds) {
		if (seconds < 10) {
			return new StringBuffer().append("0").append(seconds).toString();
		} else {
			return String.valueOf(seconds);
		}
	}

	private QPointF		dialogPos = null;

	/**
	 * Creates the origin point on the first call and returns that same instance on later calls.
	 */
	public QPointF getDialogPosition() {
		if (dialogPos == null) {
			dialogPos = new QPointF(0.0, 0.0);
		}
		return dialogPos;
	}

	/**
	 * Standalone preview: sets up Qt, the skin resources and a scene view, then shows a lock
	 * starting at 10 from a separate thread before entering the Qt event loop.
	 */
	public static void main(String[] args) {

		QApplication.initialize(args);
		System.setProperty("bje.cp.skins.folder", "D:/develop/bje3/resources/cp/skins");
		System.setProperty("mbs.cp.static.resources", "D:/develop/bje3/external/cp/resources");
		KSkinManager.initialize(2);

		QGraphicsScene scene = new QGraphicsScene(GUIConstants.getSceneBounds());
		QGraphicsView view = new QGraphicsView(scene);
		view.setBackgroundBrush(new QBrush(QColor.darkGray));
		view.show();

		final CleaningLock cleaningLock = new CleaningLock(10);
		Thread t = new Thread() {
			public void run() {
				cleaningLock.showDialog();
			}
		};
		t.start();

		QApplication.exec();
	}
}
