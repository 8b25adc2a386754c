/*
 * Stand-in for the maker's platform: receives the events of the Timer service.
 */
package com.zalnoren.util.timer;

public interface TimerListener {
  void timer(int event);
}
