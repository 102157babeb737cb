/*
 * Runs one GxoServerImpl on port 18282 for the whole class and talks to it through a real
 * GxoClientThread. The tests cover lookup by name and by interface, failing calls, sessions,
 * instance creation, date conversion, ways a connection ends, statistics and tracing. Before each
 * test, Service is registered both under gxo_name "calc" and with an empty map, and Adder is
 * registered as instantiatable, so a test that removes a service does not affect the next test.
 * The console helper calls the server's _command methods with a proxy CommandInterpreter and
 * captures what they print.
 */
package be.evrotro.gxo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import be.evrotro.cfg.ConfigService;
import be.evrotro.osgi.sessions.Sessions;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GxoServerImplTest {

  public interface Calculator {
    public int add(int a, int b);
  }

  public static class Service implements Calculator {
    public int add(int a, int b) {
      return a + b;
    }

    public String fail() {
      throw new IllegalStateException("boom");
    }

    /**
     * Reads the thread's session context, so the caller sees the session id and the "ip_address"
     * object the server bound for this call.
     */
    public String session() {
      return Sessions.getCurrentContext().getSessionId() + "@" + Sessions.getCurrentContext().getObject("ip_address");
    }

    public Object timestamp() {
      return new Timestamp(1000);
    }

    /**
     * The timeout test uses this to outlast the client's wait.
     */
    public void sleep(int millis) throws InterruptedException {
      Thread.sleep(millis);
    }
  }

  /**
   * Its two constructors let InitBean choose by paramTypes: no types give base 0, and (int) sets
   * the base.
   */
  public static class Adder implements Calculator {
    private int base = 0;

    public Adder() {
    }

    public Adder(int base) {
      this.base = base;
    }

    public int add(int a, int b) {
      return base + a + b;
    }
  }

  private static final int PORT = 18282;
  private static GxoServerImpl server = null;
  private GxoClientThread client = null;
  private Service service = new Service();
  private Map<String, Object> named = Collections.<String, Object>singletonMap("gxo_name", "calc");

  @BeforeClass
  public static void startServer() throws Throwable {
    TestHost.configurePort(PORT);
    server = new GxoServerImpl(new ConfigService(), TestHost.context());
    assertTrue(TestHost.answers(PORT, true));
  }

  @AfterClass
  public static void stopServer() {
    server.deactivate();
  }

  @Before
  public void connect() throws Throwable {
    // The first test needs both registrations, since it reaches the service as "calc" and also by
    // its Calculator interface name.
    server.setService(service, named);
    server.setService(service, new HashMap<String, Object>());
    server.setInstantiatableService(Adder.class);
    // A client closed by a test can still write, because the next write opens a new connection.
    client = new GxoClientThread("localhost", PORT, server.getXStream());
  }

  @After
  public void close() {
    client.close();
  }

  /**
   * Sends every argument as an int parameter under session "session-1" with no address, which fits
   * add and the methods without parameters; no params give an empty types array.
   */
  private Object call(String name, String method, Object... params) throws Throwable {
    Class<?>[] types = new Class<?>[params.length];
    Arrays.fill(types, int.class);
    return client.write(new ExecBean(name, method, types, params, "session-1", null), 5000).getResult();
  }

  /**
   * The proxy answers nextArgument from args and returns null once they run out. Every other
   * method appends its first argument, or nothing when there is none, and println also appends a
   * newline. Commands are found by reflection as public methods named "_" + command.
   */
  private String console(String command, String... args) throws Exception {
    final StringBuilder printed = new StringBuilder();
    final Iterator<String> arguments = Arrays.asList(args).iterator();
    Object interpreter = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { CommandInterpreter.class }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] a) {
        if (method.getName().equals("nextArgument"))
          return arguments.hasNext() ? arguments.next() : null;
        printed.append(a == null ? "" : a[0]).append(method.getName().equals("println") ? "\n" : "");
        return null;
      }
    });
    server.getClass().getMethod("_" + command, CommandInterpreter.class).invoke(server, interpreter);
    return printed.toString();
  }

  /**
   * Polls gxo_stats up to 50 times, 100 ms apart, before the final check, which uses the whole
   * stats text as its failure message.
   */
  private void assertActiveConnections(int count) throws Exception {
    String expected = "Active Connections    : " + count + "\n";
    for (int i = 0; i < 50 && !console("gxo_stats").contains(expected); i++)
      Thread.sleep(100);
    assertTrue(console("gxo_stats"), console("gxo_stats").contains(expected));
  }

  @Test
  public void servicesByNameAndByInterfaceAnswerUntilUnset() throws Throwable {
    assertEquals(5, call("calc", "add", 2, 3));
    assertEquals(7, call(Calculator.class.getName(), "add", 3, 4));
    assertTrue(console("gxo_services").contains("calc : " + Service.class.getName()));
    // Once unset with the same map, the name "calc" is gone, and the call answers with a
    // GxoException instead of throwing.
    server.unsetService(service, named);
    Object result = call("calc", "add", 2, 3);
    assertEquals("Undefined service calc", ((GxoException) result).getMessage());
  }

  @Test
  public void aThrowingOrMissingMethodAnswersAGxoExceptionNamingTheCause() throws Throwable {
    Object result = call("calc", "fail");
    assertTrue(result instanceof GxoException);
    assertTrue(((GxoException) result).getMessage(), ((GxoException) result).getMessage().contains("java.lang.IllegalStateException: boom"));
    // add with one int matches no method, so the message names NoSuchMethodException. The call
    // after it checks that the connection still works.
    result = call("calc", "add", 2);
    assertTrue(((GxoException) result).getMessage(), ((GxoException) result).getMessage().contains("java.lang.NoSuchMethodException"));
    assertEquals(5, call("calc", "add", 2, 3));
  }

  @Test
  public void theCallSeesTheSessionAndTheCallersAddress() throws Throwable {
    assertEquals("session-1@127.0.0.1", call("calc", "session"));
    ExecBean bean = new ExecBean("calc", "session", new Class<?>[0], new Object[0], "session-2", "10.1.2.3");
    assertEquals("session-2@10.1.2.3", client.write(bean, 5000).getResult());
  }

  @Test
  public void anInitBeanMakesAnInstanceThatExecBeansReach() throws Throwable {
    // Null types and values select Adder's no-argument constructor, and the returned ids then
    // serve as service names.
    Object plain = client.write(new InitBean(Calculator.class.getName(), null, null), 5000).getResult();
    Object based = client.write(new InitBean(Calculator.class.getName(), new Class<?>[] { int.class }, new Object[] { 100 }), 5000).getResult();
    assertEquals(3, call((String) plain, "add", 1, 2));
    assertEquals(103, call((String) based, "add", 1, 2));
    Object unknown = client.write(new InitBean("no.such.Type", null, null), 5000).getResult();
    assertEquals("Undefined instantiatable no.such.Type", ((GxoException) unknown).getMessage());
  }

  @Test
  public void aSqlTimestampArrivesAsADate() throws Throwable {
    // The Timestamp arrives as a plain java.util.Date holding the same 1000 ms.
    Object result = call("calc", "timestamp");
    assertEquals(java.util.Date.class, result.getClass());
    assertEquals(1000, ((java.util.Date) result).getTime());
  }

  @Test
  public void connectionsEndByCloseBeanOrCloseAndWaitsTimeOut() throws Throwable {
    assertEquals(5, call("calc", "add", 2, 3));
    assertActiveConnections(1);
    try {
      // A CloseBean ends the connection, so write gets no response and throws GxoException. The
      // server's count then drops to 0, and the next call connects again.
      client.write(new CloseBean(), 5000);
      fail();
    }
    catch (GxoException e) {
    }
    assertActiveConnections(0);
    assertEquals(5, call("calc", "add", 2, 3));
    assertActiveConnections(1);
    try {
      // The method sleeps 1000 while the client waits only 200, so write throws a timeout
      // GxoException. Closing the client afterwards brings the count back to 0.
      client.write(new ExecBean("calc", "sleep", new Class<?>[] { int.class }, new Object[] { 1000 }, null, null), 200);
      fail();
    }
    catch (GxoException e) {
      assertTrue(e.getMessage().startsWith("A timeout occurred"));
    }
    client.close();
    assertActiveConnections(0);
  }

  @Test
  public void aClientThatClosesAndConnectsAgainKeepsTheNewConnection() throws Throwable {
    // Ten rounds of call and close, so each call must open a fresh connection and be answered on
    // it.
    for (int i = 0; i < 10; i++) {
      assertEquals(5, call("calc", "add", 2, 3));
      client.close();
    }
  }

  @Test
  public void statsCountAndTraceWritesTheXml() throws Throwable {
    File trace = Files.createTempFile("gxo", ".trace").toFile();
    // Resetting first makes the totals below count only this test's single connection and
    // invocation.
    console("gxo_reset");
    // Without a file argument, the command prints its syntax.
    assertEquals("Syntax: gxo_trace_on file\n", console("gxo_trace_on"));
    console("gxo_trace_on", trace.getPath());
    assertEquals(5, call("calc", "add", 2, 3));
    client.close();
    assertActiveConnections(0);
    // Turning tracing off prints nothing the first time and a notice the second time.
    assertEquals("", console("gxo_trace_off"));
    assertEquals("Tracing is no turned on.\n", console("gxo_trace_off"));
    String text = new String(Files.readAllBytes(trace.toPath()), "UTF-8");
    // The trace holds both directions as XML, including the ExecBean's method element.
    assertTrue(text, text.contains("<=== INCOMING") && text.contains("<method>add</method>") && text.contains("===> OUTGOING"));
    String stats = console("gxo_stats");
    assertTrue(stats, stats.contains("Total Connections     : 1\n") && stats.contains("Total Invocations     : 1\n"));
    // Each line starting with "Bytes" must show a nonzero value, which begins two characters after
    // the colon.
    for (String line : stats.split("\n"))
      if (line.startsWith("Bytes"))
        assertNotEquals(line, "0", line.substring(line.indexOf(':') + 2));
    assertTrue(server.getHelp().contains("gxo_trace_on"));
  }

  @Test
  public void theBundleClassLoaderFindsClassesInTheFrameworksBundles() throws Exception {
    // Resolves a class through the framework's bundles, and an unknown name throws
    // ClassNotFoundException.
    BundleClassLoader loader = new BundleClassLoader(TestHost.context());
    assertEquals(ExecBean.class, loader.findClass(ExecBean.class.getName()));
    try {
      loader.findClass("no.such.Bean");
      fail();
    }
    catch (ClassNotFoundException e) {
    }
  }
}
