/*
 * Stand-in for the maker's platform: a bundle's log, written to the console.
 */
package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;

public class Log {
  private final String name;

  public Log(BundleContext context) {
    name = context.getBundle().getSymbolicName();
  }

  public void info(String message) {
    System.out.println("[" + name + "] INFO " + message);
  }

  public void error(String message, Throwable t) {
    System.err.println("[" + name + "] ERROR " + message);
    if(t != null) {
      t.printStackTrace();
    }
  }

  public void close() {
  }
}
