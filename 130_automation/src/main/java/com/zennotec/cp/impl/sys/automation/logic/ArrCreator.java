/*
 * Supplies a pool with new three-element Object arrays whose slots all start as null.
 */
package com.zennotec.cp.impl.sys.automation.logic;

import com.zalnoren.util.pool.ObjectCreator;

public class ArrCreator implements ObjectCreator {
	/* (non-Javadoc)
	 * @see com.zalnoren.util.pool.ObjectCreator#getInstance()
	 */
	public Object getInstance() throws Exception {
		return new Object[] {null, null, null};
	}
}
