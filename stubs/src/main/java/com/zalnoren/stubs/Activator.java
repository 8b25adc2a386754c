/*
 * Stand-in for the maker's platform: registers a stand-in Timer service and a stand-in
 * ResourceManager service, so that the resman bundle finds both.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.timer.Timer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {
  private StandInTimer timer;

  public void start(BundleContext context) {
    timer = new StandInTimer();
    context.registerService(Timer.class.getName(), timer, null);
    context.registerService(ResourceManager.class.getName(), new StandInResourceManager(context), null);
  }

  public void stop(BundleContext context) {
    timer.cancel();
  }
}
