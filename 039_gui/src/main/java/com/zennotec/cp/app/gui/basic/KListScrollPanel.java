/*
 * Scroll panel whose inner panel is a KListPanel, set up with the list's columns. Scroll start and
 * end are forwarded to the list, and each scroll move notifies the renderer before the base class
 * handles it. The renderer supplies the vertical gap between rows.
 */
package com.zennotec.cp.app.gui.basic;

/**
 * For inner layout, see {@link KListPanel}.
 */
class KListScrollPanel extends KScrollPanel {

	private KListRenderer renderer;
	private KList list;

	/**
	 * A shared static array; only the first element is ever set, and each call overwrites it.
	 */
	static final int[] cellInsets = new int[4];

	public KListScrollPanel(KListColumn[] columns, KListRenderer rend,
			KList list) {
		super(2, true);
		renderer = rend;
		this.list = list;

		((KListPanel) getScroller()).init(columns, list);
	}

	protected KScrollInnerPanel createKScrollInnerPanel(int direction) {
		return new KListPanel();
	}

	@Override
	protected int[] getCellInsets(int index) {
		// The first row gets no gap; every later row gets the renderer's inter-row inset.
		cellInsets[0] = index == 0 ? 0 : renderer.getInsetBetweenRows();
		return cellInsets;
	}

	protected void updateBounds(boolean forceResize) {
		KCellPanel scroller = getScroller();

		// scroller always with list width (fill socket)
		double scrollPanelWidth = getWidth();
		// Relayout runs only when forced or when the width differs by more than 1 px.
		if (forceResize || Math.abs(scroller.boundingRect.width() - scrollPanelWidth) > 1) {
			scroller.boundingRect.setWidth(scrollPanelWidth);

			// relayout
			scroller.resize();
		}
	}

	void forceResize() {
		((KListPanel) getScroller()).resize(true, true);
	}

	@Override
	protected void doStartScroll() {
		list.doStartScroll();
	}
	
	@Override
	protected void doEndScroll() {
		list.doEndScroll();
	}

	@Override
	protected boolean scrollMove(double scrollPos, boolean kinetic) {
		renderer.scrollMove();
		return super.scrollMove(scrollPos, kinetic);
	}

	@Override
	protected void release() {
		super.release();

		renderer = null;
		list = null;
	}
}
