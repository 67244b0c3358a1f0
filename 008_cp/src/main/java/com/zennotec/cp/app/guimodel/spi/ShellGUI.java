package com.zennotec.cp.app.guimodel.spi;

import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KMouseListener;
import com.zennotec.cp.app.gui.basic.KMouseMotionListener;
import com.zennotec.cp.app.guimodel.ApplicationContext;
import com.zennotec.cp.app.guimodel.ApplicationGUI;
import com.zennotec.cp.app.guimodel.EventInteractionGUI;
import com.zennotec.cp.app.guimodel.EventInteractionProvider;

/**
 * ShellGUI is a Service Provider Interface for the
 * graphical user interface of a Shell (ShellManager).
 */
public interface ShellGUI {

	/**
	 * Indicates that the application request has been accepted
	 * by the user.
	 */
	public static final int APPLICATION_REQUEST_ACCEPTED = 1;
	
	/**
	 * Indicates that the application request has been ignored
	 * by the user.
	 */
	public static final int APPLICATION_REQUEST_IGNORED = 2;
	
	/**
	 * Indicates that the application request has not been
	 * answered in a predefined period of time. Such time
	 * is the time-out of the dialog.
	 */
	public static final int APPLICATION_REQUEST_TIMEDOUT = 3;

	/**
	 * Sets the shell callback to this shell GUI.
	 * @param shellCallback the callback.
	 */
	public void setShellCallback(ShellCallback shellCallback);

	/**
	 * Called when a project import is started.
	 */
	public void projectImportStarted();
	
	/**
	 * Called when a project import is finished.
	 */
	public void projectImportFinished();
	
	/**
	 * Shows an application screen on the specified
	 * application GUI provider.
	 * @param appGUI the application GUI provider input.
	 */
	public void showApplicationScreen(ApplicationGUI appGUI);

	/**
	 * Hides the current application screen and its
	 * controllers, if any are shown together with it.
	 */
	public void hideApplicationScreen();
	
	/**
	 * Hides or makes the comfort panel window invisible.
	 */
	public void hideComfortPanelWindow();
 	
	/**
	 * Shows the comfort panel window or makes it visible.
	 */
	public void showComfortPanelWindow();
	
	/**
	 * Called when an identification session is started.
	 */
	public void startIdentification();
	
	/**
	 * Called when an identification session is stopped.
	 */
	public void stopIdentification();
		
	/**
	 * Shows the clean lock screen for the specified period of time in milliseconds.
	 * @param duration the duration of the lock period in milliseconds.
	 */
	public void showCleanLock(int duration);
	
	/**
	 * Sets the remaining time of the clean lock in milliseconds.
	 * @param remainingTime the remaining time of this clean lock in milliseconds.
	 */
	public void setCleanLockRemainingTime(int remainingTime);
	
	/**
	 * Simulates mouse click event over the comfort panel.
	 * @param absoluteX the absolute x.
	 * @param absoluteY the absolute y.
	 */
	public void mousePress(int absoluteX, int absoluteY);
	
	/**
	 * Simulates mouse released event over the comfort panel.
	 * @param absoluteX the absolute x.
	 * @param absoluteY the absolute y.
	 */
	public void mouseRelease(int absoluteX, int absoluteY);
	
	/**
	 * Simulates mouse touch event over the comfort panel.
	 * @param absoluteX the absolute x.
	 * @param absoluteY the absolute y.
	 * @param numTaps the number of taps of the mouse for this event.
	 */
	public void mouseTouch(int absoluteX, int absoluteY, int numTaps);
	
	/**
	 * Simulates mouse moved event over the comfort panel.
	 * @param absoluteX the absolute x.
	 * @param absoluteY the absolute y.
	 * @param relativeX the relative x.
	 * @param relativeY the relative y.
	 * @param wheelDelta wheel delta used to indicate the direction of the wheel rotation.
	 */
	public void mouseMove(int absoluteX, int absoluteY, int relativeX, int relativeY, int wheelDelta);
	
	/**
	 * Simulates mouse dragged event over the comfort panel.
	 * @param absoluteX the absolute x.
	 * @param absoluteY the absolute y.
	 */
	public void mouseDrag(int absoluteX, int absoluteY);
	
	/**
	 * Shows the dialog used to select the access level.
	 * @param numberOfRemainingTrials number of remaining trials for entering a valid PIN code.
	 * @return access level selected by the user.
	 */
	public int showAccessLevelDialog(int numberOfRemainingTrials);

	/**
	 * Hides the dialog used to select the access level.
	 */
	public void hideAccessLevelDialog();
	
	/**
	 * Inform GUI that the entered PIN code is not valid.
	 * @param numberOfRemainingTrials number of remaining trials for entering a valid PIN code.
	 */
	public void invalidPINCode(int numberOfRemainingTrials);
	
	/**
	 * Returns the last entered PIN code.
	 * @return the last entered PIN code.
	 */
	public int getEnteredPINCode();
	
	/**
	 * Shows a dialog that asks the user if the application context is to be switched
	 * to this application context.
	 * @param nextAppContext the application context that should be switched to.
	 * @return one of the following: <code>APPLICATION_REQUEST_ACCEPTED</code>,
	 * <code>APPLICATION_REQUEST_IGNORED</code> or <code>APPLICATION_REQUEST_TIMEDOUT</code>.
	 */
	public int showApplicationSwitchingDialog(ApplicationContext nextAppContext);

	/**
	 * Shows an event interaction dialog.
	 * @param nextAppContext the application context that should be switched to.
	 * @param eventInteractionProvider the event interaction provider.
	 * @return the event interaction GUI.
	 */
	public EventInteractionGUI showEventInteraction(ApplicationContext nextAppContext, EventInteractionProvider eventInteractionProvider);

	/**
	 * Hides the event interaction dialog.
	 */
	public void hideEventInteraction(EventInteractionGUI eventInteractionGUI);

	/**
	 * Switches the graphical user interface between the normal
	 * and full screen modes. The switch operation is performed 
	 * with or without animation depending on the <code>withAnimation</code>
	 * parameter.
	 * @param fullScreen <code>true</code> if all information that occupies
	 * the screen should be hidden or made invisible (e.g. status bar, navigation
	 * bar and comfort panel); <code>false</code> otherwise.
	 * @param withAnimation indicates whether the switching between the normal and
	 * the full screen modes should be associated with particular graphical transformation
	 * (animation).
	 */
	public void switchFullScreenMode(boolean fullScreen, boolean withAnimation);
	
	/**
	 * Makes the shell always on top or switches it back to normal mode.
	 * @param pin <code>true</code> if the shell should be always on top;
	 * <code>false</code> otherwise.
	 */
	public void setPinnedOnTop(boolean pin);

	/**
	 * Adds a mouse listener to the scene of the shell screen.
	 * @param listener the mouse listener.
	 */
	public void addSceneMouseListener(KMouseListener listener);
	
	/**
	 * Adds a mouse motion listener to the scene of the shell screen.
	 * @param listener the mouse motion listener.
	 */
	public void addSceneMouseMotionListener(KMouseMotionListener listener);
	
	/**
	 * Removes a mouse listener from the scene of the shell screen.
	 * @param listener the mouse listener.
	 */
	public void removeSceneMouseListener(KMouseListener listener);
	
	/**
	 * Removes a mouse motion listener from the scene of the shell screen.
	 * @param listener the mouse motion listener.
	 */
	public void removeSceneMouseMotionListener(KMouseMotionListener listener);
	
	/**
	 * Shows a wait cursor on the target component or over all shell GUI 
	 * (if the target component is <code>null</code>).
	 * @param applicationContext the application requesting to show a wait cursor.
	 * @param target the target component or null to show the wait cursor over the complete shell GUI
	 */
	public void showWaitCursor(ApplicationContext applicationContext, KComponent target);
	
	/**
	 * Hides the wait cursor.
 	 */
	public void hideWaitCursor();
	
	/**
	 * Shows a wait dialog with a message text 
	 * on the target component or over all shell GUI (if the target component is <code>null</code>).
	 * @param applicationContext the application requesting to show a wait dialog.
	 * @param message the wait dialog message.
	 * @param target the target component or null to show the wait dialog over the complete shell GUI.
	 */
	public void showWaitDialog(ApplicationContext applicationContext, String message, KComponent target);

	/**
	 * Hides the wait dialog.
	 */
	public void hideWaitDialog();
	
	/**
	 * Selects the link with the specified ID. The argument <code>requestPage</code>
	 * indicates if the target page should be requested.
	 * @param linkID the ID of the link to be selected.
	 * @param requestPage indicates whether the target page should be requested.
	 */
	public void selectNavigationLink(String linkID, int requestPage);

	/**
	 * Clears the current navigation link, if there's any link selected.
	 */
	public void clearNavigationLink();
	
	/**
	 * Disables all mouse events.
	 */
	public void disableMouseEvents();

	/**
	 * Enables all mouse events.
	 */
	public void enableMouseEvents();

	/**
	 * Reloads the content of the navigation bar.
	 */
	public void reloadNavigationBar();

	/**
	 * Updates the visual properties of the logo such as
	 * its visibility, its icon and its position.
	 */
	public void updateLogoProperties();

	/**
	 * Makes status bar plugin with specified index raised or lowered, depending on the value of
	 * <code>raised</code>.
	 * @param index an integer that is used to identify particular plugin.
	 * @param raised <code>true</code> if the plugin should be raised; <code>false</code> otherwise.
	 */
	public void setStatusBarPluginRaised(int index, boolean raised);
}
