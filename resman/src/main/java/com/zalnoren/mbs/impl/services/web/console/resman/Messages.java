/*
 * Holds the text of log messages for the resource logger as constants; {0} placeholders are filled
 * by NLS.fmt, which Activator calls with a context name or the data file.
 */
package com.zalnoren.mbs.impl.services.web.console.resman;

import com.zalnoren.util.propertiesfile.NLS;

/**
 * Collection of error messages.
 */
public final class Messages extends NLS {
  public static final String BUNDLE_NAME = "com.zalnoren.mbs.impl.web.console.resman.messages";
  public static final String LOCALE = "";
  /**
   * {0} is the context name whose allocations failed to be written.
   */
  public static final String STORE_ERROR = "[Resource Logger] Error storing allocation data for context \"{0}\"";
  public static final String ERR_EMPTY_CONTEXTS_PROP = "Empty system property 'mbs.resourcelogger.contexts'";
  public static final String ERR_NO_TIMER = "No Timer Service available, will not record resource usage";
  public static final String SERVLET_ERROR = "[Resource Logger] Error registering servlet";
  /**
   * {0} is the data file that could not be opened or written.
   */
  public static final String FILE_ERROR = "[Resource Logger] Error opening storage file \"{0}\"";
  public static final String ERR_NO_CONTEXTS_PROP = "Please set the system property 'mbs.resourcelogger.contexts'";
  public static final String ERR_NO_RESMAN = "No Resource Manager available, will not record resource usage";
  private Messages() {
  }
}
