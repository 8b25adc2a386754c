/*
 * Stand-in for the maker's platform: the Timer service, with only the members that the resman
 * bundle calls.
 */
package com.zalnoren.util.timer;

public interface Timer {
  /**
   * Calls listener.timer(event) every period ms, the first time after one period, until
   * removeListener is called with the same listener and event. type and priority are kept for
   * the callers' form only.
   */
  void addNotifyListener(TimerListener listener, int type, int priority, long period, int event);

  void removeListener(TimerListener listener, int event);
}
