/*
 * An incoming session that also reports whether its peer is a guard unit.
 */
package com.zennotec.cp.sys.des;

public interface DESIncomingSession extends DESSession {

	public boolean isGuardUnit();
}
