/*
 * Keeps one Context per thread. initContext replaces the calling thread's context,
 * getCurrentContext returns it or null, and clearCurrentContext removes it. Code running inside a
 * call reads the session id and bound objects from this context, so the context must be set on the
 * thread that runs the call. Once cleared, a reused thread no longer sees it.
 */
package be.evrotro.osgi.sessions;

import be.evrotro.osgi.protocol.Invocator;

import java.util.HashMap;
import java.util.Map;

public class Sessions {

  private static ThreadLocal<Context> current = new ThreadLocal<Context>();

  public static class Context {

    private String sessionId = null;
    private Invocator invocator = null;
    private Map<String, Object> objects = new HashMap<String, Object>();

    Context(String sessionId, Invocator invocator) {
      this.sessionId = sessionId;
      this.invocator = invocator;
    }

    public String getSessionId() {
      return sessionId;
    }

    public void bindObject(String name, Object o) {
      objects.put(name, o);
    }

    public Object getObject(String name) {
      return objects.get(name);
    }
  }

  public static void initContext(String sessionId, Invocator invocator) {
    current.set(new Context(sessionId, invocator));
  }

  public static Context getCurrentContext() {
    return current.get();
  }

  public static void clearCurrentContext() {
    current.remove();
  }
}
