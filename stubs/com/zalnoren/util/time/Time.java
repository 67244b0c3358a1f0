/*
 * Stand-in for the maker's time utilities (com.zalnoren.util.time.Time): a millisecond tick
 * counter that only moves forward, for measuring intervals.
 */
package com.zalnoren.util.time;

public class Time {

  public static long getTick() {
    return System.nanoTime() / 1000000L;
  }
}
