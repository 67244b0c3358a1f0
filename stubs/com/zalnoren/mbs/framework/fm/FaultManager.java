/*
 * Stand-in for the maker's fault manager service interface
 * (com.zalnoren.mbs.framework.fm.FaultManager): reports a system fault. No implementation is
 * registered; callers log that there is none.
 */
package com.zalnoren.mbs.framework.fm;

public interface FaultManager {

  void fault(int faultCode, String description);
}
