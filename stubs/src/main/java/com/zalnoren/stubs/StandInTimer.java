/*
 * Stand-in for the maker's platform: a Timer service on a java.util.Timer thread.
 */
package com.zalnoren.stubs;

import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

final class StandInTimer implements Timer {
  private final java.util.Timer thread = new java.util.Timer("stand-in timer", true);
  private final Map<List<Object>, TimerTask> tasks = new HashMap<>();

  public synchronized void addNotifyListener(TimerListener listener, int type, int priority, long period, int event) {
    TimerTask task = new TimerTask() {
      public void run() {
        listener.timer(event);
      }
    };
    TimerTask old = tasks.put(List.of(listener, event), task);
    if(old != null) {
      old.cancel();
    }
    thread.schedule(task, period, period);
  }

  public synchronized void removeListener(TimerListener listener, int event) {
    TimerTask task = tasks.remove(List.of(listener, event));
    if(task != null) {
      task.cancel();
    }
  }

  void cancel() {
    thread.cancel();
  }
}
