/*
 * Implements a media video control on top of an MGUI component. initDisplayMode picks or creates
 * that component, sets its flags, registers this object as its hierarchy listener and computes the
 * screen bounds of the video area. Later hierarchy events do not act at once: they restart one of
 * the timers, and actionPerformed does the work when that timer fires, recomputing bounds,
 * repainting or applying the last seen visibility. Subclasses plug in through doSetDisplayBounds,
 * doSetVisible, doSetDisplayFullScreen and createDisplayComponent. Most display accessors require
 * initDisplayMode to have run first.
 */
package com.zennotec.cp.sys.linplayer.impl;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.HierarchyBoundsListener;
import com.zalnoren.mgui.event.HierarchyEvent;
import com.zalnoren.mgui.event.HierarchyListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.nativewm.NComponent;

import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

public class MGUIVideoControl implements VideoControl,
		HierarchyBoundsListener, HierarchyListener, ActionListener {

	/**
	 * Action IDs given to each timer and matched in actionPerformed to tell the timers apart.
	 */
	private static final int VISIBILITY_CHANGE = 100;
	private static final int SIZE_CHANGE = 200;
	private static final int UPDADE_DISPLAY = 300;

	/**
	 * Stays -1 until initDisplayMode succeeds, and checkDisplayMode throws while it is -1.
	 */
	private int mode = -1;
	private boolean visible = false;
	private boolean fullscreen = false;
	/**
	 * Screen bounds of the video area, set by updatePlayerSize or by setDisplayLocation and
	 * setDisplaySize.
	 */
	private int x, y, width, height;
	private Timer constraintsTimer, updateDisplayTimer, visibilityTimer;
	private boolean useVisibilityTimer;
	/**
	 * Showing state captured in hierarchyChanged and applied only when the visibility timer fires.
	 */
	private boolean lastVisible = false;
	private PComponent displayComponent;
	private int sourceHeight, sourceWidth;

	public MGUIVideoControl() {
		// Uses the visibility timer, with 400 as both the event and the update timeout.
		this(true, 400, 400);
	}

	public MGUIVideoControl(boolean useVisibilityTimer, int eventTimeout,
		int updateTimeout)
	{
		this.useVisibilityTimer = useVisibilityTimer;
		// Without this timer visibilityTimer stays null, and hierarchyChanged applies visibility
		// immediately instead.
		if (useVisibilityTimer) {
			visibilityTimer = new Timer(eventTimeout, eventTimeout, false,
										this, VISIBILITY_CHANGE);
		}
		constraintsTimer = new Timer(eventTimeout, eventTimeout, false, this,
									 SIZE_CHANGE);
		updateDisplayTimer = new Timer(updateTimeout, updateTimeout, false,
									   this, UPDADE_DISPLAY);
	}

	public byte[] getSnapshot(String format) throws MediaException {
		throw new MediaException("Snapshot is not supported!");
	}

	public final int getDisplayX() {
		checkDisplayMode();
		return x;
	}

	public final int getDisplayY() {
		checkDisplayMode();
		return y;
	}

	public final int getDisplayWidth() {
		checkDisplayMode();
		return width;
	}

	public final int getDisplayHeight() {
		checkDisplayMode();
		return height;
	}

	public final void setDisplayLocation(int x, int y) {
		checkDisplayMode();
		// The hook runs only on a real change; updatePlayerSize can later overwrite these values
		// when the component moves.
		if (this.x != x || this.y != y) {
			this.x = x;
			this.y = y;
			doSetDisplayBounds(x, y, width, height);
		}
	}

	public final void setDisplaySize(int width, int height)
		throws MediaException
	{
		checkDisplayMode();
		// Checked before the change test, so (0, 50) throws even when it matches nothing stored.
		if (width < 1 || height < 1) {
			throw new IllegalArgumentException("Non positive values");
		}
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			doSetDisplayBounds(x, y, width, height);
		}
	}

	public final void setDisplayFullScreen(boolean _fullscreen)
		throws MediaException
	{
		checkDisplayMode();
		if (fullscreen != _fullscreen) {
			// The base doSetDisplayFullScreen always throws, so the flag and the Env settings
			// below only change in a subclass that overrides it. A MediaException passes through
			// unchanged; any other exception is wrapped.
			try {
				doSetDisplayFullScreen(_fullscreen);
			} catch (MediaException e) {
				throw e;
			} catch (Exception e) {
				throw new MediaException(e.toString());
			}
			// Runs only after the hook succeeded: fullscreen hides the cursor, enables filter mode
			// and disables display updates, and leaving fullscreen reverses all three.
			Env env = Env.getShared();
			fullscreen = _fullscreen;
			env.setCursorVisible(!fullscreen);
			env.setFilterModeEnabled(fullscreen);
			env.setUpdateDisplayEnabled(!fullscreen);
			((PComponent)env.getCurrentDesktop()).repaint();
		}
	}

	public final synchronized Object initDisplayMode(int _mode, Object arg) {
		// Allowed only once; a second call throws even with the same mode.
		if (mode != -1) {
			throw new IllegalStateException("Display mode already initialized" );
		}
		switch (_mode) {
			case USE_GUI_PRIMITIVE:
				// The argument is matched by its toString against the fully qualified PComponent
				// class name, so only null or that name is accepted.
				if (arg != null && !arg.toString().equals(PComponent.class.getName())) {
					throw new IllegalArgumentException("Not a PComponent");
				}
				mode = _mode;
				this.displayComponent = createDisplayComponent();
				displayComponent.setMinimumSize(new Dimension(160, 100)); 
				break;
			// An NComponent passed in is used directly and shown; any other argument follows the
			// same rules as the GUI primitive case.
			case USE_DIRECT_VIDEO:
				if (arg instanceof NComponent) {
					this.displayComponent = (PComponent)arg;
					displayComponent.setVisible(true);
				} else {
					if (arg != null && !arg.toString().equals(PComponent.class.getName())) {
						throw new IllegalArgumentException("Not a PComponent");
					}
					this.displayComponent = createDisplayComponent();
					displayComponent.setMinimumSize(new Dimension(160, 100)); 
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported video mode");
		}
		mode = _mode;
		// component flags used by the native video window
		displayComponent.setFlag(8, true);
		displayComponent.setFlag(3, false);
		displayComponent.setFlag(10, false);
		displayComponent.setFlag(11, false );
		// These listeners drive all later bounds and visibility updates.
		displayComponent.addHierarchyBoundsListener(this);
		displayComponent.addHierarchyListener(this);
		// Sets the initial bounds from the component's current size and screen position.
		updatePlayerSize();
		// A component that is not showing yet waits for a hierarchy event to become visible.
		if (displayComponent.isShowing()) {
			setVisible(true);
		}
		return displayComponent;
	}

	public final void setVisible(boolean visible) {
		checkDisplayMode();
		// Acts only on a change; hiding also repaints the desktop over the current bounds to clear
		// the old video area.
		if (this.visible != visible) {
			this.visible = visible;
			doSetVisible(visible);
			if (!visible && displayComponent != null) {
				Desktop desk = Env.getShared().getCurrentDesktop();
				if (desk != null) {
					((PComponent)desk).repaint(x, y, width, height);
				}
			}
		}
	}

	public final int getSourceHeight() {
		return sourceHeight;
	}

	public final int getSourceWidth() {
		return sourceWidth;
	}

	/**
	 * Source size is stored as given and needs no display mode.
	 */
	public final void setSourceHeight(int sourceHeight) {
		this.sourceHeight = sourceHeight;
	}

	public final void setSourceWidth(int sourceWidth) {
		this.sourceWidth = sourceWidth;
	}

	public void updateDisplay() {
		// Repeated calls restart one timer, and the repaint happens in actionPerformed when it
		// fires.
		updateDisplayTimer.restart();
	}

	public PComponent getDisplayComponent() {
		checkDisplayMode();
		return displayComponent;
	}

	/**
	 * Gets the native handle of the video display component.
	 * @return native handle, or 0 if it cannot be obtained
	 */
	public final int getHandle() {
		// If the mode is unset or the component is not an NComponent, the exception is caught and
		// 0 is returned, which PlayerImpl treats as an error.
		try {
			return ((NComponent)getDisplayComponent()).getHandle();
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return 0;
	}

	public synchronized void dispose() {
		// Each reference is nulled after stopping, so a second dispose skips what is already
		// released.
		if (updateDisplayTimer != null) {
			updateDisplayTimer.stop();
			updateDisplayTimer.removeActionListener(this);
			updateDisplayTimer = null;
		}
		if (constraintsTimer != null) {
			constraintsTimer.stop();
			constraintsTimer.removeActionListener(this);
			constraintsTimer = null;
		}
		if (visibilityTimer != null) {
			visibilityTimer.stop();
			visibilityTimer.removeActionListener(this);
			visibilityTimer = null;
		}
		if (displayComponent != null) {
			displayComponent.removeHierarchyBoundsListener(this);
			displayComponent.removeHierarchyListener(this);
			// Hiding errors are swallowed so that the reference is still cleared.
			try {
				displayComponent.setVisible(false);
			} catch (Throwable t) {}
			displayComponent = null;
		}
	}

	public void hierarchyBoundsChanged(HierarchyEvent e) {
		// Bounds events are ignored while hidden, and only ID 1401 restarts the size timer.
		if (!visible) return;
		switch (e.getID()) {
			case 1401:
				constraintsTimer.restart();
				break;
			default:
		}
	}

	public void hierarchyChanged(HierarchyEvent e) {
		switch (e.getID()) {
			case 1400:
				// react only to the lower three change flags
				if ((e.getChangeFlags() & 7L) != 0L)
				{
					// Records the state now and applies it when the timer fires, so with several
					// events the last recorded state wins.
					if (useVisibilityTimer) {
						lastVisible = displayComponent.isShowing();
						visibilityTimer.restart();
					} else {
						setVisible(displayComponent.isShowing());
					}
				}
				break;
			default:
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Ignores timer events arriving after dispose or once the component is disposed.
		if (displayComponent == null || displayComponent.isDisposed()) return;
		switch (e.getActionID()) {
			case SIZE_CHANGE:
				updatePlayerSize();
				break;
			case UPDADE_DISPLAY:
				displayComponent.repaint();
				break;
			case VISIBILITY_CHANGE:
				setVisible(lastVisible);
				break;
		}
	}

	/**
	 * Subclass hooks; the base versions of the first two do nothing.
	 */
	protected void doSetDisplayBounds(int x, int y, int width, int height) {
	}

	protected void doSetVisible(boolean visible) {
	}

	protected void doSetDisplayFullScreen(boolean _fullscreen)
		throws MediaException
	{
		throw new MediaException("Not supported");
	}

	protected PComponent createDisplayComponent() {
		return new NComponent();
	}

	/**
	 * The video area is the component inset by one pixel per side: a component at screen (10, 20)
	 * sized 162x102 gives x=11, y=21, width=160, height=100. On a change the desktop is first
	 * repainted over the old bounds, then the new bounds go to doSetDisplayBounds.
	 */
	private final void updatePlayerSize() {
		Point location = Point.getPoint(1, 1);
		int _width = displayComponent.getWidth() - 2;
		int _height = displayComponent.getHeight() - 2;
		PGUIUtilities.convertPointToScreen(location, displayComponent);
		if (location.x != x || location.y != y 
				|| width != _width || height != _height) 
		{
			((PComponent)Env.getShared().getCurrentDesktop()).repaint(
							x, y, width, height);
			x = location.x;
			y = location.y;
			width = _width;
			height = _height;
			doSetDisplayBounds(x, y, width, height);
		}
		// The Point comes from a pool and is returned here on every path.
		Point.recycle(location);
	}

	private final void checkDisplayMode() {
		if (mode == -1) {
			throw new IllegalStateException("display mode is not initialized");
		}
	}

}
