/*
 * Records resource usage from the Resource Manager service into a JSON data file on a timer, and
 * exposes that data through a web console page. start reads configuration, then opens a tracker
 * that picks up the Resource Manager and Timer services; the page is registered only if both are
 * present when start runs. Each timer tick appends one JSON object per context to the data file.
 * The appended buffer `out` is also the lock the page uses, so its reads never see a half-written
 * run.
 */
package com.zalnoren.mbs.impl.services.web.console.resman;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.timer.Timer;
import com.zalnoren.util.timer.TimerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Bundle activator.
 *
 */
public class Activator implements BundleActivator, TimerListener, ServiceTrackerCustomizer {
  private final Runtime runtime = Runtime.getRuntime();
  private Log log;

  /**
   * Matches services published as either ResourceManager or Timer, as
   * "(|(objectClass=<ResourceManager>)(objectClass=<Timer>))".
   */
  private static final String FILTER =
    "(|(" + Constants.OBJECTCLASS + "=" + ResourceManager.class.getName() + ")"
    + "(" + Constants.OBJECTCLASS + "=" + Timer.class.getName() + "))";

  /** Bundle context. */
  private BundleContext context;
  /** Tracker for the required services. */
  private ServiceTracker tracker;
  /** Reference to the timer service. */
  private ServiceReference timerRef;
  /** Reference to the Resource Manager OSGi service. */
  private ServiceReference resmanRef;
  /** Timer service. */
  private Timer timer;
  /** Resource Manager OSGi service. */
  ResourceManager resourceManager;
  /** Timer event identifier. */
  private int timeEvent;
  /**
   * Property 'mbs.resman.monitor.time'.
   * Defines the interval between two logging runs.
   */
  private long timeout;
  /**
   * Contexts to report.
   */
  private ArrayList contexts;
  /**
   * Set from 'mbs.resourcelogger.autostart'; when true, start begins logging right away instead of
   * waiting for a "start" request from the page.
   */
  private boolean autostart;
  /**
   * Created by setup if absent; WebConsolePlugin copies this reference in its constructor, so
   * setup must run first.
   */
  File store;

  /**
   * Start the bundle.
   */
  public void start(BundleContext context) throws Exception {
    this.context = context;
    // The truncated clock value is only an identifier; startTimer and stopTimer pass the same
    // value, so the listener registered is the one removed.
    timeEvent = (int) System.currentTimeMillis();
    // Reads the properties and creates the data file before the tracker opens, so timeout,
    // contexts and store are ready if a service arrives at once.
    setup(context);

    log = new Log(context);
    tracker = new ServiceTracker(context, context.createFilter(FILTER), this);
    tracker.open();

    // tracker.open calls addingService for services already registered, so these fields are filled
    // by now if both services exist.
    if(resourceManager == null) {
      log.info(Messages.ERR_NO_RESMAN);
      return;
    }

    if(timer == null) {
      log.info(Messages.ERR_NO_TIMER);
      return;
    }

    if(autostart) {
      startTimer();
    }

    webConsolePlugin = new WebConsolePlugin(this).register(context);
  }

  /**
   * Stop the bundle.
   * Destroy service tracker.
   */
  public void stop(BundleContext context) throws Exception {
    if(webConsolePlugin != null) {
      webConsolePlugin.unregister();
      webConsolePlugin = null;
    }

    if(tracker != null) {
      tracker.close();
      tracker = null;
    }

    if(log != null) {
      log.close();
      log = null;
    }
  }

  /**
   * Reused on every timer run, and doubles as the monitor shared with WebConsolePlugin for all
   * access to the data file.
   */
  final StringBuffer out = new StringBuffer();
  final HashMap entries = new HashMap();

  /**
   * The event that is reported periodically by the Timer Service.
   * The current resource allocations are appended to the storage file.
   * @param event Ignored.
   */
  public void timer(int event) {
    FileOutputStream stream = null;

    try {
      // A null field means no context list was configured, so the Resource Manager is asked for
      // every context name on each run.
      ArrayList contexts = this.contexts;
      if(contexts == null) {
        contexts = new ArrayList();

        contexts.addAll(Arrays.asList(resourceManager.listContextNames()));
      }
      // Moves "System Bundle" to the front so it is written first; e.g. [a, System Bundle, b]
      // becomes [System Bundle, a, b].
      if(contexts.remove("System Bundle")) {
        contexts.add(0, "System Bundle");
      }

      synchronized (out) {
        // The second argument appends when the file exists, so each run adds to earlier data
        // instead of replacing it.
        stream = new FileOutputStream(store.getAbsolutePath(), store.exists());

        int size = contexts.size();
        for(int i = 0; i < size; i++) {
          String name =(String)contexts.get(i);
          try {
            ExternalizableDictionary res = resourceManager.getResourceAllocations(name);
            if(res != null) {
              entries.clear();
              // Copies under the dictionary's own monitor so the keys enumerated and the values
              // read belong to one state.
              synchronized (res) {
                for(Enumeration keys = res.keys(); keys.hasMoreElements();) {
                  Object key;
                  entries.put(key = keys.nextElement(), res.get(key));
                }
              }

              entries.put("ts", new Long(System.currentTimeMillis()));

              if("System Bundle".equals(name)) {
                // Heap in use by this JVM, e.g. total 64 MB minus free 16 MB gives 48 MB.
                entries.put("process_mem_used", new Long(runtime.totalMemory() - runtime.freeMemory()));
              }

              // -- do not log these ---
              entries.remove("context_bundles");
              entries.remove("context_thread_group");
              entries.remove("mem_free"); // (linked to mem_total)
              entries.remove("mem_total");
              entries.remove("num_violations");

              out.setLength(0);
              JSON.json(entries, out);
              // Records are separated by ",\n"; readers wrap the whole file in brackets to form
              // one JSON array.
              out.append(",\n");
              stream.write(out.toString().getBytes());
              out.setLength(0);
            } // if allocs data
          } catch (Throwable t) {
            // A failure for one context is logged and the loop goes on with the next context.
            log.error(NLS.fmt(Messages.STORE_ERROR, name), t);
          }
        } // for
      } // synchronized
    } catch (Throwable t) { // error opening file
      log.error(NLS.fmt(Messages.FILE_ERROR, store), t);
    } finally {
      try { if(stream != null) stream.close(); } catch (Throwable t) { }
    }
  }

  public void modifiedService(ServiceReference reference, Object service) {
  }

  /**
   * Keeps the first Timer and first ResourceManager seen; once both are held, later services are
   * not taken. Returning null tells the tracker to ignore a service.
   */
  public synchronized Object addingService(ServiceReference reference) {
    Object ret = null;

    if(timerRef == null || resmanRef == null) {
      Object service = context.getService(reference);
      if(service instanceof Timer && timerRef == null) {
        ret = timer = (Timer)service;
        timerRef = reference;
      }
      if(service instanceof ResourceManager && resmanRef == null) {
        ret = resourceManager = (ResourceManager)service;
        resmanRef = reference;
      }
    }
    return ret;
  }

  public synchronized void removedService(ServiceReference reference, Object service) {
    // References are compared by identity, which holds because the tracker passes back the same
    // reference it gave addingService.
    if(reference == timerRef) {
      stopTimer();
      timer = null;
      timerRef = null;
    }
    if(reference == resmanRef) {
      resmanRef = null;
      resourceManager = null;
    }
  }

  private final Object timerLock = new Object();
  boolean timerRunning = false;

  /** Starts the timer for periodically entry logging. */
  final void startTimer() {
    synchronized (timerLock) {
      // The timerRunning flag keeps repeated starts from registering the listener twice.
      if(timer != null && !timerRunning) {
        timer.addNotifyListener(this, 5, 1, timeout, timeEvent);
        timerRunning = true;
      }
    }
  }
  /** Stops the timer for periodically entry logging. */
  final void stopTimer() {
    synchronized (timerLock) {
      // Cleared even when no timer is held, so the page reports logging as stopped.
      timerRunning = false;
      if(timer != null) {
        timer.removeListener(this, timeEvent);
      }
    }
  }

  private SimpleWebConsolePlugin webConsolePlugin;

  private final void setup(BundleContext context) throws Exception {
    // Interval passed to the timer service, 60000 when the property is unset.
    timeout = PropertyUtils.getInteger(context,
                                       "mbs.resman.monitor.time",
                                       60000)
                                       .intValue();

    autostart = PropertyUtils.getBoolean(context, "mbs.resourcelogger.autostart");

    String ctx = PropertyUtils.getProperty(context, "mbs.resourcelogger.contexts", null);

    if(ctx != null) {
      ArrayList contexts = new ArrayList();
      // Splits on commas or semicolons and trims each name, e.g. "System Bundle; web" gives
      // [System Bundle, web]. If no tokens result, contexts stays null and every context is
      // logged.
      StringTokenizer tokenizer = new StringTokenizer(ctx, ",;");
      while(tokenizer.hasMoreTokens()) {
        contexts.add(tokenizer.nextToken().trim());
      }

      if(!contexts.isEmpty()) {
        this.contexts = contexts;
      }
    }

    store = context.getDataFile("resourcedata.json");
    if(!store.exists()) {
      store.createNewFile();
    }
  }

}
