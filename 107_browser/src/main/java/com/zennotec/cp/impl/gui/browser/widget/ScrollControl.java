package com.zennotec.cp.impl.gui.browser.widget;

import com.zennotec.cp.app.browser.BrowserListener;
import com.zennotec.cp.app.gui.basic.KUtils;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.zennotec.cp.impl.gui.browser.KWebViewMetrics;
import com.trolltech.qt.core.QEvent;
import com.trolltech.qt.core.QPoint;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRect;
import com.trolltech.qt.gui.QColor;
import com.trolltech.qt.gui.QMouseEvent;
import com.trolltech.qt.gui.QPaintEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QWidget;

/**
 * Represents the "bubble" overlay with buttons for scrolling the web view
 */
public class ScrollControl extends QWidget {

	/**
	 * Constant indicating to scroll left
	 */
	public static final int LEFT = 0;

	/**
	 * Constant indicating to scroll right
	 */
	public static final int RIGHT = 1;

	/**
	 * Constant indicating to scroll up
	 */
	public static final int UP = 2;

	/**
	 * Constant indicating to scroll down
	 */
	public static final int DOWN = 3;

	/**
	 * The number of buttons
	 */
	public static final int BUTTONS = 4;

	/**
	 * Opaqueness of the background
	 */
	private static final double BACKGROUND_OPACITY = 0.9;
	private static final double FULL_OPACITY = 1.0;


	/**
	 * Each background piece has a normal frame 0 and a pressed frame 1.
	 */
	private final QPixmap MIDDLE_RECT_BG, MIDDLE_RECT_BG_SELECTED,
		LEFT_SEMI_CIRCLE, RIGHT_SEMI_CIRCLE, LEFT_SEMI_CIRCLE_SELECTED, RIGHT_SEMI_CIRCLE_SELECTED;

	private final QColor SEPARATOR_BG1, SEPARATOR_BG2;

	/**
	 * Layout constants fixed per screen size; X and Y inset the button area by the border.
	 */
	private final int BORDER_SIZE, X, Y, BUBBLE_HEIGHT, BOUNDS_HEIGHT, BOUNDS_WIDTH, ICON_X, ICON_Y;
	private final int W_RIGHT_SEMI_CIRCLE, W_LEFT_SEMI_CIRCLE;

	/**
	 * Reference to the KWebView
	 */
	private KWebView webView;

	/**
	 * Reference to the listener interested in when
	 * scrolling via the control begins/ends
	 */
	private BrowserListener listener;

	/**
	 * The bound of each button (left, right, up, down) on the bubble
	 */
	private final QRect[] bounds;

	/**
	 * Icons displayed in each of the buttons - left, right, up, down
	 */
	private final KMultipartImage[] icons;

	/**
	 * Indicates which of the buttons are active
	 */
	private final boolean[] enabled;

	/**
	 * Indicates which of the buttons is selected, valid values are
	 * LEFT, RIGHT, UP, DOWN, or -1 for none
	 */
	private int selected = -1;

	private boolean isMousePressed = false;


	/**
	 * Create a new ScrollControl
	 * @param webView
	 * @param listener
	 */
	public ScrollControl(KWebView webView, BrowserListener listener) {
		super(webView);
		this.webView = webView;
		this.listener = listener;
		this.icons = new KMultipartImage[BUTTONS];
		icons[LEFT] = KSkinManager.getImage("05", "054");
		icons[RIGHT] = KSkinManager.getImage("05", "055");
		icons[UP] = KSkinManager.getImage("05", "052");
		icons[DOWN] = KSkinManager.getImage("05", "053");
		this.enabled = new boolean[BUTTONS];
		this.bounds = new QRect[BUTTONS];

		KMultipartImage middleBg = KSkinManager.getImage("51", "007");
		KMultipartImage leftBg = KSkinManager.getImage("51", "003");
		KMultipartImage rightBg = KSkinManager.getImage("51", "004");
		this.MIDDLE_RECT_BG = middleBg.getFrame(0);
		this.MIDDLE_RECT_BG_SELECTED = middleBg.getFrame(1);
		this.LEFT_SEMI_CIRCLE = leftBg.getFrame(0);
		this.LEFT_SEMI_CIRCLE_SELECTED = leftBg.getFrame(1);
		this.RIGHT_SEMI_CIRCLE = rightBg.getFrame(0);
		this.RIGHT_SEMI_CIRCLE_SELECTED = rightBg.getFrame(1);

		this.SEPARATOR_BG1 = KSkinManager.getColor("Flyout", "Separator 1");
		this.SEPARATOR_BG2 = KSkinManager.getColor("Flyout", "Separator 2");

		// The two branches give different bubble heights and icon offsets for the two screen
		// sizes.
		if (KUtils.is9Inch()) {
			BORDER_SIZE = 4;
			X = BORDER_SIZE;
			Y = BORDER_SIZE;
			BUBBLE_HEIGHT = 46;
			ICON_Y = Y + 8;
			ICON_X = 26;
		} else {
			BORDER_SIZE = 5;
			X = BORDER_SIZE;
			Y = BORDER_SIZE;
			BUBBLE_HEIGHT = 70;
			ICON_Y = Y + 11;
			ICON_X = 34;
		}
		BOUNDS_HEIGHT = BUBBLE_HEIGHT + BORDER_SIZE*2;
		BOUNDS_WIDTH = KWebViewMetrics.getScrollControlWidth() + BORDER_SIZE*2;

		W_LEFT_SEMI_CIRCLE = LEFT_SEMI_CIRCLE.width();
		W_RIGHT_SEMI_CIRCLE = RIGHT_SEMI_CIRCLE.width();

		// The control width is split evenly into four buttons; any remainder from the division is
		// not covered by a button.
		int width = KWebViewMetrics.getScrollControlWidth()/BUTTONS;
		for (int i = 0; i < BUTTONS; i++) {
			bounds[i] = new QRect(X + width *i, Y, width, BUBBLE_HEIGHT);
		}
		QPointF spos = KWebViewMetrics.getScrollControlPos();
		int xx = (int)spos.x();
		int yy = (int)spos.y();
		this.setGeometry(xx, yy, BOUNDS_WIDTH, BOUNDS_HEIGHT);
		this.setAutoFillBackground(false);
	}

	/**
	 * Changes the enabled state of individual buttons on the control
	 * @param index button index (e.g. ScrollControl.LEFT)
	 * @param isEnabled enabled state. If true, the button will be drawn
	 * in the "enabled" state, otherwise the "disabled" state.
	 */
	public void setButtonEnabled(int index, boolean isEnabled) {
		// Repaints only the affected button, and only when the state actually changes.
		if (enabled[index] != isEnabled) {
			enabled[index] = isEnabled;
			this.update(bounds[index]);
		}
	}

	@Override
	protected void paintEvent(QPaintEvent event) {
		QPainter painter = new QPainter(this);
		painter.setOpacity(BACKGROUND_OPACITY);

		// The pressed frame is shown only while the mouse is down on that button.
		QPixmap bgColor = isMousePressed && selected == LEFT ? LEFT_SEMI_CIRCLE_SELECTED : LEFT_SEMI_CIRCLE;
		painter.drawPixmap(0, 0, bgColor);

		int x = 0;

		for (int i = 0; i < BUTTONS; i++) {
			painter.setOpacity(BACKGROUND_OPACITY);
			bgColor = isMousePressed && selected == i ? MIDDLE_RECT_BG_SELECTED : MIDDLE_RECT_BG;
			if (i == LEFT) {
				// The first button starts after the left semicircle and overlaps it by the border
				// width; x then advances by the border so later buttons line up with bounds.
				painter.drawPixmap(x + W_LEFT_SEMI_CIRCLE, 0, bounds[i].width() - W_LEFT_SEMI_CIRCLE + BORDER_SIZE, BOUNDS_HEIGHT, bgColor);
				x += X;
			} else if (i == DOWN) {
				painter.drawPixmap(x, 0, bounds[i].width() - W_RIGHT_SEMI_CIRCLE + BORDER_SIZE, BOUNDS_HEIGHT, bgColor);
			} else {
				painter.drawPixmap(x, 0, bounds[i].width() , BOUNDS_HEIGHT, bgColor);
			}
			painter.setOpacity(FULL_OPACITY);
			// Icons are drawn fully opaque over the translucent background; icon frame 1 is
			// enabled, frame 2 disabled.
			painter.drawPixmap(x + ICON_X, ICON_Y, icons[i].getFrame(enabled[i] ? 1 : 2));
			painter.setOpacity(BACKGROUND_OPACITY);

			if (i > 0) {
				painter.setPen(SEPARATOR_BG1);
				// Two adjacent lines in different colours form the separator on the left edge of
				// each button after the first.
				painter.drawLine(x - 1, Y , x -1 , Y + BUBBLE_HEIGHT - 1);
				painter.setPen(SEPARATOR_BG2);
				painter.drawLine(x, Y , x , Y + BUBBLE_HEIGHT - 1);
			}

			x += bounds[i].width();
		}
		painter.drawPixmap(BOUNDS_WIDTH - W_RIGHT_SEMI_CIRCLE, 0, isMousePressed && selected == DOWN ? RIGHT_SEMI_CIRCLE_SELECTED : RIGHT_SEMI_CIRCLE);
		painter.end();
	}

	@Override
	public boolean event(QEvent event) {
		 QEvent.Type type = event.type();
		 // Any mouse activity keeps the control alive by restarting the web view's hide timer.
		 if (event instanceof QMouseEvent)
			 webView.restartScrollControlTimer();
    	 if (type.equals(QEvent.Type.MouseButtonPress)) {
    		 listener.mousePress();
    		 QMouseEvent mouseEvent = (QMouseEvent) event;
    		 QPoint ePos = mouseEvent.pos();
    		 int xx = ePos.x();
    		 int yy = ePos.y();
    		 boolean hasSelection = false;
    		 // A press on a disabled button or outside all buttons leaves selection at -1.
    		 selected = -1;
    		 for (int i = 0; i < BUTTONS; i++) {
    			 if (bounds[i].contains(xx, yy) && enabled[i]) {
    				 hasSelection = true;
    				 selected = i;
    				 break;
    			 }
    		 }
    		 event.accept();
    		 isMousePressed = true;
    		 // Returning false lets the press go unhandled when no enabled button was hit, even
    		 // though it was accepted.
    		 if (!hasSelection) return false;
    		 this.update(bounds[selected]);
         } else if (type.equals(QEvent.Type.MouseButtonRelease)) {
        	 event.accept();
        	 // To indicate scrolling is ending
        	 listener.mouseRelease(false);
        	 // A release with no selected button skips scrolling and falls through to the default
        	 // handling; isMousePressed stays true in that case.
        	 if (selected != -1) {
	        	 isMousePressed = false;
	        	 this.update(bounds[selected]);
	        	 KUtils.refQObject(bounds[selected]);
	        	 final QPoint scrollPos = webView.getScrollPosition();
	        	 final int x = scrollPos.x();
	        	 final int y = scrollPos.y();
	        	 // Browser uses negative scroll positions
	        	 switch(selected) {
	        	 	case LEFT:
	        	 		// Limit to start value of 0
	        	 		if(x > 0) {
	        	 			int dx = KWebViewMetrics.getScrollControlDX();
	        	 			// Example: x 30 with a step of 50 clamps to 0 instead of overshooting
	        	 			// past the start.
	        	 			webView.scrollTo(x>dx ? dx-x : 0, -y);
	        	 			// Indicate scrolling is occurring
	        	 			if (listener != null) listener.mouseRelease(true);
	        	 		}
	        	 		break;
	        	 	case RIGHT:
	        	 		// Right and down have no upper clamp here.
	        	 		webView.scrollTo(-(x+KWebViewMetrics.getScrollControlDX()), -y);
	        	 		// Indicate scrolling is occurring
	        	 		if (listener != null) listener.mouseRelease(true);
	        	 		break;
	        	 	case UP:
	        	 		// Limit to start value of 0
	        	 		if(y > 0) {
	        	 			int dy = KWebViewMetrics.getScrollControlDY();
	        	 			webView.scrollTo(-x, y>dy ? dy-y : 0);
	        	 			// Indicate scrolling is occurring
	        	 			if (listener != null) listener.mouseRelease(true);
	        	 		}
	        	 		break;
	        	 	case DOWN:
	        	 		int dy = KWebViewMetrics.getScrollControlDY();
	        	 		webView.scrollTo(-x, -(y+dy));
	        	 		// Indicate scrolling is occurring
	        	 		if (listener != null) listener.mouseRelease(true);
	        	 		break;
	        	 }
	        	 return true;
        	 }
         }
         return super.event(event);
	}



}
