/*
 * Skins a vertical scrollbar: it lays out four image push buttons (page up, line up, line down,
 * page down) and a one-pixel track line with a thumb built from images, and it drives scrolling
 * from button presses. installListeners needs the buttons made by installComponents, and layout
 * and painting need the rectangles and insets made by installDefaults; the uninstall methods
 * release the same things. A short press scrolls once through releasedShort. A long press starts a
 * repeating timer whose ticks call scrollByUnit until an end is reached or the press is released.
 * setThumbBounds pins the thumb to a fixed column, keeps the buttons' enabled state in step with
 * the thumb position and repaints only the changed strip.
 */
package com.zennotec.cp.app.gui.basic.ui.impl;

import com.zennotec.cp.app.gui.KColors;
import com.zennotec.cp.app.gui.KImages;
import com.zennotec.cp.app.gui.KSections;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KActionListener;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollBar;
import com.zennotec.cp.app.gui.image.ImageManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ComponentEvent;
import com.zalnoren.mgui.event.ComponentListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.impl.ArrowButtonUIImpl;
import com.zalnoren.mgui.ui.impl.ScrollBarUIImpl;

import java.util.Calendar;

/**
 * The <code>KScrollBarUIImpl</code> implements <code>ScrollBar UI</code> in
 * the custom skin.
 */
public class KScrollBarUIImpl extends ScrollBarUIImpl implements KSections, KColors,
		KImages, KActionListener {
	/**
	 * Whole scroll bar width with buttons.
	 */
	private static final int SCROLLBAR_WIDTH_FULL = 51;

	/**
	 * Scroll bar width without buttons.
	 */
	private static final int SCROLLBAR_WIDTH_NO_BUTTONS = 3;

	/**
	 * Button width.
	 */
	private static final int BUTTON_WIDTH = 48;

	/**
	 * Button height is the same as buttons width.
	 */
	private static final int BUTTON_HEIGHT = BUTTON_WIDTH;
	
	/**
	 * Buttons x position when the scrollbar is at the right edge.
	 */
	private static final int BUTTON_X_RIGHT = SCROLLBAR_WIDTH_NO_BUTTONS;
	
	/**
	 * Buttons x position when the scrollbar is at the left edge.
	 */
	private static final int BUTTON_X_LEFT = 0;

	/**
	 * Inset above each of the top buttons.
	 */
	private int TOP_BUTTONS_INSETS_TOP = 0;

	/**
	 * Inset below each of the top buttons.
	 */
	private int TOP_BUTTONS_INSETS_BOTTOM = 1;

	/**
	 * Inset above each of the bottom buttons.
	 */
	private static final int BOTTOM_BUTTONS_INSETS_TOP = 0;

	/**
	 * Inset below each of the bottom buttons.
	 */
	private static final int BOTTOM_BUTTONS_INSETS_BOTTOM = 1;

	/**
	 * Track x position at the right edge or without buttons.
	 */
	private static final int TRACK_X_RIGHT = SCROLLBAR_WIDTH_NO_BUTTONS  - 2;

	/**
	 * Track x position at the left edge with buttons.
	 */
	private static final int TRACK_X_LEFT = BUTTON_X_RIGHT + BUTTON_WIDTH  - 2;

	/**
	 * The top inset of the track line.
	 */
	private static final int TRACK_INESTS_TOP = 14;
	
	/**
	 * The bottom inset of the track line.
	 */
	private static final int TRACK_INSETS_BOTTOM = 16;

	/**
	 * Thumb x position at the right edge or without buttons.
	 */
	private static final int THUMB_X_RIGHT = 0;

	/**
	 * Thumb x position at the left edge with buttons.
	 */
	private static final int THUMB_X_LEFT = BUTTON_WIDTH;

	/**
	 * Thumb width.
	 */
	private static final int THUMB_WIDTH = SCROLLBAR_WIDTH_NO_BUTTONS;
	
	/**
	 * Gap between the thumb and the track line.
	 */
	private static final int THUMB_TRACK_SEPARATOR = 2;
	

	/**
	 * Track max height. "Infinity".
	 */
	private static final int TRACK_MAX_HEIGHT = 1000;
	
    /**
     * The scrolling speed.
     */
    private static final int SCROLL_SPEED = 100;

	/**
	 * Read once at class load. Boolean.getBoolean is true only when the named system property
	 * equals "true", ignoring case. When set, it turns on the console traces below and the
	 * listeners attached in createUI.
	 */
	private static final boolean DEBUG_SCROLLBAR = Boolean.getBoolean("bje.cp.debug.scrollbar");
	
    /**
     * Scrollbar track painting color. 
     */
	protected Color    trackColor;

	/**
	 * The scrollbar buttons images.
	 */
	protected Image    upScreenImage,
			upRowImage,
			downRowImage,
			downScreenImage,
			upScreenDisImage,
			upRowDisImage,
			downRowDisImage,
			downScreenDisImage;

	/**
	 * The safe zone at the top/bottom of scrollbar track.
	 */
	protected Insets   trackInsets;

	/**
	 * The thumbs images. Thumb starts with top image and ends with
	 * bottom image. Middle thumb image fills the area between them. 
	 */
	protected Image    thumbTopImage,
			thumbMiddleImage,
			thumbBottomImage;

	/**
	 * The thumbs top and bottom images height.
	 */
	protected int      thumbTopImageHeight,
			thumbBottomImageHeight;

	/**
	 * The scrollbar buttons.
	 */
	protected KPushButton        upScreenButton,
			upRowButton, 
			downRowButton, 
			downScreenButton; 

	/**
	 * Buttons visibility state.
	 */
	private boolean    isButtonsVisible;
	/**
	 * Time when long press is detected.
	 */
	private long longPressTime;
	/**
	 * Time when press down is detected.
	 */
	private long startPressTime;

    /**
     * The <code>HierarchyListener</code> used to track changes in the parent hierarchy.
     */
    private static HierarchyListener hlistener = new HierarchyListener() {
        // Shared by every instance; it only prints hierarchy changes to standard output, and only
        // once createUI has attached it in debug mode.
        public void hierarchyChanged(HierarchyEvent e) {
            System.out.println("progressbar parent hierarchy changed: " + e);
        }
    };
    /**
     * The <code>HierarchyBoundsListener</code> used to track bounds changes of the ancestors.
     */
    private static HierarchyBoundsListener hblistener = new HierarchyBoundsListener() {
        public void hierarchyBoundsChanged(HierarchyEvent e) {
            System.out.println("progressbar ancestor hierarchy bounds changed: " + e);
        }
    };
    /**
     * The <code>ComponentListener</code> printing component events.
     */
    private static ComponentListener cListener = new ComponentListener() {
        public void componentHidden(ComponentEvent e) {
            System.out.println("progressbar hidden: " + e);
        }
        public void componentShown(ComponentEvent e) {
            System.out.println("progressbar shown: " + e);
        }
        public void componentMoved(ComponentEvent e) {
            System.out.println("progressbar moved: " + e);
        }
        public void componentResized(ComponentEvent e) {
            System.out.println("progressbar resized: " + e);
        }
    };
    /**
     * The <code>ChangeListener</code> printing state changes.
     */
    private static ChangeListener changeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            String bounds;
            // Strips the rectangle class-name prefix from the text of the parent's bounds, leaving
            // only the bracketed fields. The event source must be a component with a parent, since
            // getParent().getBounds() is called directly.
            bounds = "[" + ((PComponent)e.getSource()).getParent().getBounds().toString().substring("com.zalnoren.mgui.gfx.Rectangle[".length()); 
            System.out.println("progressbar " + e.getSource() + " " + bounds + " state changed type:" + e.getType() + ", id: " + e.getID() + ", value:" + e.getValue());            
        }
    };
    /**
     * The <code>PropertyChangeListener</code> printing property changes.
     */
    private static PropertyChangeListener propertyListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            System.out.println("progressbar " + e.getSource() + " property changed: " + e.getPropertyName() + ", from: " + e.getOldValue() + ", to: " + e.getNewValue());
        }
    };
	
	/**
	 * Creates a ScrollBar UI for the specified scrollbar component.
	 * 
	 * @param component
	 *            the scrollbar component to create UI for.
	 * @return the created ScrollBar UI implementation.
	 */
	public static ComponentUI createUI(PComponent component) {
		// Every component except a plain arrow button gets a new instance of this UI, including
		// base scrollbars and unknown types; those branches differ only in logging and debug
		// listeners.
		if(!(component instanceof KScrollBar)) {
			if(component instanceof PScrollBar) {
				// mgui scrollbar provided by mgui
				LoggerEx.debug("!!! mgui scrollbar (BJE skin): " + component.getClass());
				// The debug listeners are static, so every traced scrollbar reports through the
				// same objects.
				if(DEBUG_SCROLLBAR) {
					component.addHierarchyListener(hlistener);
	                component.addHierarchyBoundsListener(hblistener);
					component.addComponentListener(cListener);
					((PScrollBar)component).addChangeListener(changeListener);
					component.addPropertyChangeListener(propertyListener);
				}
			}else if(component instanceof PArrowButton) {
				// mgui arrowbutton
				LoggerEx.debug("mgui arrowbutton: " + component.getClass());
				// Arrow buttons are handed to the toolkit's own arrow button UI instead.
				return ArrowButtonUIImpl.createUI(component);
			}else {
				LoggerEx.debug("?? scrollbar: " + component.getClass());
			}
		}

		return new KScrollBarUIImpl();
	}

	protected void installDefaults(PComponent comp) {
		// Buttons start visible; a "buttons visible" property change can switch them off later.
		isButtonsVisible = true;

		trackColor = LookAndFeel.getLFColor("ScrollBar", "Track Color");

		// Button images come from the default-state set and their disabled variants from the
		// disabled set, both in the scrollbar image group.
		upScreenImage   = getDefaultImage("CP_LIST_page-up");
		upRowImage      = getDefaultImage("CP_LIST_line-up");
		downRowImage    = getDefaultImage("CP_LIST_line-down");
		downScreenImage = getDefaultImage("CP_LIST_page-down");

		upScreenDisImage   = getDisabledImage("CP_LIST_page-up");
		upRowDisImage      = getDisabledImage("CP_LIST_line-up");
		downRowDisImage    = getDisabledImage("CP_LIST_line-down");
		downScreenDisImage = getDisabledImage("CP_LIST_page-down");

		thumbTopImage    = getNormalImage("CP_LIST_scroll-thumb_top");
		thumbMiddleImage = getNormalImage("CP_LIST_scroll-thumb_middle"); 
		thumbBottomImage = getNormalImage("CP_LIST_scroll-thumb_bottom");
		// Only the bottom image is required: its height stands in for a missing top image, and it
		// is drawn as the thumb end in every case.
		if(thumbBottomImage == null){
			throw new RuntimeException("Cannot initialize KScrollBar - not found image: CP_LIST_scroll-thumb_bottom");
		}
		thumbTopImageHeight = thumbTopImage != null ? thumbTopImage.getHeight() : thumbBottomImage.getHeight();
		thumbBottomImageHeight = thumbBottomImage.getHeight();

		// These geometry objects come from the toolkit's factory methods and are handed back to
		// Recycler in uninstallDefaults, so no reference to them may be kept elsewhere.
		super.thumbRect = Rectangle.getRectangle(0, 0, 0, 0);
		super.trackRect = Rectangle.getRectangle(0, 0, 0, 0);

		// The track keeps 14 pixels free at the top and 16 at the bottom; layVertScrollbar
		// subtracts both from the scrollbar height.
		trackInsets = Insets.getInsets(TRACK_INESTS_TOP, 0, TRACK_INSETS_BOTTOM, 0);

		super.maximumThumbSize = Dimension.getDimension(0, TRACK_MAX_HEIGHT);
		// The minimum thumb is the three images stacked, so the top and bottom ends fit without
		// overlapping. For example, images of 6, 4 and 6 pixels give a 16-pixel minimum.
		super.minimumThumbSize = Dimension.getDimension(0, thumbTopImageHeight + thumbMiddleImage.getHeight() + thumbBottomImageHeight);
	}

	/**
	 * Normal images are looked up by key alone in the scrollbar group, while the two helpers below
	 * add a state qualifier.
	 */
	private Image getNormalImage(String imageKey){
		return ImageManager.getImage("CP_LIST_scrollbar", imageKey);
	}
	private Image getDefaultImage(String imageKey){
		return ImageManager.getImage("CP_LIST_scrollbar", "def", imageKey);
	}
	private Image getDisabledImage(String imageKey){
		return ImageManager.getImage("CP_LIST_scrollbar","dis",  imageKey);
	}

	protected void installComponents(PComponent c) {
		// These inset fields belong to the instance, so only this UI changes. A KScrollBar gets 2
		// pixels above each top button, which moves the top buttons and raises the preferred
		// height.
		if(c instanceof KScrollBar) {
			// KScrollBar uses a larger inset above the top buttons
			TOP_BUTTONS_INSETS_TOP = 2;
			TOP_BUTTONS_INSETS_BOTTOM = 1;
		}

		upScreenButton   = new KPushButton(upScreenImage);
		upRowButton      = new KPushButton(upRowImage);
		downRowButton    = new KPushButton(downRowImage);
		downScreenButton = new KPushButton(downScreenImage);

		upScreenButton.setDisabledIcon(upScreenDisImage);
		upRowButton.setDisabledIcon(upRowDisImage);
		downRowButton.setDisabledIcon(downRowDisImage);
		downScreenButton.setDisabledIcon(downScreenDisImage);

		// Registers this UI as the scrollbar's layout manager before the buttons are added, so
		// this class decides where they go.
		super.scrollbar.setLayout(this);
		super.scrollbar.add(upScreenButton);
		super.scrollbar.add(upRowButton);
		super.scrollbar.add(downRowButton);
		super.scrollbar.add(downScreenButton);
	}

	protected void installListeners(PComponent c) {
		// The buttons were created in installComponents. They report rising edge, short and long
		// press events to the KActionListener methods below.
		upScreenButton.addKActionListener(this);
		upRowButton.addKActionListener(this);
		downRowButton.addKActionListener(this);
		downScreenButton.addKActionListener(this);

		super.scrollbar.getModel().addChangeListener(this);
		super.scrollbar.addPropertyChangeListener(this);

		// Ticks every 100 ms with no initial delay, so the first repeated step happens at once
		// when longPress starts the timer. actionPerformed acts only on events from this timer.
		super.scrollTimer = new Timer(SCROLL_SPEED, this);
		super.scrollTimer.setInitialDelay(0);

	}

	protected void uninstallListeners(PComponent c) {
		// The timer is stopped first so no tick fires after the model listener is gone.
		super.scrollTimer.stop();
		super.scrollTimer.removeActionListener(this);
		super.scrollTimer = null;

		super.scrollbar.getModel().removeChangeListener(this);
		super.scrollbar.removePropertyChangeListener(this);
	}

	protected void uninstallComponents(PComponent c) {
		// Each button is removed from the scrollbar, disposed and dropped, so none stays attached
		// after this UI is uninstalled.
		c.remove(upScreenButton);
		c.remove(upRowButton);
		c.remove(downRowButton);
		c.remove(downScreenButton);

		upScreenButton.dispose();
		upRowButton.dispose();
		downRowButton.dispose();
		downScreenButton.dispose();

		upScreenButton = null;
		upRowButton = null;
		downRowButton = null;
		downScreenButton = null;
	}

	protected void uninstallDefaults(PComponent comp) {
		// Returns every pooled object from installDefaults and clears the references so none is
		// used after recycling.
		Recycler.recycle(super.thumbRect);
		Recycler.recycle(super.trackRect);
		Recycler.recycle(trackInsets);
		Recycler.recycle(super.maximumThumbSize);
		Recycler.recycle(super.minimumThumbSize);

		super.thumbRect          = null;
		super.trackRect          = null;
		trackInsets              = null;
		super.maximumThumbSize   = null;
		super.minimumThumbSize   = null;
	}

	public Dimension getPreferredLayoutSize(PComponent c){
		Dimension result;
		// Width is 51 with buttons and 3 without, and height is set only for a vertical bar with
		// buttons. A KScrollBar (top insets 2 and 1) gets 2*(2+48+1) + 2*(48+0+1) = 102 + 98 =
		// 200, and other scrollbars get 2*(0+48+1) + 98 = 196. Without buttons the height stays 0.
		if(isButtonsVisible) {
			result = Dimension.getDimension(SCROLLBAR_WIDTH_FULL, 0);
			// 1 = vertical orientation
			if(super.scrollbar.getOrientation() == 1) {
				result.height = 2 * (TOP_BUTTONS_INSETS_TOP + BUTTON_HEIGHT 
						+ TOP_BUTTONS_INSETS_BOTTOM) 
						+ 2 * (BUTTON_HEIGHT + BOTTOM_BUTTONS_INSETS_TOP + BOTTOM_BUTTONS_INSETS_BOTTOM);
			}
		}else {
			result = Dimension.getDimension(SCROLLBAR_WIDTH_NO_BUTTONS, 0);
		}
		return result;
	}

	protected void layVertScrollbar(PScrollBar sb) {
		Dimension sbSize = ((PComponent)sb).getSize();
		int        x, y;

		// Left-to-right KScrollBars and all other scrollbars put the buttons at x 3 and the thumb
		// at x 0..2. Right-to-left KScrollBars with buttons put the buttons at x 0 and the thumb
		// at x 48..50.
		boolean isRightEastEdge = isRightEdge();
		if(isButtonsVisible) {
			x = isRightEastEdge ? BUTTON_X_RIGHT : BUTTON_X_LEFT;

			// Top buttons stack downward from the top inset. With KScrollBar insets, up-screen is
			// at y 2 and up-row at 2+48+1+2 = 53.
			y = TOP_BUTTONS_INSETS_TOP;
			((PComponent)upScreenButton).setBounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT);
			y += BUTTON_HEIGHT + TOP_BUTTONS_INSETS_BOTTOM + TOP_BUTTONS_INSETS_TOP;
			((PComponent)upRowButton).setBounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT);

			// Bottom buttons stack upward from one pixel above the bottom edge. For a 200-pixel
			// bar, down-screen is at y 151 and down-row at 151-(0+1+48) = 102.
			y = sbSize.height - 1 - BUTTON_HEIGHT;
			((PComponent)downScreenButton).setBounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT);
			y -= BOTTOM_BUTTONS_INSETS_TOP + 1 + BUTTON_HEIGHT;
			((PComponent)downRowButton).setBounds(x, y, BUTTON_WIDTH, BUTTON_HEIGHT);
		}

		// The track is a one-pixel column at x 1 or x 49, the middle column of the three-pixel
		// thumb in either placement.
		x = !isRightEastEdge && isButtonsVisible ? TRACK_X_LEFT : TRACK_X_RIGHT;
		y = trackInsets.top;

		// Track height leaves out both insets: with 14/16 insets a 200-pixel bar gets a track from
		// y 14 to 183 (height 170). The thumb is placed afterwards because its position derives
		// from trackRect.
		super.trackRect.setBounds(x, y, 1, sbSize.height - trackInsets.bottom - trackInsets.top);
		evaluateThumbLocation(sb);

		// sbSize is handed back to Recycler once the layout no longer needs it.
		Recycler.recycle(sbSize);
	}

	protected void layHorScrollbar(PScrollBar sb) {
	}

	private boolean isRightEdge() {
		// Only a KScrollBar can be right-to-left here; every other scrollbar counts as right-edge.
		return !(super.scrollbar instanceof KScrollBar) || 
				!((PComponent)super.scrollbar).isRightToLeft();
	}

	public void paint(Graphics g, PComponent component) {
		// The track skips the thumb span plus the separator gap, so the thumb and the track line
		// never overlap whatever the order.
		paintThumb(g, component);
		paintTrack(g, component);
	}

	protected void paintTrack(Graphics g, PComponent c){
		g.setColor(trackColor);
		int x = super.trackRect.x;
		// A zero-height thumb means none is laid out, so the full track line is drawn. A thumb as
		// tall as the track leaves no line at all.
		if(super.thumbRect.height > 0) {
			if(super.thumbRect.height < super.trackRect.height) {
				int y = super.trackRect.y;
				// The upper line stops 2 pixels plus one above the thumb: with the track at y 14
				// and the thumb at y 50 it runs 14..47. The lower line starts 2 pixels below the
				// thumb (72 for a 20-pixel thumb) and runs to the track end at 183.
				int y2 = super.thumbRect.y - THUMB_TRACK_SEPARATOR - 1;
				if(y2 >= y) {
					g.drawLine(x, y, x, y2);
				}

				y = super.thumbRect.y + super.thumbRect.height + THUMB_TRACK_SEPARATOR;
				// Each segment is drawn only when its end is not above its start, so it drops out
				// when the thumb touches that end of the track.
				if(y > y2) {
					y2 = super.trackRect.y + super.trackRect.height - 1;
					if(y2 >= y) {
						g.drawLine(x, y, x, y2);
					}
				}
			}
		}else {
			g.drawLine(x, super.trackRect.y, x, super.trackRect.y + super.trackRect.height - 1);
		}
	}

	protected void paintThumb(Graphics g, PComponent c) {
		// main line parts
		int x = super.thumbRect.x;
		int y = super.thumbRect.y;
		int w = super.thumbRect.width;
		int h = super.thumbRect.height;

		// The top image sits at the thumb top and the bottom image is flush with the thumb bottom;
		// the middle image fills the gap. A 40-pixel thumb with 6-pixel ends puts the top at y,
		// the bottom at y+34, and the middle from y+6 for 28 pixels.
		if(h > 0) {
			// draw scrollbar thumb top
			g.drawImage(thumbTopImage, x, y);
			y += thumbTopImageHeight;
			h -= thumbTopImageHeight;

			// draw scrollbar thumb bottom
			g.drawImage(thumbBottomImage, x, y + h  - thumbBottomImageHeight);
			h -= thumbBottomImageHeight;

			// draw middle thumb to fit thumb area
			drawBackgroundImage(g, c, thumbMiddleImage, 4, x, y, w, h);
		}
		
	}

	protected void setThumbBounds(int x, int y, int width, int height) {
		// The caller's x and width are ignored: the thumb is always 3 pixels wide, at x 0, or at x
		// 48 for a right-to-left KScrollBar with buttons.
		x = !isRightEdge() && isButtonsVisible ? THUMB_X_LEFT : THUMB_X_RIGHT;
		width = THUMB_WIDTH;

		// Height 0 hides the whole scrollbar and stretches the thumb over the full track, so
		// paintTrack then draws no line.
		if(height == 0) { 
			((PComponent)super.scrollbar).setVisible(false);
			y      = super.trackRect.y;
			height = super.trackRect.height;
		} else {
			((PComponent)super.scrollbar).setVisible(true);
		}

		// Nothing is repainted or toggled when the bounds are unchanged.
		if(super.thumbRect.x != x ||
				super.thumbRect.y != y ||
				super.thumbRect.width != width ||
				super.thumbRect.height != height) {
			// The dirty area is the union of the old and new thumb rectangles, widened vertically
			// by the separator gap and clamped to the track. Moving a 20-pixel thumb from y 50 to
			// 60 repaints y 48 to 82.
			int xw = x + width;
			int thw = super.thumbRect.x + super.thumbRect.width;
			int yh = y + height;
			int thh = super.thumbRect.y + super.thumbRect.height;
			int minX = x > super.thumbRect.x ? super.thumbRect.x : x;
			int minY = y > super.thumbRect.y ? super.thumbRect.y : y;
			int maxX = xw > thw ? xw : thw;
			int maxY = yh > thh ? yh : thh;

			minY = minY - THUMB_TRACK_SEPARATOR > super.trackRect.y ? minY - THUMB_TRACK_SEPARATOR : super.trackRect.y;
			maxY = maxY + THUMB_TRACK_SEPARATOR < super.trackRect.y + super.trackRect.height ? maxY + THUMB_TRACK_SEPARATOR : super.trackRect.y + super.trackRect.height;

			super.thumbRect.setBounds(x, y, width, height);
			if(isButtonsVisible) {
				// Passes the new thumb top and bottom so the buttons follow the thumb position.
				checkButtonsState(y, yh);
			}
			((PComponent)super.scrollbar).repaint(minX, minY, maxX - minX, maxY - minY);
		}
	}

	/**
	 * The row button's state stands for its whole pair, so setEnabled is called only when that
	 * state flips. The up pair is disabled when the thumb top is at or above the track top. The
	 * down pair is disabled when the thumb bottom reaches the track end or is 0.
	 */
	private void checkButtonsState(int minY, int maxY) {
		if(minY <= super.trackRect.y) {
			if(((PComponent)upRowButton).isEnabled()) {
				upScreenButton.setEnabled(false);
				upRowButton.setEnabled(false);
			}
		} else {
			if(!((PComponent)upRowButton).isEnabled()) {
				upScreenButton.setEnabled(true);
				upRowButton.setEnabled(true);
			}
		}

		if(maxY >= (super.trackRect.y + super.trackRect.height) || maxY == 0) {
			if(((PComponent)downRowButton).isEnabled()) {
				downRowButton.setEnabled(false);
				downScreenButton.setEnabled(false);
			}
		} else {
			if(!((PComponent)downRowButton).isEnabled()) {
				downRowButton.setEnabled(true);
				downScreenButton.setEnabled(true);
			}
		}
		
	}

	protected void scrollByUnit() {
		// Does nothing once the scrollbar is at the end it would move toward, as decided by
		// shouldScroll.
		if(!shouldScroll()) {
			return ;
		}
		
		// The read and write of the value happen under the scrollbar's lock, so code that
		// synchronizes on the same scrollbar cannot interleave with this update.
		synchronized(super.scrollbar) {
			int delta;

			// Directions -1 and 1 move by the unit increment and the other codes by the block
			// increment, with the sign giving the way. For example, -2 with a block increment of
			// 10 at value 30 sets 20.
			if(super.direction == -1 || super.direction == 1) {
				int increment = super.scrollbar.getUnitIncrement();
				delta = (super.direction > 0) ? increment : -increment;
			} else {
				int blockIncrement = super.scrollbar.getBlockIncrement();
				delta = (super.direction > 0) ? blockIncrement : -blockIncrement;
			}

			super.scrollbar.setValue(delta + super.scrollbar.getValue());
		}
	}

	private void changeDirection(Object button) {
		// Maps a button to the direction codes used by scrollByUnit: -2 page up, -1 line up, 1
		// line down, 2 page down. Any other source, not only downScreenButton, gives 2.
		if(button == upScreenButton) {
			super.direction = -2;
		} else if(button == upRowButton) {
			super.direction = -1;
		} else if(button == downRowButton) {
			super.direction = 1;
		} else {
			super.direction = 2;
		}
	}

	/**
	 * Only records the press time for the debug traces; scrolling starts in longPress or
	 * releasedShort.
	 */
	public void risingEdge(KAction action) {
		if(DEBUG_SCROLLBAR){
			startPressTime = System.currentTimeMillis();
			System.out.println("\nstart press at " + exactTime(startPressTime));			
		}
	}

	private static String exactTime(long millis){
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Fields are not zero-padded, so 9:05:03.007 prints as 9:5'3.7.
		return "" + c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + "'" + c.get(Calendar.SECOND) + "." +c.get(Calendar.MILLISECOND);
	}

	public void longPress(KAction action) {
		if(DEBUG_SCROLLBAR){
			longPressTime = System.currentTimeMillis();
			System.out.println("long press at " + exactTime(longPressTime));
		}
		// The direction is set before the timer restarts. Stop then start restarts the cycle, and
		// the zero initial delay gives an immediate first step.
		changeDirection(action.getSource());
		super.scrollTimer.stop();
		super.scrollTimer.start();
	}

	public void releasedLong(KAction action) {
		if(DEBUG_SCROLLBAR){
			long releaseTime = System.currentTimeMillis();
			System.out.println("release long at " + exactTime(releaseTime));
			System.out.println("total press time:" + (releaseTime - startPressTime) + " ms, long press for " + (releaseTime - longPressTime) + " ms");			
		}
		// Ends repeated scrolling; the release after a long press does not scroll again.
		super.scrollTimer.stop();
	}

	public void releasedShort(KAction action) {
		if(DEBUG_SCROLLBAR){
			long releaseTime = System.currentTimeMillis();
			System.out.println("release short for:" + (releaseTime - startPressTime) + " ms");			
		}
		// A short press scrolls exactly one step in the button's direction, without the timer.
		changeDirection(action.getSource());
		scrollByUnit();
	}

	
	/**
	 * Called when bound property is changed.
	 *
	 * @param e
	 *            PropertyChangeEvent object describing the event source and the
	 *            property that has changed.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// Property names must match exactly; any other name is ignored.
		String name = e.getPropertyName();

		if(name.equals("track insets")) {
			// The old insets go back to the pool and the new Insets object is kept as owned, so it
			// is recycled on the next change or in uninstallDefaults. It takes effect at the next
			// layout.
			Recycler.recycle(trackInsets);
			trackInsets = (Insets)e.getNewValue();
		} else if(name.equals("track color")) {
			trackColor = (Color)e.getNewValue();
		} else if(name.equals("buttons visible")) {
			// The new value must be a Boolean. Revalidating switches the preferred width between
			// 51 and 3 and moves the track and thumb to their new column.
			isButtonsVisible = ((Boolean)e.getNewValue()).booleanValue(); 
			((PComponent)upScreenButton).setVisible(isButtonsVisible);
			((PComponent)upRowButton).setVisible(isButtonsVisible);
			((PComponent)downRowButton).setVisible(isButtonsVisible);
			((PComponent)downScreenButton).setVisible(isButtonsVisible);
			((PComponent)super.scrollbar).revalidate();
			((PComponent)super.scrollbar).repaint();
		}
	}

	/**
	 * Scrolls on each tick of the scroll timer.
	 *
	 * @param e
	 *            the ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		// Only timer ticks are handled. The thread carries a tagged name while the tick runs, and
		// its old name is restored at the end.
		if(((Event)e).getSource() == super.scrollTimer) { 
	        Thread    th      = Thread.currentThread();
	        String old_name = th.getName();
	        th.setName(old_name + " fastKNX LongPressAction"
	                +" KScrollBar "+(super.scrollbar!=null ? ""+super.scrollbar.hashCode() : "null")); 

	        if(DEBUG_SCROLLBAR){
				long timerTime = System.currentTimeMillis();
				System.out.println("scroll timeout from press time:" + (timerTime - startPressTime) + " ms, timeout from longPRess " + (timerTime - longPressTime) + " ms");
	        }
			switch(super.direction) {
			case -2:
				changeDirection(upScreenButton);
				break;
			case -1:
				changeDirection(upRowButton);
				break;
			case 1:			
				changeDirection(downRowButton);
				break;
			case 2:
				changeDirection(downScreenButton);
				break;
			default:
				break;
			}

			// When an end is reached the timer stops, so repeating ends even while the button
			// stays pressed.
			if(shouldScroll()) {
				scrollByUnit();				
			}else {
				super.scrollTimer.stop();
			}
	        th.setName(old_name);
		}
	}

	private boolean shouldScroll() {
		// Down directions stop once the visible window reaches the maximum: with maximum 100,
		// visible amount 20 and value 80, 80+20 = 100 blocks further downward scrolling. Up
		// directions stop at value <= minimum, and direction 0 is never blocked.
		if((super.direction > 0) && ((super.scrollbar.getValue() + super.scrollbar.getVisibleAmount()) >= super.scrollbar.getMaximum())) {
			return false;
		}

		if((super.direction < 0) && (super.scrollbar.getValue() <= super.scrollbar.getMinimum())) {
			return false;
		}
		
		return true;
	}
	
}
