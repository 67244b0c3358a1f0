/*
 * Shows a menu button's item list as a flyout that slides into view through a clipped outer item.
 * The flyout opens above the button, or below it when there is no room above. showMenu places the
 * panel, shows a fog around the menu and, after a short delay, runs a shared QTimeLine forward.
 * Each frame calls animateMenu to move the inner panel. hideMenu runs the same timeline backward,
 * and animateMenuFinished hides the panel or enables its shadow depending on the direction. A
 * single-shot timer untoggles the menu after inactivity, a scene property counts open panels, and
 * optional static counters measure the animation frame rate.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.Logger;
import com.zennotec.cp.app.gui.additional.VideoPanel;
import com.zennotec.cp.app.gui.basic.test.KTest;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.core.QCoreApplication;
import com.trolltech.qt.core.QEasingCurve;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.core.QRectF;
import com.trolltech.qt.core.QTimeLine;
import com.trolltech.qt.core.QTimer;
import com.trolltech.qt.gui.QBrush;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPainter;
import com.trolltech.qt.gui.QPainterPath;
import com.trolltech.qt.gui.QPixmap;
import com.trolltech.qt.gui.QStyleOptionGraphicsItem;
import com.trolltech.qt.gui.QWidget;

import java.util.List;

/**
 * KMenuPanel
 */
final class KMenuPanel extends KComponent implements KMouseListener {

    /** fill background with a gradient brush */
    private static final boolean USE_QBRUSH_BG = true;

    /** property key of the open menu panel count */
    static final String MENU_PANEL_INSTANCE_COUNT = "cp.menu.instance.count";
    
    /** def: 300ms */
	private static final int ANIMATION_DURATION = Integer.getInteger("bje.cp.menu.duration", 300).intValue();
	
    /** def: 60ms */
    private static final int ANIMATION_DURATION_STEP = Integer.getInteger("bje.cp.menu.duration.step", 60).intValue();
	
    /** def: 30ms */
	private static final int ANIMATION_INTERVAL = Integer.getInteger("bje.cp.menu.interval", 30).intValue();
	
    /** easing curve */
	private static final int ANIMATION_CURVE = Integer.getInteger("bje.cp.menu.curve", 0).intValue();
	
    /** show screenshot during animation */
	private static final boolean ANIMATION_IMAGE = Boolean.getBoolean("bje.cp.menu.image");
	
    /** start frame */
	private static final int ANIMATION_FRAMES_START = 0;
    
    /** end frame */
	private static final int ANIMATION_FRAMES_END = 100;

	/** panel timeout in ms */
	private static final int AUTO_HIDE_TIMEOUT = Integer.getInteger("bje.cp.menu.timeout", 5000).intValue();

    /** panel horizontal offset */
    private static final int PANEL_HOFFSET = 0;
    
    /** panel vertical offset */
    private final int PANEL_VOFFSET;
    
    /** panel vertical BRECT adjusting */
    private final int PANEL_VADJUST;
    
    /** bounding rectangle */
    private QRectF boundingRect;
    
    /** menu ref */
    KMenu menu;
    
    /** animation timer */
    private QTimeLine animTimer;
    
    /** auto hide panel timer */
    private QTimer hideTimer;
    
    /** is menu up */
    private boolean isMenuUp;
    
    /** animated panel */
	private KMenuInnerPanel innerPanel;
	
	/** menu shadow */
	private KShadow shadow;
	
	/** shadow offset x */
	private final int shadowOffsetX;
    
    /**
     * animated inner panel
     */
	private static class KMenuInnerPanel extends KCellPanel {
        
        /** cached bg */
        private QPixmap pixmapBG;
        
        /** gradient bg */
        private QBrush gradientBG;
        
        /** parent panel */
        private KMenuPanel menuPanel;
        
        /**
         * Constructor
         * @param vertical orientation
         * @param menuPanel parent panel
         */
        public KMenuInnerPanel(final int vertical, final KMenuPanel menuPanel) {
            super(vertical);
            this.menuPanel = menuPanel;
		}
        
        
	    /**
	     * Paint panel
	     * @param painter painter
	     * @param options options
	     * @param widget widget
	     */
	    public void paint(final QPainter painter, 
	            final QStyleOptionGraphicsItem options, final QWidget widget) {

			try {
                if (KTest.DEBUG_PAINT) {
                	System.out.println("paint: " + this);
                }

                // Clipping to shape() keeps the gradient fill inside the item's outline instead of
                // its full bounding rectangle.
                QPainterPath clipPath = shape();
                
        		if (KTest.DEBUG_PATH) {
        			System.out.println("paint: " + this
        					+ " setClipPath: QPainterPath@" 
        					+ clipPath.nativeId());
        		}
	            painter.setClipPath(clipPath);

                // bgrect
                QRectF br = boundingRect();
                // The coordinates are truncated to int for the integer fillRect overload.
                int xx = (int) br.x();
                int yy = (int) br.y();
                int ww = (int) br.width();
                int hh = (int) br.height();

				if (USE_QBRUSH_BG) {
	                // The gradient is built once, for the height seen at the first paint.
	                // disposeRes clears it after items change, so the next paint rebuilds it for
	                // the new height.
	                if (this.gradientBG == null) {
	                	this.gradientBG = new QBrush(KSkinManager.
	                			getLinearGradient(
	                                    "Flyout", 
	                                    "Background", 
	                                    0, 0, 0, hh
	                            ));
	                }
					
		                painter.fillRect(xx, yy, ww, hh, this.gradientBG);
				}
				
				
				if (KTest.DEBUG_PATH) {
		    			KUtils.refQObject("paint: +" + this + " refs: clipRect=QPainterPath@", clipPath);
		    	} else {
		    			KUtils.refQObject(clipPath);
		    	}
			} catch (Exception e) {
				Logger.error("Exception in paint!", e);
				if (KUtils.isDebugOn()) {
					e.printStackTrace();
				}
			}
        }
	    
	    
		/**
		 * mousePressEvent
		 * @param event event
		 */
		public void mousePressEvent(QGraphicsSceneMouseEvent event) {
			try {
				// Only blocks signals on the event; the base implementation is not called.
				event.blockSignals(true);
			} catch (Throwable e) {
				Logger.error("Exception in mousePressEvent: " + this, e);
				if (KUtils.isDebugOn()) {
					e.printStackTrace();
				}
			}
		}
	    
	    
    	/**
    	 * @param y The y to set.
    	 */
    	public void setPositionY(double y) {
    		setY(y);
    		// Repaints the whole outer panel's scene rectangle, because moving the inner panel
    		// changes what shows inside the outer panel's clip.
    		repaintRect(menuPanel.sceneBoundingRect(), true);
    	}
	    
		/* (non-Javadoc)
		 * @see KComponent#release()
		 */
		protected void release() {
			// Drops the back reference and cached brushes before the base release.
			menuPanel = null;
			disposeRes();
			super.release();
		}
		
		/**
		 * disposeRes resources
		 */
		public void disposeRes() {
            gradientBG = null;
            pixmapBG = null;
		}
    }
    
    /**
     * Constructor
     * @param menu menu ref
     */
    public KMenuPanel(final KMenu menu) {
        super();
        
        this.menu = menu;
        
        // These two offsets depend on where the menu sits and on screen size, and they widen
        // boundingRect. For example, in the status bar on a 9-inch screen the top grows by 2 and
        // the bottom by 6 - 2 = 4.
        if (menu.isInStatusBar()) {
            if (KUtils.is9Inch()) {
                PANEL_VOFFSET = 6;
                PANEL_VADJUST = 2;
            } else {
                PANEL_VOFFSET = 4;
                PANEL_VADJUST = 4;
            }
        } else {
            if (KUtils.is9Inch()) {
                PANEL_VOFFSET = 7;
                PANEL_VADJUST = 2;
            } else {
                PANEL_VOFFSET = 10;
                PANEL_VADJUST = 4;
            }
        }

        // Starts hidden; showMenu returns early while the panel is visible.
        setVisible(false);
    
        this.innerPanel = new KMenuInnerPanel(2, this);
        
        this.innerPanel.setFixedPanelSize(false);

            // The shadow stays disabled until an open animation finishes and is disabled again
            // when hiding starts. Its x offset is read once here for boundingRect and RTL
            // placement.
            this.shadow = KUtils.getShadowEffect();
            this.shadow.setEnabled(false);
            this.shadowOffsetX = this.shadow.getOffsetX();
        this.innerPanel.setShadow(this.shadow);
        
        this.innerPanel.setRounded(KUtils.getArcRade());
        this.innerPanel.setFlag(
        		QGraphicsItem.GraphicsItemFlag.ItemHasNoContents, false);
        
        add(innerPanel);
        
        // Z value is 25 at rest and 35 while shown. Clipping children to this item's shape hides
        // the parts of the inner panel outside it, which produces the slide effect.
        // ItemHasNoContents means the outer item draws nothing itself.
        setZValue(25);
        setFlag(QGraphicsItem.GraphicsItemFlag.ItemClipsChildrenToShape, true);
        setFlag(QGraphicsItem.GraphicsItemFlag.ItemHasNoContents, true);
        
        // The panel adds itself to the scene on construction.
        KUtils.getScene().addItem(this);
    }
    
    /**
     * @return the animTimer
     */
     QTimeLine getAnimTimer() {
        // The timeline is created once, lazily, with a duration based on the item count at that
        // moment. With the defaults and 5 items that is 300 + 3 * 60 = 480 ms, and with 1 item it
        // is 240 ms. Later item changes do not alter it.
        if (this.animTimer == null) {
            this.animTimer = new QTimeLine(ANIMATION_DURATION + 
            		(getMenuItemSize() - 2) * ANIMATION_DURATION_STEP);
            // Frames 0 to 100 let animateMenu turn a frame number into a fraction by dividing by
            // 100.
            this.animTimer.setFrameRange(ANIMATION_FRAMES_START, ANIMATION_FRAMES_END);
            this.animTimer.setUpdateInterval(ANIMATION_INTERVAL);
            this.animTimer.setEasingCurve(new QEasingCurve(KUtils.getQEasingCurve(ANIMATION_CURVE)));
            // The slots are bound by signature strings, so animateMenu(int) and
            // animateMenuFinished() must keep these names and parameter types.
            this.animTimer.frameChanged.connect(this, "animateMenu(int)");            
            this.animTimer.finished.connect(this, "animateMenuFinished()");            
        }
        return this.animTimer;

    }
    
    /**
     * @return the hideTimer
     */
    QTimer getHideTimer() {
        // Single-shot, 5000 ms by default. It is started on show, stopped on hide and restarted by
        // postponeHide.
        if (this.hideTimer == null) {
            this.hideTimer = new QTimer();
            this.hideTimer.setSingleShot(true);
            this.hideTimer.setInterval(AUTO_HIDE_TIMEOUT);
            this.hideTimer.timeout.connect(this, "hideMenuTimer()");
        }
        
        return this.hideTimer;
    }
    
    /**
     * Return bounding rectangle.
     * @return QRectD bounding rectangle
     */
    public QRectF boundingRect() {
        // The result is cached until resize or an item change clears it. Example, LTR outside the
        // status bar on a non-9-inch screen, inner rect 0,0 200x100: adjusted(0, -4, s + 2, 6)
        // spans y from -4 to 106 (height 110) and width 200 + s + 2. RTL also extends the left
        // edge by s - 2.
        if (this.boundingRect == null) {
            if (this.menu.isRTL()) {
                this.boundingRect = innerPanel.boundingRect.adjusted(-shadowOffsetX + 2, -PANEL_VADJUST, 
                		shadowOffsetX + 2, PANEL_VOFFSET - PANEL_VADJUST);
            } else {
	            this.boundingRect = innerPanel.boundingRect.adjusted(0, -PANEL_VADJUST, 
	                    shadowOffsetX + 2, PANEL_VOFFSET - PANEL_VADJUST);
            }
        }
        return this.boundingRect;
    }
    
    /**
     * Resize panel.
     * @param width width
     */
    void resize(double width) {
        // The cache is cleared before the width changes so boundingRect is recomputed from the new
        // inner width.
        this.boundingRect = null;
        innerPanel.setWidth(width);
        boundingRect();
        repaint();
    }
    
    /**
     * Return menu item size
     * @return int item size
     */
    public int getMenuItemSize() {
    	return innerPanel.getChildrenCount();
    }
    
    /**
     * Return menu items
     * @return menu items
     */
    public KMenuItem[] getMenuItems() {
    	// Every child of the inner panel is assumed to be a KMenuItem; any other child would throw
    	// ClassCastException here.
    	List children = innerPanel.getChildren();
    	KMenuItem[] items = new KMenuItem[children.size()];
    	
    	for (int i = 0; i < children.size(); i++) {
    		items[i] = (KMenuItem) children.get(i);
    	}
    	return items;
    }
    
    /**
     * Adds menu item
     * @param item menu item 
     */
    public void addItem(final KMenuItem item, int index) {
        // Both the cached bounding rectangle and the cached gradient depend on the panel size, so
        // both are cleared after a change.
        this.innerPanel.add(item, index);
        this.boundingRect = null;
        this.innerPanel.disposeRes();
    }
    
    /**
     * Removes menu item
     * @param item menu item 
     */
    public void removeItem(final KMenuItem item) {
        this.innerPanel.remove(item);
        this.boundingRect = null;
        this.innerPanel.disposeRes();
    }
    
    /**
     * Removes all menu items
     */
    public void removeAllItems() {
        this.innerPanel.removeAll();
        this.boundingRect = null;
        this.innerPanel.disposeRes();
    }
    
    /**
     * Show menu panel. Use invokeLater
     */
    public void showMenu() {
        
        if (isVisible() || innerPanel.getChildrenCount() == 0 || isDisposed()) {
            // is visible, empty or disposed
            return;
        }
        
        // Scene mouse input stays off during the animation and is turned back on in
        // animateMenuFinished.
        KUtils.getScene().setAcceptsMouseEvents(false);
        
        // Incremented here and decremented in hideMenu; the count never drops below zero.
        countMenuPanels(1);
        
        if (ANIMATION_IMAGE && !VideoPanel.getInstance().isShown()) {
    	    // show photo
    	    KUtils.getScene().showScreenShot();
    	}

        double xPanel, yPanel;
        QRectF sceneRect = menu.scene().sceneRect();
        QRectF menuRect = menu.boundingRect();
        QRectF panelRect = boundingRect();
                
        QPointF menuTopLeft = menu.mapToScene(menuRect.x(), menuRect.y());
        QPointF menuTopRight = menu.mapToScene(menuRect.x() + menuRect.width(), menuRect.y());

        // RTL aligns the panel's right edge to the menu's right edge, shifted by twice the shadow
        // offset, and falls back to the menu's left edge if that goes past the scene's left side.
        // LTR aligns left and flips to right alignment on overflow. Example: menu from 700, panel
        // width 200, scene 800 gives 900 > 800, so the panel ends at the menu's right edge.
        if (this.menu.isRTL()) {
            xPanel = menuTopRight.x() - panelRect.width() - 0 + shadowOffsetX * 2;

            if (xPanel < 0) {
                xPanel = menuTopLeft.x() + 0;
            }
        } else {
            xPanel = menuTopLeft.x() + 0;
            if ((xPanel + panelRect.width()) > sceneRect.width()) {
                xPanel = menuTopRight.x() - panelRect.width() - 0;
            }
        }
        
        // The panel prefers to open above the menu. Example: menu top 50 and panel height 110 give
        // -60, so it drops below the menu instead and shifts up by any overlap past the scene
        // bottom. isMenuUp records the choice for animateMenu.
        yPanel = menuTopLeft.y() - panelRect.height();
        if (yPanel < 0) {
            isMenuUp = false;

            yPanel = menuTopLeft.y() + menuRect.height();

            double overlap = yPanel + panelRect.height() - sceneRect.height();
            
            if (overlap > 0) {
                yPanel -= overlap;
            }

            // The inner panel starts fully outside the outer clip, above it when dropping down and
            // below it when opening up, and slides toward offset 0.
            innerPanel.setPosition(0, -innerPanel.boundingRect.height());
        } else {
            isMenuUp = true;
            
            innerPanel.setPosition(0, innerPanel.boundingRect.height());
        }

        setPosition(xPanel, yPanel);
        
        // Any earlier fog is removed before a new fog is shown around this menu.
        KFogPanel.hideFog();
        KFogPanel.showFog(menu.getFogBoundingRect(), new QGraphicsItem[] { }, this, menu, null);
        
        // After a 10 ms delay, a timeline still running, for example while reversing from a hide,
        // is stopped. QTimeLine.start() then restarts forward from frame 0.
        QCoreApplication.invokeLater(10, new QTRunnable() {
            
            public void safeRun() {
                QTimeLine animTimer = getAnimTimer();
                
                if (animTimer.state().equals(QTimeLine.State.Running)) {
                    animTimer.stop();
                    
                    if (animMeasure) {
                		measureAnimFinished();
                	}
                }
                
                animTimer.setDirection(QTimeLine.Direction.Forward);
                setZValue(35);
                
                setVisible(true);
                animTimer.start();
                
                if (animMeasure) {
            		measureAnimStarted();
            	}
                
                // The auto-hide countdown begins once the open animation starts.
                getHideTimer().start();
            }});
    }
	
    /**
     * @see	KMouseListener#mouseReleased(KMouseEvent)
     */
    public void mouseReleased(final KMouseEvent event) {
    	// no op
    }

	
    /**
     * @see	KMouseListener#mousePressed(KMouseEvent)
     */
    public void mousePressed(final KMouseEvent event) {
    	// Any press on the panel closes the currently opened menu.
    	KMenu.closeOpenedMenu(false);
    }
    
    /**
     * hideMenu
     */
    public void hideMenuTimer() {
    	// Inactive listeners fire only when the menu was actually toggled off.
    	if (hideMenuPanel()) {
            menu.fireInactiveMenuListeners();
        }
    }
    
    /**
     * Hide menu panel
     * @return true if the menu was toggled off
     */
    private boolean hideMenuPanel() {
    	getHideTimer().stop();
    	if (menu.isToggled()) {
            menu.setToggled(false);
            return true;
    	}
    
    	return false;
    }
    
    /**
     * Hide menu panel. Use invokeLater.
     */
    public void hideMenu() {
        // Returns unless the panel is both visible and not disposed.
        if (!(isVisible() && !isDisposed())) {
            // is hidden or disposed
            return;
        }
        
        KUtils.getScene().setAcceptsMouseEvents(false);
        
        countMenuPanels(-1);
        
        // The shadow is turned off before sliding out, and the Z value drops back to the resting
        // 25.
        this.shadow.setEnabled(false);
        setZValue(25);

        getHideTimer().stop();
        KFogPanel.hideFog();
        
        if (ANIMATION_IMAGE && !VideoPanel.getInstance().isShown()) {
            KUtils.getScene().showScreenCapture();    	    
    	}
        
        // The panel may be released before this runs, so disposal is checked first.
        QCoreApplication.invokeLater(new QTRunnable() {
            
            public void safeRun() {
            	if (isDisposed()) {
            		return;
            	}
            	
				if (animMeasure) {
                    measureAnimFinished();
                }
				QTimeLine animTimer = getAnimTimer();
			    // If the timeline is still opening, reversing the direction makes it slide back
			    // from its current frame. Otherwise start() plays it from the end back to frame 0.
			    animTimer.setDirection(QTimeLine.Direction.Backward);
			    
                if (animTimer.state().equals(QTimeLine.State.NotRunning)) {
                    animTimer.start();
                }
                
                if (animMeasure) {
					measureAnimStarted();
				}
            }});
    }

    /**
     * Updates the count of open menu panels.
     * @param nr change of the count
     * @return new count, never negative
     */
    private static int countMenuPanels(int nr) {
        // The count lives in a shared KUtils property, not in the instance. Example: with the
        // property absent and nr = -1, the sum is clamped to 0.
        Integer menusCount = (Integer) KUtils.getProperty(MENU_PANEL_INSTANCE_COUNT);
        if (menusCount != null) {
            nr += menusCount.intValue();
        }
        if (nr < 0) {
            nr = 0;
        }
        
        menusCount = new Integer(nr);
        KUtils.setProperty(MENU_PANEL_INSTANCE_COUNT, menusCount);
        return menusCount.intValue();
    }
    
    /**
     * AnimateMenu
     * @param value value
     */
    public void animateMenu(int value) {
        // Example: opening upward with height 100 at frame 25 gives factor 0.25 and y = 75, moving
        // toward 0. Downward at the same frame gives -75.
        double factor = (double) value / ((double) ANIMATION_FRAMES_END);
        double positionY = innerPanel.boundingRect.height() * 
        		(isMenuUp ? 1 - factor : factor - 1);
        
        innerPanel.setPositionY(positionY);
        
		if (animMeasure) {
            measureAnimStep();
        }
    }
    
    /**
     * animateMenuFinished
     */
    public void animateMenuFinished() {
        if (animMeasure) {
            measureAnimFinished();
        }
        
        KUtils.getScene().setAcceptsMouseEvents(true);

        // A Backward direction means this run was a hide, so the panel is hidden; a forward run
        // enables the shadow instead.
        final boolean isHiding = isHiding();

        if (isHiding) {
            setVisible(false);
        } else {
            this.shadow.setEnabled(true);
        }

        // With screenshots enabled, the callbacks wait 10 ms and run after the screenshot is
        // removed. Animation listeners fire only after a hide that changed the selection.
        if (ANIMATION_IMAGE) {
            QCoreApplication.invokeLater(10, new QTRunnable() {
                
                public void safeRun() {
                    KUtils.getScene().hideScreenShot();
                    
		            if (isHiding) {
	            	    menu.invokeAfterFlyout();
	                }
	
	                if (menu.isSelectionChanged() && isHiding) {
	                	menu.fireMenuAnimationListeners();
	                }
                }});
        } else {
            if (isHiding) {
        	    menu.invokeAfterFlyout();
            }

            if (menu.isSelectionChanged() && isHiding) {
            	menu.fireMenuAnimationListeners();
            }
        }
    }
    
    /**
     * @return boolean opened (or opening)
     */
    boolean isAlreadyOpened() {
    	// Becomes true once the timeline exists and stays true until release; hiding does not
    	// reset it.
    	return (animTimer != null); 
    }
    
    /**
     * @return boolean hiding
     */
    boolean isHiding() {
    	// Stays true after a hide finishes, until the next show sets the direction to Forward.
    	return (animTimer != null) && 
    		animTimer.direction().equals(QTimeLine.Direction.Backward);
    }
    
    
    /**
     * Postpone hide
     */
    public void postponeHide() {
		// reset hide timer
        if (hideTimer != null && hideTimer.isActive()) {
            // Restarts only a countdown that is already running, so an expired or stopped timer is
            // not revived.
            getHideTimer().start();
        }
    }
    
	/* (non-Javadoc)
	 * @see KComponent#release()
	 */
	protected void release() {
		// The timers are disposed after the base release, and all references are dropped.
		super.release();
		if (this.animTimer != null) {
			this.animTimer.dispose();
			this.animTimer = null;
		}
		if (this.hideTimer != null) {
			this.hideTimer.dispose();
			this.hideTimer = null;
		}
		this.menu = null;
		this.innerPanel = null;
		this.shadow = null;
	}

	/**
	 * Measurement state is static and shared by all menu panels; animStart == -1 means no
	 * measurement is active. The debug output casts menu to KPushButton.
	 */
	static boolean animMeasure = Boolean.getBoolean("bje.cp.menu.measure");
	private static boolean animMeasureDebug = 
		Boolean.getBoolean("bje.cp.menu.measure.debug");
	private static int animFrames = 0;
	private static long animStart = -1;
	
	/**
	 * Starts measuring an animation
	 */
	final void measureAnimStarted() {
		if (animMeasureDebug) {
			System.out.println("[MEASURE][KMenu-" + ((KPushButton) menu).getText() + "] START frames:" + animFrames);
			if (animStart != -1) {
				Exception e = new IllegalStateException("already started!");
				e.printStackTrace();
			}
		}
		// Starting resets the frame count. In debug mode it also warns when a previous measurement
		// was never finished.
		animFrames = 0;
		animStart = System.currentTimeMillis();
	}
	
	private void measureAnimStep() {
		// Steps arriving while no measurement is active are ignored.
		if (animStart == -1) {
			if (animMeasureDebug) {
				Exception e = new IllegalStateException("already stopped!");
				e.printStackTrace();
			}
			return;
		}
		animFrames++;
		if (animMeasureDebug) {
			System.out.println("[MEASURE][KMenu-" + ((KPushButton) menu).getText() + "] STEP frames:" + animFrames);
		}
	}
	
	/**
	 * Stops measuring and prints the frame rate
	 */
	final void measureAnimFinished() {
		if (animMeasureDebug) {
			System.out.println("[MEASURE][KMenu-" + ((KPushButton) menu).getText() + "] STOP frames:" + animFrames);
		}
		if (animStart == -1) {
			if (animMeasureDebug) {
				Exception e = new IllegalStateException("already stopped!");
				e.printStackTrace();
			}
			return;
		}
		
		if (animStart < 0) {
			return;
		}
	
	   long t = System.currentTimeMillis() - animStart;
	
	   int frames = animFrames;
	   
	   animStart = -1;
		animFrames = 0;
		
		// Returning when t is zero avoids a division by zero in the FPS figure. Example: 12 frames
		// over 480 ms give 1000 * 12 / 480 = 25 FPS.
		if (t == 0 || animTimer == null) {
			return;
		}
	
	   System.out.println("[MEASURE][KMenu:" + ((KPushButton) menu).getText() 
	   	+ "-(" + animTimer.direction() +  ")] Animated "
	      + frames 
	      + " steps for " + t + "/" + animTimer.duration() + " ms. (" 
	      + (1000L * frames / t) + " FPS)");
	}
}
