/*
 * Stand-in for the maker's platform: a Resource Manager with one context a bundle, the system
 * bundle named "System Bundle". Values are read from the running JVM and framework when asked.
 */
package com.zalnoren.stubs;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

final class StandInResourceManager implements ResourceManager {
  private static final String SYSTEM = "System Bundle";
  private final BundleContext context;
  private Dictionary policy = new Hashtable();

  StandInResourceManager(BundleContext context) {
    this.context = context;
  }

  private static String name(Bundle bundle) {
    return bundle.getBundleId() == 0 ? SYSTEM : bundle.getSymbolicName();
  }

  public String[] listContextNames() {
    Bundle[] bundles = context.getBundles();
    String[] names = new String[bundles.length];
    for(int i = 0; i < bundles.length; i++) {
      names[i] = name(bundles[i]);
    }
    return names;
  }

  public ExternalizableDictionary getResourceAllocations(String name) {
    Bundle bundle = null;
    for(Bundle b : context.getBundles()) {
      if(name.equals(name(b))) {
        bundle = b;
      }
    }
    if(bundle == null) {
      return null;
    }
    Runtime runtime = Runtime.getRuntime();
    long total = runtime.totalMemory();
    long free = runtime.freeMemory();
    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
    ExternalizableDictionary res = new ExternalizableDictionary();
    res.put("context_name", name);
    res.put("context_bundles", bundle.getSymbolicName());
    res.put("mem_total", total);
    res.put("mem_free", free);
    res.put("mem_used", total - free);
    res.put("num_threads", Thread.activeCount());
    res.put("cpu_usage", os.getSystemLoadAverage() / os.getAvailableProcessors());
    res.put("disk_usage", size(bundle.getBundleContext() == null ? null : bundle.getBundleContext().getDataFile("")));
    return res;
  }

  private static long size(File file) {
    if(file == null || !file.exists()) {
      return 0;
    }
    long size = file.isFile() ? file.length() : 0;
    File[] children = file.listFiles();
    for(int i = 0; children != null && i < children.length; i++) {
      size += size(children[i]);
    }
    return size;
  }

  public synchronized Dictionary getPolicy() {
    return policy;
  }

  public synchronized void setPolicy(Dictionary policy) {
    this.policy = policy;
  }
}
