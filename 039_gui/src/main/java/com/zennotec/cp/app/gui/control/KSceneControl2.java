package com.zennotec.cp.app.gui.control;

import com.zennotec.cp.app.gui.GUIConstants;
import com.zennotec.cp.app.gui.basic.KAction;
import com.zennotec.cp.app.gui.basic.KComponent;
import com.zennotec.cp.app.gui.basic.KPushButton;
import com.zennotec.cp.app.gui.basic.KScrollPanel;
import com.zennotec.cp.app.gui.basic.data.KInsets;
import com.zennotec.cp.app.gui.dialogs.ExpandableDialog;
import com.zennotec.cp.app.gui.dialogs.KExpandable;
import com.zennotec.cp.app.gui.skin.KSkinManager;
import com.zennotec.cp.app.gui.skin.image.KMultipartImage;
import com.trolltech.qt.core.QPointF;
import com.trolltech.qt.gui.QBrush;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link KSceneControl1} for several scenes: the state display shows the active scene, and an
 * expand strip on the right opens a list of all scenes below the frame.
 * <p>
 * Pressing a scene in the list reports action type 9 with the scene index in the upper bits
 * (<code>(index &lt;&lt; 8) | 9</code>) on a long press and on both releases; the main button
 * reports type 5 as in {@link KSceneControl1}. The list closes with {@link #closeControlFrame()},
 * on a press outside of it, or after some time without use.
 */
public class KSceneControl2 extends KSceneControl1 implements KExpandable {

	private static final int Z_RIGHT_PANEL = 4;

	private final int EXPAND_WIDTH = is9Inch ? 44 : 62;
	private final int EXPAND_BOTTOM = is9Inch ? 15 : 23;
	/**
	 * The top inset takes up the strip height except EXPAND_BOTTOM and the small icon size, so the
	 * icon sits EXPAND_BOTTOM above the bottom.
	 */
	private final KInsets EXPAND_BUTTON_INSETS = new KInsets(CF_HEIGHT - FUNCTION_LINE_HEIGHT - EXPAND_BOTTOM - BUTTON_ICON_SIZE_SMALL, 0, EXPAND_BOTTOM, 0);
	private final int SCENE_HEIGHT = is9Inch ? 40 : 52;
	private final KInsets SCENE_INSETS = new KInsets(0, HGAP, 0, HGAP);

	/**
	 * Width of the frame without the expand strip on its right edge.
	 */
	private final int widthClosed = (int) getWidth() - EXPAND_WIDTH;

	private KPushButton expand;
	private KMultipartImage iconExpand, iconClosed;
	private boolean isOpen;
	private ExpandableDialog dialog;

	private final List scenes = new ArrayList();
	private final List sceneButtons = new ArrayList();
	private KScrollPanel scenesPanel;
	private int activeScene = -1;

	/**
	 * Height of the open list, fixed when the list opens.
	 */
	private int listHeight;

	public KSceneControl2(boolean iconAnimation) {
		super(1, iconAnimation);

		// The headline and button end at the expand strip instead of running under it.
		headline.setWidth(widthClosed);
		button.setWidth(widthClosed);

		// The function line counts only when it has a colour; the strip starts below it.
		int functionLineHeight = (getFunctionLineColor() != null ? getFunctionLineHeight() : 0);
		int height = CF_HEIGHT - functionLineHeight;

		expand = new KPushButton((String) null, false);
		iconExpand = KSkinManager.getImage("03", "070");
		iconClosed = KSkinManager.getImage("03", "071");
		expand.setIcon(iconExpand);
		expand.setZValue(Z_RIGHT_PANEL);
		add(expand);
		expand.setInsets(EXPAND_BUTTON_INSETS);
		expand.setVerticalAlignment(ALIGNMENT_BOTTOM);
		expand.setPressedBackgroundBrush(this.getPressedBackgroundBrush());
		expand.setAccessLevel(getAccessLevel());
		expand.setBounds(widthClosed, functionLineHeight, EXPAND_WIDTH, height);
		expand.setBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame", "Function Area Background", 0, 0, 0, height)));
		expand.setDisabledBackgroundBrush(new QBrush(KSkinManager.getLinearGradient("ControlFrame", "Disabled Function Area Background", 0, 0, 0, height)));

		// vertical list of the scenes, below the frame while the list is open
		scenesPanel = new KScrollPanel(2, true);
		// The panel starts one scene high; animateComponent sets its height while the list opens.
		scenesPanel.setBounds(0, CF_HEIGHT, getWidth(), SCENE_HEIGHT);
		scenesPanel.setVisible(false);
		add(scenesPanel);

		// the state display (active scene) stays left of the expand strip
		remove(stateDisplay);
		add(stateDisplay);
		stateDisplayRight = EXPAND_WIDTH;
	}

	/**
	 * Adds a scene to the end of the list.
	 *
	 * @param name the name of the scene
	 */
	public void addScene(String name) {
		scenes.add(name);

		KPushButton sceneButton = new KPushButton(name);
		sceneButton.setFont(KSkinManager.getFont("ControlFrame", "Information Font"));
		sceneButton.setForeground(KSkinManager.getColor("ControlFrame", "Headline Activated"));
		sceneButton.setInsets(SCENE_INSETS);
		sceneButton.setHorizontalAlignment(KComponent.ALIGNMENT_LEFT);
		sceneButton.setSize(getWidth(), SCENE_HEIGHT);
		// Scene buttons report to this control, where mapActionEvent turns them into type 9.
		sceneButton.addKActionListener(this);
		sceneButtons.add(sceneButton);
		scenesPanel.add(sceneButton);

		// the first scene is active until another one is set
		if (activeScene < 0) {
			setActiveScene(0);
		}
	}

	/**
	 * Sets the scene shown as active.
	 *
	 * @param index the index of the scene in the order they were added
	 */
	public void setActiveScene(int index) {
		// An index out of range leaves the active scene as it is.
		if (index < 0 || index >= scenes.size()) {
			return;
		}
		activeScene = index;
		setState((String) scenes.get(index));
		for (int i = 0; i < sceneButtons.size(); i++) {
			((KPushButton) sceneButtons.get(i)).setHighlighted(i == index);
		}
	}

	/**
	 * @return the name of the active scene, or <code>null</code> if there is no scene.
	 */
	public String getText() {
		return activeScene >= 0 ? (String) scenes.get(activeScene) : null;
	}

	public boolean isPopupOpen() {
		return isOpen;
	}

	/**
	 * Opens the list of the scenes below the frame.
	 */
	public void expandControlFrame() {
		if (scenes.isEmpty()) {
			return;
		}
		// The list may use the height of the control frame area below this frame.
		int lastRow = GUIConstants.getLastControlFrameRow();
		int available = (int) GUIConstants.getControlFrameSize(lastRow + 1, 1).height() - CF_HEIGHT;
		// The list is at least one scene high and at most the space left. Five scenes of 52 give
		// 260, which is cut to 200 if only 200 are free. It is 52 if less than 52 is free.
		listHeight = Math.max(SCENE_HEIGHT, Math.min(available, scenes.size() * SCENE_HEIGHT));

		// A disposed dialog is replaced by a new one.
		if ((dialog == null) || (dialog.isDisposed())) {
			dialog = new ExpandableDialog(this, ExpandableDialog.DIRECTION_VERTICAL);
		}
		QPointF location = GUIConstants.getControlFrameLocation(lastRow, 0);
		double y = getParent().mapToScene(location.x(), location.y()).y();
		// Bottom edge, in scene coordinates, of the last control frame row; the dialog keeps the
		// open frame above it.
		int bottomY = (int) (y + CF_SIZE.height());
		dialog.expandComponent(bottomY);
	}

	/**
	 * Closes the list of the scenes.
	 */
	public void closeControlFrame() {
		if (dialog != null) {
			dialog.closeComponent();
		}
	}

	protected KAction mapActionEvent(int action, KAction event) {
		Object source = event.getSource();
		if (source == expand) {
			// Releases toggle the list; a click while the dialog is still animating is dropped.
			if ((action == 3) || (action == 2)) {
				if ((dialog == null) || (!dialog.isAnimationRunning())) {
					if (isOpen) {
						closeControlFrame();
					} else {
						expandControlFrame();
					}
				}
			}
			return null;
		}
		// scenes and sceneButtons are filled together, so the button index is the scene index.
		int index = sceneButtons.indexOf(source);
		// Example: scene 3 gives (3 << 8) | 9 = 777. The type is action & 0xFF and the index is
		// action >> 8.
		if (index >= 0) {
			if (dialog != null) {
				// Using the list restarts its inactivity timer, so it does not close while in use.
				dialog.resetInactivityTimer();
			}
			// a scene press reports on the long press and on the releases, not on the rising edge
			return action == 0 ? null : new KAction(this, (index << 8) | 9);
		}
		return super.mapActionEvent(action, event);
	}

	protected void renderPressStyle(KComponent source) {
		// The expand strip takes none of the frame's press and release styles.
		if (source != expand) {
			super.renderPressStyle(source);
		}
	}

	protected void renderReleaseStyle(KComponent source) {
		if (source != expand) {
			super.renderReleaseStyle(source);
		}
	}

	public int getMaxAnimationFrames() {
		// one frame per pixel of the list height
		return listHeight;
	}

	public int animateComponent(int step) {
		if (step > 0) {
			// step is the height of the list shown in pixels, up to listHeight.
			scenesPanel.setBounds(0, CF_HEIGHT, getWidth(), step);
			scenesPanel.setVisible(true);
		} else {
			scenesPanel.setVisible(false);
		}
		// The returned frame height includes the list shown.
		return CF_HEIGHT + step;
	}

	public void handleComponentOpened() {
		isOpen = true;
		expand.setIcon(iconClosed);
		if (activeScene >= 0) {
			// The active scene is scrolled into view once the list has opened.
			scenesPanel.scrollToChild(activeScene);
		}
	}

	public void handleComponentOpening() {
	}

	public void handleComponentClosing() {
	}

	public void handleComponentClosed() {
		isOpen = false;
		expand.setIcon(iconExpand);
		// The list is hidden once closed, whatever the last animation step was.
		scenesPanel.setVisible(false);
	}

	public void setAccessLevel(int level) {
		// expand may still be null while the super constructor runs
		if (level != getAccessLevel()) {
			super.setAccessLevel(level);
			if (expand != null) {
				expand.setAccessLevel(level);
			}
		}
	}

	protected void release() {
		expand = null;
		iconExpand = null;
		iconClosed = null;
		scenesPanel = null;
		scenes.clear();
		sceneButtons.clear();
		// The dialog is destroyed before the base release.
		if (dialog != null) {
			dialog.destroy();
			dialog = null;
		}
		super.release();
	}
}
