package com.zennotec.cp.impl.gui.shell;

import com.zennotec.cp.app.gui.basic.KComponent;

/**
 * The actual round cursor implementation wrapper
  */
public interface AnimatedCursor {
	/**
	 * HIDDEN_TYPE marks that no wait icon is shown.
	 */
	int HIDDEN_TYPE = -1;
	int OPERATION_TYPE = 1;
	int IMPORT_TYPE = 2;

	/**
	 * How long it takes to complete one cycle. Measured in ms.
	 */
	int ROUND_CYCLE = Integer.getInteger("bje.cp.waitCursor.cycle.time", 1500).intValue(); //$NON-NLS-1$

	/**
	 * Depending on the new profile decide if delay should be used when
	 * showing the wait cursor
	 */
	void skinChanged();

	/**
	 * Show a wait icon on top of the given <code>component</code> of the give <code>type</code>
	 * @param component  <code>KComponent</code>
	 * @param type The type of waiting: {@link #IMPORT_TYPE IMPORT_TYPE} or {@link #OPERATION_TYPE OPERATION_TYPE}.
	 * 
	 */
	void showWaitIcon(KComponent component, int type);

	/**
	 * 
	 * Hide the previously shown icon which is of the specified type
	 * @param type The type of waiting: {@link #IMPORT_TYPE IMPORT_TYPE} or {@link #OPERATION_TYPE OPERATION_TYPE}.
	 * 
	 */
	void hideWaitIcon(int type);

	void release();
}
