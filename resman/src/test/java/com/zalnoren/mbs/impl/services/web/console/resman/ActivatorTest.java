/*
 * One test a job: the Activator is started as the framework starts it, with a BundleContext that
 * hands it a data file, the framework properties and the two services, and the page is used
 * through the servlet that the Activator registers.
 */
package com.zalnoren.mbs.impl.services.web.console.resman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.zalnoren.mbs.framework.resman.ResourceManager;
import com.zalnoren.util.io.ExternalizableDictionary;
import com.zalnoren.util.timer.Timer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * Each test starts an Activator on a mocked BundleContext and uses the page only through the
 * servlet that it registers; JUnit makes a new instance for each test, so every mock and the
 * properties begin empty.
 */
public class ActivatorTest {
  /**
   * Gives each test its own empty directory, so the data file that the context hands out does not
   * exist yet when a test begins.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Backs context.getProperty at call time, so values set before start are the ones seen during
   * start.
   */
  private final Properties properties = new Properties();
  private final BundleContext context = mock(BundleContext.class);
  private final Timer timer = mock(Timer.class);
  private final ResourceManager resourceManager = mock(ResourceManager.class);
  private final ServiceReference timerRef = mock(ServiceReference.class);
  private final ServiceReference resmanRef = mock(ServiceReference.class);
  private final ServiceRegistration registration = mock(ServiceRegistration.class);
  /**
   * Holds the last listener passed to addServiceListener, so a test can deliver service events by
   * hand.
   */
  private ServiceListener listener;
  private File store;

  @Before
  public void setUp() throws Exception {
    store = new File(folder.getRoot(), "resourcedata.json");
    Bundle bundle = mock(Bundle.class);
    when(bundle.getSymbolicName()).thenReturn("resman");
    when(bundle.getHeaders()).thenReturn(new Hashtable<>());
    when(context.getBundle()).thenReturn(bundle);
    // Looks each key up on every call rather than once, so a key that is not set gives null, as
    // from a framework without it.
    when(context.getProperty(anyString())).thenAnswer(i -> properties.getProperty(i.getArgument(0)));
    when(context.getDataFile("resourcedata.json")).thenReturn(store);
    // Uses a real OSGi filter, so filter strings are parsed as a framework would parse them, and a
    // malformed string throws InvalidSyntaxException.
    when(context.createFilter(anyString())).thenAnswer(i -> FrameworkUtil.createFilter(i.getArgument(0)));
    doAnswer(i -> listener = i.getArgument(0)).when(context).addServiceListener(any(), anyString());
    when(context.getService(timerRef)).thenReturn(timer);
    when(context.getService(resmanRef)).thenReturn(resourceManager);
    // The casts select the registerService overload that takes a Class; only Servlet registrations
    // get the mocked registration that a later stop is checked against.
    when(context.registerService((Class)eq(Servlet.class), (Object)any(), (Dictionary)any())).thenReturn(registration);

    // Three names are listed but only two are stubbed below; getResourceAllocations("gone") is
    // left unstubbed, and the tests expect no record for it.
    when(resourceManager.listContextNames()).thenReturn(new String[] {"a", "System Bundle", "gone"});
    when(resourceManager.getResourceAllocations("a")).thenAnswer(i -> allocations("a"));
    when(resourceManager.getResourceAllocations("System Bundle")).thenAnswer(i -> allocations("System Bundle"));
  }

  /**
   * Builds a fresh dictionary on each call, so changes made to one result do not reach the next.
   * mem_used is 42, limits is a plain Dictionary that the JSON output must still render as
   * {"max":1}, and the five keys set in the loop are expected to be absent from every record.
   */
  private static ExternalizableDictionary allocations(String name) {
    ExternalizableDictionary res = new ExternalizableDictionary();
    res.put("context_name", name);
    res.put("mem_used", 42L);
    Dictionary limits = mock(Dictionary.class); // a Dictionary that is no Map
    when(limits.keys()).thenAnswer(i -> Collections.enumeration(Collections.singleton("max")));
    when(limits.get("max")).thenReturn(1);
    res.put("limits", limits);
    for(String dropped : new String[] {"context_bundles", "context_thread_group", "mem_free", "mem_total", "num_violations"}) {
      res.put(dropped, 1);
    }
    return res;
  }

  /**
   * Every getServiceReferences call answers with the given refs, whatever class or filter is asked
   * for; start may run several times on one context, each time with a new Activator.
   */
  private Activator start(ServiceReference... refs) throws Exception {
    when(context.getServiceReferences((String)any(), anyString())).thenReturn(refs);
    Activator activator = new Activator();
    activator.start(context);
    return activator;
  }

  /**
   * verify with its default count fails unless exactly one Servlet registration has happened on
   * the context, so each request also checks that.
   */
  private HttpServlet page() {
    ArgumentCaptor<Object> servlet = ArgumentCaptor.forClass(Object.class);
    verify(context).registerService((Class)eq(Servlet.class), servlet.capture(), (Dictionary)any());
    return (HttpServlet)servlet.getValue();
  }

  /**
   * The action is the last segment of the request URI. The answer may be written to the writer or
   * to the output stream, so both are captured and joined, with the stream bytes first.
   */
  private String request(String method, String action, Map<String, String> params) throws Exception {
    HttpServletRequest req = mock(HttpServletRequest.class);
    when(req.getMethod()).thenReturn(method);
    when(req.getRequestURI()).thenReturn("/system/console/resman/" + action);
    // The same Enumeration object answers every call, so only the first pass over it sees the
    // names.
    when(req.getParameterNames()).thenReturn(Collections.enumeration(params.keySet()));
    when(req.getParameter(anyString())).thenAnswer(i -> params.get(i.getArgument(0)));
    HttpServletResponse resp = mock(HttpServletResponse.class);
    StringWriter text = new StringWriter();
    PrintWriter writer = new PrintWriter(text);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    when(resp.getWriter()).thenReturn(writer);
    when(resp.getOutputStream()).thenReturn(new ServletOutputStream() {
      public void write(int b) { bytes.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(WriteListener l) { }
    });
    page().service(req, resp);
    writer.flush();
    return bytes + text.toString();
  }

  private String post(String action) throws Exception {
    return request("POST", action, Collections.emptyMap());
  }

  private JSONArray records() throws Exception {
    return new JSONArray(post("data"));
  }

  /**
   * Errors are looked for on System.out, so stdout goes to a buffer and is restored in the finally
   * block even when an assert fails. Neither partial start may register the page; the full start
   * then makes the one registration that page() requires.
   */
  @Test
  public void startRegistersThePageOnlyWithBothServices() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    System.setOut(new PrintStream(log, true));
    try {
      start(timerRef);
      assertTrue(log.toString().contains(Messages.ERR_NO_RESMAN));
      start(resmanRef);
      assertTrue(log.toString().contains(Messages.ERR_NO_TIMER));
      verify(context, never()).registerService((Class)eq(Servlet.class), (Object)any(), (Dictionary)any());
    } finally {
      System.setOut(out);
    }
    start(timerRef, resmanRef);
    page();
  }

  @Test
  public void timerRunAppendsOneRecordPerContextSystemBundleFirst() throws Exception {
    // The value 2000 must reach the timer as the period 2000L; autostart makes start itself add
    // the listener.
    properties.setProperty("mbs.resman.monitor.time", "2000");
    properties.setProperty("mbs.resourcelogger.autostart", "true");
    Activator activator = start(timerRef, resmanRef);
    verify(timer).addNotifyListener(same(activator), eq(5), eq(1), eq(2000L), anyInt());
    // Calls the listener directly instead of waiting for a period to pass.
    activator.timer(0);

    String data = post("data");
    assertTrue(data.contains("\"context_name\":\"System Bundle\""));
    assertTrue(data.contains("\"limits\":{\"max\":1}"));
    JSONArray records = new JSONArray(data);
    // Three names give two records: System Bundle comes first although it is listed second, and
    // "gone" gives none.
    assertEquals(2, records.length());
    assertEquals("System Bundle", records.getJSONObject(0).get("context_name"));
    assertTrue(records.getJSONObject(0).has("process_mem_used"));
    assertEquals("a", records.getJSONObject(1).get("context_name"));
    assertFalse(records.getJSONObject(1).has("process_mem_used"));
    for(int i = 0; i < 2; i++) {
      JSONObject record = records.getJSONObject(i);
      assertTrue(record.has("ts"));
      assertEquals(42, record.getInt("mem_used"));
      // Only the kept keys remain: ts, context_name, mem_used and limits make 4, and System Bundle
      // adds process_mem_used for 5.
      assertEquals(i == 0 ? 5 : 4, record.length());
    }
  }

  @Test
  public void onlyConfiguredContextsAreRecordedAndNoAutostartByDefault() throws Exception {
    // The list is split on ';' and the space is trimmed; System Bundle is not in it and "gone" has
    // no allocations, so one record results.
    properties.setProperty("mbs.resourcelogger.contexts", "a; gone");
    Activator activator = start(timerRef, resmanRef);
    verify(timer, never()).addNotifyListener(any(), anyInt(), anyInt(), anyLong(), anyInt());
    // A direct timer call records even without autostart.
    activator.timer(0);

    JSONArray records = records();
    assertEquals(1, records.length());
    assertEquals("a", records.getJSONObject(0).get("context_name"));
  }

  @Test
  public void postControlsRecordingAndEmptiesTheData() throws Exception {
    Activator activator = start(timerRef, resmanRef);
    // Each action answers whether recording is on: false before start, true after it.
    assertEquals("false", post("ping"));
    assertEquals("true", post("start"));
    // Without mbs.resman.monitor.time set, the period is 60000 ms.
    verify(timer).addNotifyListener(same(activator), eq(5), eq(1), eq(60000L), anyInt());
    assertEquals("true", post("ping"));
    activator.timer(0);
    assertEquals(2, records().length());

    assertEquals("true", post("reset"));
    // reset keeps recording on but leaves the data file at 0 bytes; File.length also gives 0 for a
    // missing file, so either case passes.
    assertEquals(0, store.length());
    assertEquals(0, records().length());
    assertEquals("false", post("stop"));
    verify(timer).removeListener(same(activator), anyInt());
  }

  @Test
  public void getExportsTheRecords() throws Exception {
    start(timerRef, resmanRef).timer(0);
    Map<String, String> none = Collections.emptyMap();

    // Splitting on \r?\n accepts either line ending, and split drops trailing empty strings, so a
    // final newline adds no line: the header plus two records make 3.
    String[] csv = request("GET", "data.csv", none).split("\r?\n");
    assertEquals(3, csv.length);
    assertTrue(csv[0].startsWith("\"ts\";\"context_name\";\"context_bundles\";"));
    // Fields are quoted and joined by ';', and a key that a record lacks leaves an empty field, so
    // System Bundle's row has 14 fields, with 42 in the eighth and a number in the tenth.
    assertTrue(csv[1].matches("\"\\d+\";\"System Bundle\";;;;;;\"42\";;\"\\d+\";;;;"));

    String txt = request("GET", "data.txt", none);
    // The text form pads each label to a fixed width so that the values line up, and it includes a
    // time row.
    assertTrue(txt.contains("context_name                  System Bundle"));
    assertTrue(txt.contains("time                          "));

    JSONArray json = new JSONArray(request("GET", "data.json", none));
    // The JSON export keeps the same order as the POST data, so index 1 is "a".
    assertEquals("a", json.getJSONObject(1).get("context_name"));
  }

  @Test
  public void policySavesAndLoadsBack() throws Exception {
    // A one-element array lets the lambdas replace the held policy; setPolicy stores what it is
    // given and getPolicy returns it.
    Dictionary[] held = {new ExternalizableDictionary()};
    doAnswer(i -> held[0] = i.getArgument(0)).when(resourceManager).setPolicy(any());
    when(resourceManager.getPolicy()).thenAnswer(i -> held[0]);
    start(timerRef, resmanRef);

    Map<String, String> params = new HashMap<>();
    params.put("max_mem", "100");
    params.put("max_threads", "20");
    assertEquals("false", request("POST", "savePolicy", params));
    JSONObject policy = new JSONObject(post("getPolicy"));
    // Each posted parameter becomes one entry, kept as the posted string, so two parameters give a
    // length of 2.
    assertEquals(2, policy.length());
    assertEquals("100", policy.get("max_mem"));
    assertEquals("20", policy.get("max_threads"));
  }

  @Test
  public void losingTheTimerStopsRecordingAndStopUnregistersThePage() throws Exception {
    properties.setProperty("mbs.resourcelogger.autostart", "true");
    Activator activator = start(timerRef, resmanRef);
    assertEquals("true", post("ping"));

    // Delivers the timer's unregistration through the captured listener.
    listener.serviceChanged(new ServiceEvent(ServiceEvent.UNREGISTERING, timerRef));
    verify(timer).removeListener(same(activator), anyInt());
    // Losing the timer removes the listener and turns recording off.
    assertEquals("false", post("ping"));

    activator.stop(context);
    // stop must unregister the servlet registration that was returned at start.
    verify(registration).unregister();
  }
}
