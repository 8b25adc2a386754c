/*
 * Provides the "resman" web console page for the data Activator records. GET serves the page
 * template or exports the stored records as CSV, aligned text or JSON, all read while holding
 * Activator's buffer as lock. POST actions start or stop logging, empty the data file, stream the
 * raw file, and read or replace the Resource Manager policy. Control actions answer with the
 * current logging state, true or false.
 */
package com.zalnoren.mbs.impl.services.web.console.resman;

import com.zalnoren.mbs.web.common.Util;
import com.zalnoren.util.io.ExternalizableDictionary;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Dictionary;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.felix.webconsole.SimpleWebConsolePlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Primary servlet.
 */
final class WebConsolePlugin extends SimpleWebConsolePlugin {
  private static final long serialVersionUID = -8020254701907413536L;
  /**
   * Forms the URL path segment of the page and the prefix of the stylesheet path, e.g.
   * "/resman/res/site.css".
   */
  private static final String LABEL = "resman";
  private static final String TITLE = "%resman.pluginTitle";
  private static final String CATEGORY = "System";

  private static final String[] CSS = {
    "/" + LABEL + "/res/site.css"
  };

  private final File store;
  /**
   * The same object as Activator.out, so file reads and truncation here never overlap a timer run
   * that is appending.
   */
  private final Object lock;
  private final byte[] buf = new byte[512];
  private final Activator activator;
  private final String template;

  WebConsolePlugin(Activator activator) {
    super(LABEL, TITLE, CATEGORY, CSS);
    this.activator = activator;
    this.store = activator.store;
    this.lock = activator.out;
    // The page body is loaded once here and printed unchanged by renderContent.
    this.template = readTemplateFile("/res/body.html");
  }

  protected final void renderContent(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    res.getWriter().print(template);
  }

  /**
   * Hack: data refresh occurs here.
   */
  protected final void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

    resp.setContentType("text/javascript");
    String action = req.getRequestURI();
    // Keeps the text after the last slash, e.g. ".../resman/start" gives "start". An unknown
    // action does nothing but still returns the timer state.
    action = action.substring(action.lastIndexOf('/') + 1);

    boolean writeTimer = true;

    if("ping".equals(action)) {
    } else if("start".equals(action)) {
      activator.startTimer();
    } else if("stop".equals(action)) {
      activator.stopTimer();
    } else if("reset".equals(action)) {
      synchronized (lock) {
        // Opening without append truncates the file to zero length, deleting all records.
        FileOutputStream fos = new FileOutputStream(store, false);
        fos.close();
      }
    } else if("data".equals(action)) {
      writeTimer = false;
      doData(resp);
    } else if("getPolicy".equals(action)) {
      writeTimer = false;
      doGetPolicy(resp);
    } else if("savePolicy".equals(action)) {
      doSavePolicy(req);
    }

    if(writeTimer) {
      resp.getWriter().print(activator.timerRunning);
    }
    resp.flushBuffer();
  }

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    String action = req.getRequestURI();
    // Unlike doPost, the slash is kept, so the names compared below start with "/".
    action = action.substring(action.lastIndexOf('/'));
    try {
      if("/data.csv".equals(action)){
        resp.setContentType("text/csv");
        addNoCacheHeaders(resp);
        exportCSV(resp.getWriter());
      } else if("/data.txt".equals(action)) {
        resp.setContentType("text/plain");
        addNoCacheHeaders(resp);
        exportTXT(resp.getWriter());
      } else if("/data.json".equals(action)) {
        resp.setContentType("text/javascript");
        loadJSONData().write(resp.getWriter());
      } else  { // render template
        super.doGet(req, resp);
      }
    } catch (JSONException e) {
      throw new ServletException(e.toString());
    }
  }

  private final void doData(HttpServletResponse resp) throws IOException {
    // Copies the file in chunks of the 512-byte buffer, wrapped in brackets to form a JSON array;
    // the lock keeps the timer from appending mid-copy.
    resp.setBufferSize(buf.length);
    OutputStream os = resp.getOutputStream();
    FileInputStream is;
    int len;
    synchronized (lock) {
      is = new FileInputStream(store);
      try {
        os.write('[');
        while((len = is.read(buf)) > 0) {
          os.write(buf, 0, len);
        }
        os.write(']');
      } finally {
        is.close();
      }
    }
  }

  private final void doGetPolicy(HttpServletResponse resp) throws IOException {

    // Every key of the policy is cast to String; each entry is copied into a JSON object and sent
    // as one string.
    final Dictionary props = activator.resourceManager.getPolicy();

    JSONObject json = new JSONObject();

    Enumeration keys = props.keys();
    while(keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      Object val = props.get(key);
      try {
        json.put(key, val);
      } catch (JSONException ex) {
        throw new IOException(ex.toString());
      }
    }

    resp.getWriter().print(json.toString());

  }

  private final void doSavePolicy(HttpServletRequest req) {
    ExternalizableDictionary props = new ExternalizableDictionary();
    synchronized (props) {

      // Each request parameter becomes one policy entry with its first value, e.g. ?a=1&b=2 gives
      // {a=1, b=2}; the whole set is passed to setPolicy.
      for(Enumeration names = req.getParameterNames(); names.hasMoreElements();) {
        String key =(String)names.nextElement();
        String val = req.getParameter(key);
        props.put(key, val);
      }
    }

    activator.resourceManager.setPolicy(props);
  }

  /**
   * Returned when no data file exists, so exports then write headers or nothing.
   */
  private final static JSONArray EMPTY_ARRAY = new JSONArray();

  private final JSONArray loadJSONData() throws IOException, JSONException {
    synchronized (lock) {
      if(!store.exists()) {
        return EMPTY_ARRAY;
      }
      FileInputStream is = new FileInputStream(store);
      try {
        // The file holds comma-separated objects, so brackets are added to parse them as one
        // array.
        String data = '[' + Util.loadText(is) + ']';
        return new JSONArray(data);
      } finally {
        is.close();
      }
    } // synchronized
  }

  /**
   * Column order for CSV and key order for text export. Activator.timer drops context_bundles,
   * num_violations and mem_free before writing, so those columns are empty for its records.
   */
  private final static String[] CSVHEAD = new String[] {
      "ts",
      "context_name",
      "context_bundles",
      "num_violations",
      "cpu_usage",
      "disk_usage",
      "num_threads",
      "mem_used",
      "mem_free",
      "process_mem_used",
      "process_cpu_usage",
      "process_disk_usage",
      "process_num_threads"
  };

  private static final char CSV_DELIMITER = ';';
  private static final int TXT_ALIGN_COLUMN = 30;

  private final void exportCSV(PrintWriter writer) throws JSONException, IOException {
    final JSONArray json = loadJSONData();
    // Header row first, then one row per record; each cell, the last included, is followed by the
    // delimiter, and absent keys give an empty cell.
    for(int i = 0; i < CSVHEAD.length; i++) {
      writer.print(escapeCSV(CSVHEAD[i]));
      writer.print(CSV_DELIMITER);
    }
    writer.println();
    for(int idx = 0;
        json != null && idx < json.length();
        idx++) {
      JSONObject elem = json.getJSONObject(idx);
      for(int i = 0; i < CSVHEAD.length; i++) {
        writer.print(escapeCSV(elem.opt(CSVHEAD[i])));
        writer.print(CSV_DELIMITER);
      }
      writer.println();
    }
  }

  private final static String escapeCSV(Object toEscape) {
    // Null becomes an empty cell; otherwise the text is quoted and inner quotes are
    // backslash-escaped, e.g. ab"c becomes "ab\"c".
    return null == toEscape ? "" : '"' + Util.replace(toEscape.toString(), "\"", "\\\"") + '"';
  }

  private final void exportTXT(PrintWriter writer) throws IOException, JSONException {
    final JSONArray json = loadJSONData();
    for(int idx = 0;
        json != null && idx < json.length();
        idx++) {
      JSONObject elem = json.getJSONObject(idx);
      for(int i = 0; i < CSVHEAD.length; i++) {
        String key = CSVHEAD[i];
        Object val = elem.opt(key);
        // Absent keys are skipped, and "ts" is shown as "time".
        if(null != val) {
          if("ts".equals(key)) {
            key = "time";
          }
          writer.print(key);
          // Pads names to column 30, e.g. "cpu_usage" (9 chars) gets 21 spaces before its value.
          int xsize = TXT_ALIGN_COLUMN - key.length();
          for(int x = 0; x < xsize; x++) {
            writer.print(' ');
          }
          writer.println(val);
        }
      }
      writer.println();
      writer.println();
    }
  }

  private final static void addNoCacheHeaders( final HttpServletResponse res ) {
    // Stops browsers and proxies from caching the exports, which change with every timer run.
    res.addHeader("Cache-Control", "no-cache, no-store, must-revalidate, max-age=0");
    res.addHeader("Expires", "Mon, 2 Sun 2001 05:00:00 GMT"); // Old
    res.addHeader("Pragma", "no-cache"); // HTTP 1.0
  }
}
