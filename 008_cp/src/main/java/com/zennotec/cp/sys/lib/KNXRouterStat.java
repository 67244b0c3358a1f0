/*
 * Exposes four integer counters for a KNX router's traffic and losses.
 */
package com.zennotec.cp.sys.lib;

public interface KNXRouterStat {
	public int getTxToIP();
	public int getTxToKNX();
	public int getLostIP();
	public int getLostKNX();
}
