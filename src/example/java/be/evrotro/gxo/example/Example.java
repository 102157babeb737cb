/*
 * Registers this bundle object under the name "example" and the Greeting class as instantiatable
 * with the GxoServer found in the OSGi registry, then calls both as a remote client over a local
 * socket. Each call goes out as a bean through GxoClientThread.write, and the answer's getResult
 * is printed. start must run before stop, because stop removes both registrations using the same
 * server reference and props map.
 */
package be.evrotro.gxo.example;

import be.evrotro.cfg.ConfigService;
import be.evrotro.gxo.ExecBean;
import be.evrotro.gxo.GxoClientThread;
import be.evrotro.gxo.GxoServer;
import be.evrotro.gxo.InitBean;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * The example bundle: hands a service and an instantiatable class to the GXO server,
 * then calls them over the wire as a remote caller would.
 */
public class Example implements BundleActivator {

  /**
   * InitBean asks for this interface name, and the server answers with an instance of a registered
   * instantiatable class that implements it.
   */
  public interface Greeter {
    public String greet(String name);
  }

  public static class Greeting implements Greeter {
    private String salute = null;

    public Greeting(String salute) {
      this.salute = salute;
    }

    /**
     * Example: salute "Hi" and name "GXO" give "Hi, GXO!".
     */
    public String greet(String name) {
      return salute + ", " + name + "!";
    }
  }

  private GxoServer server = null;
  private Map<String, Object> props = new HashMap<String, Object>();

  /**
   * Called remotely by name. When b is 0 it throws ArithmeticException, which the second call in
   * start uses to show a failing call.
   */
  public int divide(int a, int b) {
    return a / b;
  }

  public void start(BundleContext context) throws Exception {
    // Needs a GxoServer service to be registered before this bundle starts.
    server = (GxoServer) context.getService(context.getServiceReference(GxoServer.class.getName()));
    // Remote callers reach this object through gxo_name, and stop passes the same map to
    // unsetService.
    props.put("gxo_name", "example");
    server.setService(this, props);
    server.setInstantiatableService(Greeting.class);
    // Reads the port from gxo.properties in cfg.dir and falls back to 8282 when the file or the
    // key is absent, so the client finds the port the server was configured with.
    int port = new ConfigService().getConfig("gxo.properties").getIntProperty("port", 8282);
    // Sharing the server's XStream makes both sides serialize beans the same way.
    GxoClientThread client = new GxoClientThread("localhost", port, server.getXStream());
    // These types must match the declared signatures, divide(int, int), Greeting(String) and
    // greet(String), or the server finds no method.
    Class<?>[] ints = new Class<?>[] { int.class, int.class };
    Class<?>[] strings = new Class<?>[] { String.class };
    try {
      // Calls divide(84, 2) under session "example" with no caller address and waits up to 5000
      // for the answer; it prints 42.
      System.out.println("example.divide(84, 2) = " + client.write(new ExecBean("example", "divide", ints, new Object[] { 84, 2 }, "example", null), 5000).getResult());
      // The division fails on the server side, and the tests show that such a failure comes back
      // as a GxoException result, which is printed here rather than thrown.
      System.out.println("example.divide(1, 0) = " + client.write(new ExecBean("example", "divide", ints, new Object[] { 1, 0 }, "example", null), 5000).getResult());
      // The result is an id for the new Greeting instance, and the next ExecBean uses that id as
      // its service name.
      Object id = client.write(new InitBean(Greeter.class.getName(), strings, new Object[] { "Hi" }), 5000).getResult();
      System.out.println("new Greeter(\"Hi\") = " + id);
      System.out.println("greet(\"GXO\") = " + client.write(new ExecBean((String) id, "greet", strings, new Object[] { "GXO" }, "example", null), 5000).getResult());
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    finally {
      // Closes the connection whether or not a call failed.
      client.close();
    }
  }

  public void stop(BundleContext context) throws Exception {
    server.unsetService(this, props);
    server.unsetInstantiatableService(Greeting.class);
  }
}
