/*
 * Turns a push button into an entry of a KMenu, which must be attached through setMenu before any
 * input arrives. The item is its own action listener: a press selects it in the menu and postpones
 * hiding, and a short or long release marks the menu toggled and hides its panel. The superclass
 * listener firing for releases is handed to the menu's after-flyout hook instead of running at
 * once. Alignment and reading direction come from the owning menu.
 */
package com.zennotec.cp.app.gui.basic;

import com.zennotec.cp.app.gui.basic.ui.KComponentUI;
import com.zennotec.cp.app.gui.basic.ui.KMenuItemUI;
import com.zennotec.cp.app.gui.util.QTRunnable;
import com.trolltech.qt.gui.QGraphicsItem;
import com.trolltech.qt.gui.QGraphicsSceneMouseEvent;
import com.trolltech.qt.gui.QPixmap;

public class KMenuItem extends KPushButton implements KActionListener {

	private KMenuItemUI uiComp;
	private KMenu menu;
	private String appType;
	private int instanceId;

	/**
	 * Optional image; the one-argument constructor leaves it null.
	 */
	private final QPixmap watermark;

	public KMenuItem(final String text) {
		this(text, null);
	}

	public KMenuItem(final String text, final QPixmap watermark) {
		super(text, null, false);

		this.watermark = watermark;

		setShowLockIcon(true);
		setFitToTextSize(true);
		setFlag(QGraphicsItem.GraphicsItemFlag.ItemIgnoresTransformations);
		setFlag(QGraphicsItem.GraphicsItemFlag.ItemIgnoresParentOpacity);
		setHorizontalAlignment(KUtils.isRTL() ? ALIGNMENT_RIGHT : ALIGNMENT_LEFT);
		setVerticalAlignment(ALIGNMENT_BOTTOM);
	}

	@Override
	public void risingEdge(final KAction action) {
		// Requires the menu to be set; it is null before setMenu and after release.
		menu.setSelectedMenuIndex(getChildIndex());
		menu.postponeHide();
	}

	@Override
	public void releasedShort(final KAction action) {
		menu.setToggled(true);
		menu.getMenuPanel().hideMenu();
	}

	@Override
	public void releasedLong(final KAction action) {
		menu.setToggled(true);
		menu.getMenuPanel().hideMenu();
	}

	@Override
	public void longPress(final KAction action) {
	}

	@Override
	protected void fireRisingEdgeListeners(final int type, final QGraphicsSceneMouseEvent event) {

		// The item's own handling runs before the listeners fired by the superclass.
		risingEdge(new KAction(this, type, event));
		super.fireRisingEdgeListeners(type, event);

		KUtils.refQObject(event);
	}

	@Override
	protected void fireReleasedShortListeners(final int type) {

		// The menu is hidden first, and the external release listeners are queued on the menu
		// rather than fired here.
		releasedShort(new KAction(this, type));

		if (menu != null) {
			menu.setInvokeAfterFlyout(new QTRunnable() {

				@Override
				public void safeRun() {
					KMenuItem.super.fireReleasedShortListeners(type);
				}
			});
		}
	}

	@Override
	protected void fireReleasedLongListeners(final int type) {

		releasedLong(new KAction(this, type));

		if (menu != null) {
			menu.setInvokeAfterFlyout(new QTRunnable() {

				@Override
				public void safeRun() {
					KMenuItem.super.fireReleasedLongListeners(type);
				}
			});
		}
	}

	/**
	 * Empty body, so menu items show no long-press animation.
	 */
	protected void triggerLongPressAnimation(final boolean start) {
		// suppress animation
	}

	public QPixmap getWatermark() {
		return watermark;
	}

	@Override
	public KComponentUI getComponentUI() {

		// Created lazily on first call and reused afterwards.
		if (uiComp == null) {
			uiComp = new KMenuItemUI();
		}

		return uiComp;
	}

	public KMenu getMenu() {
		return menu;
	}

	void setMenu(final KMenu menu) {
		this.menu = menu;
	}

	public boolean isSelectedItem() {
		return this.equals(getMenu().getSelectedMenuItem());
	}

	@Override
	public int getHorizontalAlignment() {
		// A non-null menuItemsAlignment on the menu overrides the alignment set in the
		// constructor.
		return menu.menuItemsAlignment == null ? super.getHorizontalAlignment() : menu.menuItemsAlignment;
	}

	@Override
	public boolean isRTL() {
		return menu.isRTL();
	}

	@Override
	protected boolean skipAccessLevel() {
		return true;
	}

	public void setApplicationInfo(final String appType, final int instanceId) {
		this.appType = appType;
		this.instanceId = instanceId;
	}

	public String getApplicationType() {
		return appType;
	}

	public int getInstanceId() {
		return instanceId;
	}

	@Override
	protected void release() {
		// After this, any method that uses the menu needs setMenu again.
		menu = null;
		super.release();
	}

	@Override
	public String toString() {
		// For a subclass, this gives e.g. "KMenuItem [class=<runtime class name>, text=Open]",
		// because the prefix is fixed but the class entry is not.
		final StringBuffer buff = new StringBuffer(KMenuItem.class.getSimpleName());
		buff.append(" [");
		buff.append("class=").append(getClass().getName());
		buff.append(", text=").append(getText());
		buff.append("]");

		return buff.toString();
	}
}
