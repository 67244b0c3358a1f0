package com.zennotec.cp.app.easter.impl;

import com.zennotec.cp.app.easter.impl.activator.Activator;
import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Point;

import java.util.Arrays;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.service.event.EventHandler;

/**
 * Implements the easter eggs application.
 */
public class KEasterEggsApp implements MouseListener, MouseMotionListener, ActionListener, EventHandler {
	// click codes
	private final int START_CLICK = 1;
	private final int INFO_CLICK = 2;
	private final int PIN_CLICK = 4;
	private final int VOL_CLICK = 8;
	private final int DATE_CLICK = 16;
	private final int TIME_CLICK = 32;
	private final int SLIDESHOW1_START = 57;
	// drag codes
	private final int SLIDE_LEFT = 1;
	private final int SLIDE_RIGHT = 2;
	private final int ROTATE_FORWARD = 4;
	private final int ROTATE_BACKWARD = 8;

	private Env env;
	private SlideshowPanel slideshow;
	private int eggs;
	private Timer timer;
	private Timer blocksTimer;
	private Vector mouseEvents = new Vector();
	private boolean isMouseDragged;
	private boolean gameSequence;
	private Blocks blocks;
	private int centerX;
	private int centerY;
	
	public KEasterEggsApp(BundleContext bc) {
		slideshow = new SlideshowPanel(bc);
		slideshow.setBounds(0, 0, 800, 480);
		slideshow.addMouseListener(this);
		slideshow.addMouseMotionListener(this);
		blocks = new Blocks();
		blocks.setBounds(0, 0, 800, 480);
		blocks.addMouseListener(this);
		eggs = 0;
		env = Env.getShared();
		// Removing first keeps the listener from being registered twice on the shared Env.
		try {
			env.removeMouseListener(this);
		} catch (Throwable e) {
			// could not remove mouse listener
		}
		env.setFilterModeEnabled(true);
		env.addMouseListener(this);
		timer = new Timer(2000, this);
		timer.setRepeats(false);
		blocksTimer = new Timer(20000, this);
		blocksTimer.setRepeats(false);
	}

	public void dispose() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
		if (blocksTimer != null) {
			blocksTimer.stop();
			blocksTimer = null;
		}
		if (slideshow != null) {
			slideshow.dispose();
			slideshow = null;
		}
		if (blocks != null) {
			blocks.dispose();
			blocks = null;
		}
		try {
			env.removeMouseListener(this);
		} catch (Throwable e) {
			// could not remove mouse listener
		}
		env.setFilterModeEnabled(false);
		mouseEvents.clear();
		mouseEvents = null;
		env = null;
	}

	/**
	 * Runs the game.
	 */
	private void showGame() {
		env = Env.getShared();
		blocks.setLocation(0, 0);
		Desktop desktop = env.getCurrentDesktop();
		if (desktop == null) {
			return;
		}
		// The global listener is removed while the overlay is up so clicks reach only the overlay,
		// and hideGame and hide add it back.
		try {
			env.removeMouseListener(this);
		} catch (Throwable e) {
			// could not remove mouse listener
		}
		env.setFilterModeEnabled(false);
		desktop.getRootPane().getLayeredPane().add(blocks, PComponent.DRAG_LAYER);
		// The same root pane flag is set here and cleared in hideGame and hide.
		desktop.getRootPane().setFlag(15, true);
		blocksTimer.start();
	}

	/**
	 * Hides the game.
	 */
	private void hideGame() {
		Desktop desktop = env.getCurrentDesktop();
		if (desktop == null) {
			return;
		}
		try {
			env.removeMouseListener(this);
		} catch (Throwable e) {
			// could not remove mouse listener
		}
		env.setFilterModeEnabled(true);
		env.addMouseListener(this);
		desktop.getRootPane().getLayeredPane().remove(blocks);
		desktop.getRootPane().setFlag(15, false);
	}
	
	/**
	 * Runs the slide show from either a folder or the bundle.
	 */
	private void show() {
		if (isDebugOn()) {
			System.out.println(new StringBuffer().append("start slideshow ").append(
					slideshow.isFromFolder() ? "from folder" : "from bundle").toString());
		}
		env = Env.getShared();
		slideshow.setLocation(0, 0);
		Desktop desktop = env.getCurrentDesktop();
		if (desktop == null) {
			return;
		}
		if (!slideshow.hasImages()) {
			return;
		}
		try {
			env.removeMouseListener(this);
		} catch (Throwable e) {
			// could not remove mouse listener
		}
		env.setFilterModeEnabled(false);
		desktop.getRootPane().getLayeredPane().add(slideshow, PComponent.DRAG_LAYER);
		desktop.getRootPane().setFlag(15, true);
		slideshow.startSlideshow();
	}

	/**
	 * Hides the slide show.
	 */
	private void hide() {
		Desktop desktop = env.getCurrentDesktop();
		if (desktop == null) {
			return;
		}
		try {
			env.removeMouseListener(this);
		} catch (Throwable e) {
			// could not remove mouse listener
		}
		env.setFilterModeEnabled(true);
		env.addMouseListener(this);
		desktop.getRootPane().getLayeredPane().remove(slideshow);
		desktop.getRootPane().setFlag(15, false);
	}
	
	/**
	 * Checks whether the given value is in the given range.
	 * 
	 * @param value to check
	 * @param min of range
	 * @param max of range
	 * 
	 * @return true if value is in the min:max range
	 */
	private boolean check(int value, int min, int max) {
		return (value < max && value >= min);
	}
	
	/**
	 * Gets the code for the clicked area.
	 * 
	 * @param x position
	 * @param y position
	 * 
	 * @return the area (click) code
	 */
	private int getCode(int x, int y) {
		// Areas are pixel boxes on the 800x480 screen; check includes min and excludes max, so
		// x=136 on the bottom row is TIME_CLICK, not DATE_CLICK.
		if (check(x, 0, 67) && check(y, 350, 425)) {
			return START_CLICK;
		}

		if (check(y, 435, 480)) {
			if (check(x, 0, 136)) {
				return DATE_CLICK;
			}
			if (check(x, 136, 220)) {
				return TIME_CLICK;
			}
			if (check(x, 304, 349)) {
				return INFO_CLICK;
			}
			if (check(x, 349, 394)) {
				return PIN_CLICK;
			}
			if (check(x, 751, 800)) {
				return VOL_CLICK;
			}
		}
		return 0;
	}
	
	/**
	 * Checks whether a drag or circle movement was recognized.
	 * 
	 * @return the drag code, -1 if nothing recognized
	 */
	private int checkDrag() {
		int slide = checkSlide();
		if (slide != -1) {
			return slide;
		}
		
		slide = checkCircle();
		return slide;
	}
	
	/**
	 * Checks whether a slide recognized.
	 * 
	 * The slide is recognized when the difference between the y-s is lower than some specific value
	 * (y-s are not dragged much),
	 * the difference between the x-s is greater some specific value,
	 * there are at least 3 points in this slide,
	 * and all points are nearly on one line, defined by the first and last point.
	 * 
	 * These are not so strong rules to check whether the drag is a slide the view, but it is just 
	 * a drag and not a strict registration of movement.
	 * 
	 * @return the slide code (left/right), -1 if nothing recognized
	 */
	private int checkSlide() {		
		Point start = (Point) (mouseEvents.firstElement());
		Point end = (Point) (mouseEvents.lastElement());
		// check y range
		if (Math.abs(start.y - end.y) > 50) {
			return -1;
		}
		// check x range
		if (Math.abs(start.x - end.x) < 50) {
			return -1;
		}
		// check distances
		if (mouseEvents.size() < 3) {
			return -1;
		}
		// check for point in the line
		for (int i = 1; i < mouseEvents.size()-1; i++) {
			Point current = (Point)(mouseEvents.elementAt(i));
			if (getDistance(start.x, start.y, end.x, end.y, current.x, current.y) > 20) {
				return -1;
			}
		}
		// Moving from right to left is SLIDE_LEFT.
		return (start.x > end.x) ? SLIDE_LEFT : SLIDE_RIGHT;
	}
	
	/**
	 * Checks whether a circle recognized.
	 * It takes the first point and the points at one and two thirds of the drag and defines the
	 * center and radius of the circle.
	 * It gets the extreme points of the drag in the x and y directions and checks the order of these points.
	 * 
	 * @return the circle code (clockwise/counter-clockwise), -1 if nothing recognized
	 */
	private int checkCircle() {		
		if (mouseEvents.size() < 5) {
			return -1;
		}
		Point first = (Point) (mouseEvents.firstElement());
		// With at least 5 points, size/3 and size*2/3 always index distinct points after the first
		// and before the end.
		Point second = (Point) (mouseEvents.elementAt(mouseEvents.size()/3));
		Point third = (Point) (mouseEvents.elementAt(mouseEvents.size() * 2/3));
		int[] circle = defineCircle(first.x, first.y, second.x, second.y, third.x, third.y);
		centerX = circle[0];
		centerY = circle[1];
		int left = 0, right = 0, top = 0, bottom = 0;
		for (int i = 1; i < mouseEvents.size(); i++) {
			Point current = (Point)(mouseEvents.elementAt(i));
			float dist = getSqrDistance(circle[0], circle[1], current.x, current.y);
			// A point must lie between 0.7 and 1.3 times the radius from the center; comparing
			// squared distances with 0.49 and 1.69 avoids a square root, e.g. r=100 accepts
			// squared distances 4900 to 16900.
			if (dist > 1.69 * Math.pow(circle[2], 2) || dist < 0.49 * Math.pow(circle[2], 2)) {
				return -1;
			}
			// check x
			if (current.x > ((Point)(mouseEvents.elementAt(right))).x) {
				right = i;
			}
			if (current.x < ((Point)(mouseEvents.elementAt(left))).x) {
				left = i;
			}
			// check y
			if (current.y > ((Point)(mouseEvents.elementAt(top))).y) {
				top = i;
			}
			if (current.y < ((Point)(mouseEvents.elementAt(bottom))).y) {
				bottom = i;
			}
		}
		// the extreme points in each direction must be different points
		if (top == bottom || left == right) {
			return -1;
		}
		boolean clockwise = false;
		int[] values = {left, right, top, bottom};
		Arrays.sort(values);
		int min = values[0];
		// The four extremes are indices into the drag, so sorting them gives the order they were
		// reached in; the branch picks the first one reached and expects the rest in left, top,
		// right, bottom order around the cycle, e.g. left=2, top=5, right=9, bottom=12 gives
		// ROTATE_FORWARD.
		if (min == left) {
			clockwise = (left <= top && top <= right && right <= bottom);
		} else if (min == top) {
			clockwise = (top <= right && right <= bottom && bottom <= left);
		} else if (min == right) {
			clockwise = (right <= bottom && bottom <= left && left <= top);
		} else {
			clockwise = (bottom <= left && left <= top && top <= right);
		}
		return clockwise ? ROTATE_FORWARD : ROTATE_BACKWARD;
	}
	
	/**
	 * Defines the center (x,y) and radius (r) of a circle, knowing 3 points on it.
	 * 
	 * x1, y1, x2, y2, x3, y3 - coordinates of these 3 points
	 * 
	 * @return the (x,y) point of the center and r as the radius 
	 */
	private int[] defineCircle(float x1, float y1, float x2, float y2, float x3, float y3) {
		// Solves the two perpendicular-bisector equations for the center (h, k); when x3 equals
		// x1, or the three points are collinear, the divisions give infinity or NaN and the
		// rounded center is meaningless.
		float a = (2*x3-2*x2)*(2*y1-2*y3)/(2*x3-2*x1) + 2*y3 - 2*y2;
		float b = x3*x3 - x2*x2 + y3*y3 - y2*y2 + 
			(2*x3-2*x2)*(x1*x1 - x3*x3 + y1*y1 - y3*y3)/(2*x3-2*x1);
		float k = b/a;
		float h = (x3*x3 - x1*x1 + y3*y3 - y1*y1 + (2*y1-2*y3)*k)/(2*x3-2*x1);
		float r = (float) Math.sqrt((x1-h)*(x1-h) + (y1-k)*(y1-k));
		return new int[] {Math.round(h), Math.round(k), Math.round(r)};
	}
	
	/**
	 * Gets the distance of the point (x3,y3) from the line through the points (x1,y1) and (x2,y2).
	 */
	private float getDistance(float x1, float y1, float x2, float y2, float x3, float y3) {
		// Uses slope form, so a drag whose start and end share the same x divides by zero;
		// checkSlide only reaches this after requiring at least 50 pixels of x travel.
		float a = (y1-y2)/(x1-x2);
		float c = y1-a*x1;
		return (float) (Math.abs(a*x3-y3+c)/Math.sqrt(a*a + 1));
	}

	/**
	 * @param x1 first x coordinate
	 * @param y1 first y coordinate
	 * @param x2 second x coordinate
	 * @param y2 second y coordinate
	 * 
	 * @return the squared distance between the 2 points
	 */
	private float getSqrDistance(float x1, float y1, float x2, float y2) {
		return (x1-x2)*(x1-x2) + (y1-y2)*(y1-y2);
	}
	
	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// Each press starts a new drag record.
		mouseEvents.clear();
		isMouseDragged = false;
	}

	
	public void mouseClicked(MouseEvent e) {
		// Clicks on the slideshow close it.
		if (e.getSource() == slideshow) {
			slideshow.stopSlideshow();
			hide();
		}
	}

	public void mouseReleased(MouseEvent e) {
		try {
			// Only drags on the slideshow are read as gestures; a drag elsewhere falls through and
			// is treated as a click at the release point.
			if (isMouseDragged && e.getSource() == slideshow) {
				int type = -1;
				type = checkDrag();
				if (isDebugOn()) {
					System.out.println(new StringBuffer().append("drag: ").append(type).toString());
				}
				if (type == SLIDE_LEFT) {
					Activator.execute(new Runnable() {
						public void run() {
							slideshow.switchImageFly(true);
						}
					});
				} else if (type == SLIDE_RIGHT) {
					Activator.execute(new Runnable() {
						public void run() {
							slideshow.switchImageFly(false);
						}
					});
				} else if (type == ROTATE_FORWARD) {
					Activator.execute(new Runnable() {
						public void run() {
							slideshow.zoomInImage(centerX, centerY);
						}
					});
				} else if (type == ROTATE_BACKWARD) {
					Activator.execute(new Runnable() {
						public void run() {
							slideshow.zoomOutImage();
						}
					});
				}
				return;
			} else if (e.getSource() == blocks) {
				// Any release on the game pushes its 20 second idle timeout back.
				blocksTimer.restart();
			}
			int code = getCode(e.getX(), e.getY());
			// dispose sets timer to null, so it is rebuilt here if events still arrive.
			if (timer == null) {
				timer = new Timer(2000, this);
				timer.setRepeats(false);
			}
			if (gameSequence) {
				// After start then time, the only click that continues the game sequence is a
				// second start; anything else ends the sequence and ignores that click.
				if (eggs == (START_CLICK | TIME_CLICK) && code != START_CLICK) {
					gameSequence = false;
					return;
				}
				// After one start click, anything but a time click cancels the pending game
				// sequence but is still handled below.
				if (eggs == START_CLICK && code != TIME_CLICK) {
					gameSequence = false;
				}
			}
			switch (code) {
			// 1 - LEFT START CLICK
			case START_CLICK:
				// second start click of the game sequence keeps the running timer
				if (eggs == (START_CLICK | TIME_CLICK)) {
					eggs = START_CLICK;
					break;
				}
				// Each start begins a 2 second window; when it fires, actionPerformed clears eggs
				// and gameSequence.
				timer.restart();
				eggs = START_CLICK;
				break;
			// 2 - INFO CLICK
			case INFO_CLICK:
				if (eggs == START_CLICK) {
					eggs |= INFO_CLICK;
				} else {
					timer.stop();
				}
				break;
			// 4 - PIN CLICK
			case PIN_CLICK:
				if (eggs == (START_CLICK | INFO_CLICK)) {
					eggs |= PIN_CLICK;
				} else {
					timer.stop();
				}
				break;
			// 8 - RIGHT VOLUME CLICK
			case VOL_CLICK:
				// Start, date, time then volume, all within the timer window, opens the slideshow.
				if (eggs == (START_CLICK | DATE_CLICK | TIME_CLICK)) {
					show();
					eggs = 0;
				}
				timer.stop();
				break;
				
			case DATE_CLICK:
				if (eggs == START_CLICK) {
					eggs |= DATE_CLICK;
				} else {
					timer.stop();
				}
				break;
				
			case TIME_CLICK:
				if (eggs == (START_CLICK | DATE_CLICK)) {
					eggs |= TIME_CLICK;
				} else if (eggs == START_CLICK){
					if (!gameSequence) {
						eggs |= TIME_CLICK;
						gameSequence = true;
					} else {
						gameSequence = false;
						showGame();
					}
				} else {
					timer.stop();
				}
				break;
				
				default:
					return;
			}
		} catch (Throwable t) {
			if (isDebugOn()) {
				System.out.println(new StringBuffer().append("Error in easter eggs application with mouse event: ").append(e).toString());
				t.printStackTrace();
			}
		}
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
			mouseEvents.add(Point.getPoint(e.getX(), e.getY()));
			isMouseDragged = true;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == timer) {
			eggs = 0;
			gameSequence = false;
		} else if (e.getSource() == blocksTimer) {
			hideGame();
		}
	}

	/**
	 * Any received OSGi event closes the slideshow.
	 */
	public void handleEvent(org.osgi.service.event.Event event) {
		slideshow.stopSlideshow();
		hide();
	}
	
	/**
	 * @return true for printing in console
	 */
	static boolean isDebugOn() {
		return Boolean.getBoolean("bje.cp.easter.debug");
	}
}
