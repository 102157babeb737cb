/*
 * Listens on a configured TCP port (default 8282) and serves remote method calls from GXO clients
 * over compressed XStream XML. run accepts sockets and hands each one to its own thread. There,
 * process reads beans in a loop: an ExecBean invokes a method, an InitBean creates a
 * per-connection instance, and a CloseBean ends the connection. Each ExecBean and InitBean is
 * answered with a ResponseBean carrying the caller's thread id. Services are registered by
 * gxo_name or by interface name, and instantiatable classes by interface name. Byte and call
 * counters, the open-socket set and an optional trace file are reported and controlled through
 * console commands, and deactivate stops everything.
 */
package be.evrotro.gxo;

import be.evrotro.cfg.Config;
import be.evrotro.cfg.ConfigService;
import be.evrotro.osgi.protocol.Invocator;
import be.evrotro.osgi.sessions.Sessions;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.DateConverter;
import com.thoughtworks.xstream.converters.collections.CollectionConverter;
import com.thoughtworks.xstream.converters.collections.MapConverter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.mapper.Mapper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.osgi.framework.BundleContext;

public class GxoServerImpl implements Runnable, GxoServer,CommandProvider {

  public Config config = null;
  /**
   * Volatile so that the accept loop sees the request that deactivate makes from another thread.
   */
  public volatile boolean stopRequested = false;
  private int port;
  /**
   * Keyed by the gxo_name property or by a fully qualified interface name; every access locks the
   * map itself.
   */
  private Map<String, Object> services = new HashMap<String, Object>();
  /**
   * Maps an interface name to the class that InitBean requests instantiate.
   */
  private Map<String, Class<?>> instantiatables = Collections.synchronizedMap(new HashMap<String, Class<?>>());
  private XStream stream = new XStream(new StaxDriver());
  private ServerSocket server = null;
  private Logger logger = Logger.getLogger(this.getClass(). getName());
  /**
   * Sockets currently being served; deactivate closes them, and their count is shown as active
   * connections.
   */
  private Set<Socket> openSockets = new HashSet<Socket>();
  
  // Stats for the counter
  private long bytesRead = 0;
  /**
   * Byte counters grow by the difference of each stream's cumulative raw and compressed counts.
   */
  private long bytesReadCompressed = 0;
  private long bytesWritten = 0;
  private long bytesWrittenCompressed = 0;
  private long invocations = 0;
  private long connections = 0;
  
  /**
   * Matches Hibernate persistent collections by class name, so they are written like ordinary
   * collections without a compile-time reference to Hibernate.
   */
  class HibernateCollectionConverter extends CollectionConverter{
    HibernateCollectionConverter(Mapper mapper){
      super(mapper);
    }
    public boolean canConvert(Class type) {
      return super.canConvert(type) ||
        type.getName().equals("org.hibernate.collection.PersistentList") ||
        type.getName().equals("org.hibernate.collection.PersistentBag") ||
        type.getName().equals("org.hibernate.collection.PersistentSet");
    }    
  }
  
  class HibernateMapConverter extends MapConverter{
    HibernateMapConverter(Mapper mapper){
      super(mapper);
    }
    public boolean canConvert(Class type) {
      return super.canConvert(type) ||
        type.getName().equals("org.hibernate.collection.PersistentMap");
    }    
  }
  
  /**
   * Extends date conversion to every java.util.Date subclass, such as the java.sql types aliased
   * below.
   */
  class MySqlDateConverter extends DateConverter{
    public boolean canConvert(Class type) {
      return super.canConvert(type) ||
        java.util.Date.class.isAssignableFrom(type);
    }    
  }
  
  public GxoServerImpl(ConfigService cfg, BundleContext bc)throws Throwable{
    this.config = cfg.getConfig("gxo.properties");
    this.port = config.getIntProperty("port",8282);
    // Classes named in incoming XML are resolved by searching the installed bundles through
    // BundleClassLoader.
    ClassLoader loader = new BundleClassLoader(bc);
    stream.setClassLoader(loader);
    Mapper mapper = stream.getMapper();
    stream.registerConverter(new HibernateCollectionConverter(mapper));
    stream.registerConverter(new HibernateMapConverter(mapper));
    stream.registerConverter(new MySqlDateConverter());
    
    // The following code is rather an ugly hack to deserialize some specific hibernate classes
    // correctly
    try{stream.alias("map", loader.loadClass("org.hibernate.collection.PersistentMap"),HashMap.class);}catch(ClassNotFoundException e){}
    try{stream.alias("list", loader.loadClass("org.hibernate.collection.PersistentList"),ArrayList.class);}catch(ClassNotFoundException e){}
    try{stream.alias("list", loader.loadClass("org.hibernate.collection.PersistentBag"),ArrayList.class);}catch(ClassNotFoundException e){}
    try{stream.alias("set", loader.loadClass("org.hibernate.collection.PersistentSet"),HashSet.class);}catch(ClassNotFoundException e){}
    // Conversion for the Date class 
    stream.alias("date", Date.class, java.util.Date.class);
    stream.alias("date", Time.class, java.util.Date.class);
    stream.alias("date", Timestamp.class, java.util.Date.class);
    // Listening starts from the constructor; the port itself is bound inside run.
    new Thread(this,"GXO Server Thread").start();
  }

  private BufferedWriter traceLog = null;
  private boolean tracing = false;
  
  public XStream getXStream(){
    return stream;
  }
  
  /**
   * Closing the server socket makes accept throw, which run ignores because the flag is already
   * set; closing client sockets makes their reads fail, which ends each process loop.
   */
  public void deactivate() {
    stopRequested = true;
    logger.debug("Stopping GXO Server.");
    if(server!=null){
      try{
        server.close();
      }
      catch(Throwable t){
      }
    }
    logger.debug("GXO Server stop requested.");
    synchronized(openSockets){
      for(Socket s : openSockets){
        try{
          s.close();
        }
        catch(Throwable t){
        }
      }
    }
  }

  /**
   * With gxo_name the object is stored only under that name; otherwise it is stored under each
   * interface of its class chain, and a later registration replaces an earlier one for the same
   * key.
   */
  public void setService(Object o, Map<String, Object> props) {
    Set<Class<?>> interfs = getInterfaces(o.getClass(), null);
    synchronized (services) {
      if (props.containsKey("gxo_name")) {
        services.put((String) props.get("gxo_name"), o);
      }
      else {
        for (Class<?> interf : interfs) {
          services.put(interf.getName(), o);
        }
      }
    }
  }

  /**
   * Collects the interfaces that c and each superclass declare directly; an interface that is only
   * extended by another interface is not added.
   */
  private Set<Class<?>> getInterfaces(Class<?> c, Set<Class<?>> set) {
    if (set == null)
      set = new HashSet<Class<?>>();

    for (Class<?> interf : c.getInterfaces()){
      set.add(interf);
    }
    if (c.getSuperclass() != null) {
      getInterfaces(c.getSuperclass(), set);
    }
    return set;
  }

  /**
   * A null props falls back to removal by interface names; removal goes by key, whatever object
   * currently holds it.
   */
  public void unsetService(Object o, Map<String, Object> props) {
    Set<Class<?>> interfs = getInterfaces(o.getClass(), null);
    synchronized (services) {
      if (props != null && props.containsKey("gxo_name")) {
        services.remove(props.get("gxo_name"));
      }
      else {
        for (Class<?> interf : interfs) {
          services.remove(interf.getName());
        }
      }
    }
  }

  public void run() {
    // The outer loop rebinds the port after a failure, sleeping 5 seconds between attempts unless
    // a stop was requested.
    while (!stopRequested) {
      try{
        server = new ServerSocket(port);
        while(!stopRequested){
          try{
            // The socket is tracked before its thread starts, so deactivate can close it.
            final Socket socket = server.accept();
            synchronized(openSockets){
              openSockets.add(socket);
            }
            new Thread(){
              public void run(){
                if(logger.isDebugEnabled()){
                  logger.debug("Accepting incoming session from "+socket.getRemoteSocketAddress().toString());
                }
                process(socket);
              }
            }.start();
          }
          catch(SocketTimeoutException sto){
            continue; 
          }
          catch(Throwable t){
            // After a stop request, the error from the closed server socket is swallowed and the
            // loop condition ends both loops.
            if(!stopRequested){
              t.printStackTrace();
              continue;
            }
          }
        }
      }
      catch(Throwable tz){
        if(!stopRequested){
          tz.printStackTrace();
          try{
            Thread.sleep(5000);
          }
          catch(Throwable t){
          }
        }
      }
    }
    logger.info("GXOServer stopped");
  }

  /**
   * Holds the same lock as the trace commands, so a message is written whole, under an INCOMING or
   * OUTGOING header, while the file stays open; write errors are dropped.
   */
  private synchronized void trace(Object o, boolean in){
    try{
      if(traceLog!=null){
        String out = stream.toXML(o);
        if(in){
          traceLog.write("<=== INCOMING ===================\n");
        }
        else{
          traceLog.write("===> OUTGOING ===================\n");
        }
        traceLog.write(out);
        traceLog.newLine();
        traceLog.flush();
      }
    }
    catch(Throwable z){
      // ignore errors
    }
  }
  
  /**
   * Serves one connection until a CloseBean arrives or a read fails; the finally block always
   * closes the socket, untracks it and adds the bytes not yet counted.
   */
  private void process(Socket socket) {
    CompressedBlockInputStream cin = null;
    CompressedBlockOutputStream cout = null;
    long read = 0;
    long written = 0;
    long cread = 0;
    long cwritten = 0;
    try {
      cin = new CompressedBlockInputStream(socket.getInputStream());
      cout = new CompressedBlockOutputStream(socket.getOutputStream(),1024);
      InputStreamReader in = new InputStreamReader(cin, "UTF-8");
      OutputStreamWriter out = new OutputStreamWriter(cout, "UTF-8");
      // Per-connection instances created by InitBean under random UUIDs; ExecBean looks here
      // first, so a returned id works as a service name until the connection ends.
      Map<String, Object> instantiated = new HashMap<String, Object>();
      try {
        connections++;
        while (true) {
          // Blocks until the next bean arrives; a closed or broken stream throws and leaves
          // through the outer catch.
          Object ob = stream.fromXML(in);
          if(tracing){
            trace(ob,true);
          }
          // The stream counts are cumulative, so only the change is added: a count of 500 after a
          // previous 320 adds 180.
          long r = cin.getBytesRead();
          long cr = cin.getBytesCompressed();
          bytesRead = bytesRead + (r-read);
          bytesReadCompressed = bytesReadCompressed + (cr - cread);
          read = r;
          cread = cr;
          if (ob instanceof ExecBean) {
            ExecBean bean = (ExecBean) ob;
            if (logger.isDebugEnabled()) {
              logger.debug("Executing " + bean.getService() + ":" + bean.getMethod());
            }
            Object o = instantiated.get(bean.getService());
            if (o == null) {
              synchronized (services) {
                o = services.get(bean.getService());
              }
            }
            if (o != null) {
              invocations++;
              Object result = null;
              try{
                // Looks up a public method by name and parameter types on the target's runtime
                // class.
                Method m = o.getClass().getMethod(bean.getMethod(), bean.getParam_types());
                // The call runs in a session context bound to the caller's session id, with
                // ip_address taken from the bean or else the socket peer; the finally block clears
                // it.
                Sessions.initContext(bean.getSessionId(),Invocator.EXTERNAL);
                String address = bean.getIpAddress();
                if(address==null){
                  address = socket.getInetAddress().getHostAddress();
                }
                Sessions.getCurrentContext().bindObject("ip_address",address);
                result = m.invoke(o, bean.getParams());
                if (logger.isDebugEnabled()) {
                  logger.debug(bean.getService() + ":" + bean.getMethod() + " finished with result: " + result);
                }
              }
              catch(InvocationTargetException e){
                e.printStackTrace();
                logger.warn(e);
                // The method's own exception is unwrapped and converted; every failure is sent
                // back as the result, and the connection stays open.
                result = new GxoException(toRegularException(e.getCause()));
              }
              catch(Throwable e){
                e.printStackTrace();
                logger.warn(e);
                result = new GxoException(toRegularException(e));
              }
              finally{
                // Sent from the finally block, so the caller gets a reply whether the call worked
                // or failed.
                stream.toXML(new ResponseBean(bean.getThreadId(), result),out);
                out.flush();
                long w = cout.getBytesWritten();
                long cw = cout.getBytesCompressed();
                bytesWritten = bytesWritten + (w - written);
                bytesWrittenCompressed = bytesWrittenCompressed + (cw - cwritten);
                written = w;
                cwritten = cw;
                if(tracing){
                  trace(result,false);
                }
                Sessions.clearCurrentContext();
              }
            }
            else {
              // An unknown service also gets a reply, so the client's getResponse does not wait
              // for nothing.
              logger.warn("Undefined service " + bean.getService());
              GxoException ge = new GxoException("Undefined service " + bean.getService());
              stream.toXML(new ResponseBean(bean.getThreadId(), ge), out);
              out.flush();
              long w = cout.getBytesWritten();
              long cw = cout.getBytesCompressed();
              bytesWritten = bytesWritten + (w - written);
              bytesWrittenCompressed = bytesWrittenCompressed + (cw - cwritten);
              written = w;
              cwritten = cw;
              if(tracing){
                trace(ge,false);
              }
            }
          }
          else if (ob instanceof CloseBean) {
            if (logger.isDebugEnabled()) {
              logger.debug("Closing socket");
            }
            // Closing here ends the loop; the finally block then untracks the socket.
            socket.close();
            break;
          }
          else if (ob instanceof InitBean) {
            Object result = null;
            InitBean bean = (InitBean) ob;
            if (logger.isDebugEnabled()) {
              logger.debug("Received init request for " + bean.getClassName());
            }
            if (instantiatables.containsKey(bean.getClassName())) {
              Class<?> cl = instantiatables.get(bean.getClassName());
              Object instance = null;
              try {
                // Given parameter types select a matching public constructor; none or an empty
                // array uses the no-argument one.
                if (bean.getParamTypes() != null && bean.getParamTypes().length != 0) {
                  if (logger.isDebugEnabled()) {
                    StringBuilder b = new StringBuilder("Looking for constructor: ");
                    for (Class<?> c : bean.getParamTypes()) {
                      b.append(c.getName() + " ");
                    }
                    logger.debug(b.toString().trim());
                  }
                  Constructor<?> c = cl.getConstructor(bean.getParamTypes());
                  instance = c.newInstance(bean.getParamValues());
                }
                else {
                  instance = cl.newInstance();
                }
                if (instance != null) {
                  String id = UUID.randomUUID().toString();
                  if (logger.isDebugEnabled()) {
                    logger.debug("Registering instance with id " + id);
                  }
                  instantiated.put(id, instance);
                  result = id;
                }
                else
                  result = new GxoException("Could not instantiate " + cl.getName());
              }
              catch (Throwable e) {
                e.printStackTrace();
                // Unlike exec failures, the converted Throwable is returned directly, without a
                // GxoException wrapper.
                result = toRegularException(e);
              }
            }
            else
              result = new GxoException("Undefined instantiatable " + bean.getClassName());
            stream.toXML(new ResponseBean(bean.getThreadId(), result), out);
            out.flush();
            if(tracing){
              trace(result,false);
            }
            long w = cout.getBytesWritten();
            long cw = cout.getBytesCompressed();
            bytesWritten = bytesWritten + (w - written);
            bytesWrittenCompressed = bytesWrittenCompressed + (cw - cwritten);
            written = w;
            cwritten = cw;
          }
        }
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }
    catch (Throwable t) {
      t.printStackTrace();
    }
    finally {
      if (socket != null) {
        try {
          socket.close();
        }
        catch (Throwable t) {
        }
        synchronized(openSockets){
          openSockets.remove(socket);
        }
      }
      if (cout != null) {
        bytesWritten = bytesWritten + (cout.getBytesWritten() - written);
        bytesWrittenCompressed = bytesWrittenCompressed + (cout.getBytesCompressed() - cwritten);
      }
      if (cin != null) {
        bytesRead = bytesRead + (cin.getBytesRead() - read);
        bytesReadCompressed = bytesReadCompressed + (cin.getBytesCompressed() - cread);
      }
    }
  }

  /**
   * Rebuilds the cause chain as plain Throwables that keep each stack trace; for example, a
   * SQLException with message x becomes Throwable "java.sql.SQLException: x".
   */
  private Throwable toRegularException(Throwable e) {
    Throwable n = new Throwable(e.getClass().getName() + ": " + e.getMessage());
    if (e.getCause() != null) {
      n.initCause(toRegularException(e.getCause()));
    }
    n.setStackTrace(e.getStackTrace());
    return n;
  }
  
  /**
   * Describes the commands that the console runs through the _gxo_ methods below.
   */
  public String getHelp(){
    StringBuilder b = new StringBuilder("====) GXO Specific Commands (====\n");
    b.append("\tgxo_services -> Lists the available services.\n");
    b.append("\tgxo_stats -> Prints out the statistics.\n");
    b.append("\tgxo_reset -> Resets the counters.\n");
    b.append("\tgxo_trace_on < file> -> Starts tracing to the given file.\n");
    b.append("\tgxo_trace_off -> Stops tracing.\n");
    return b.toString();
  }

  public void _gxo_services(CommandInterpreter ci)throws Throwable{
    // A TreeSet sorts the lines; an object stored under several interface names is listed once for
    // each key.
    Set<String> sorted = new TreeSet<String>();
    synchronized (services) {
      for(String service : services.keySet()){
        sorted.add(service+" : "+services.get(service).getClass().getName());
      }
    }
    for(String s : sorted){
      ci.println(s);
    }
  }
  
  public void _gxo_stats(CommandInterpreter ci)throws Throwable{
    ci.println("Bytes read            : "+bytesRead);
    ci.println("Bytes read (compr)    : "+bytesReadCompressed);
    ci.println("Bytes written         : "+bytesWritten);
    ci.println("Bytes written (compr) : "+bytesWrittenCompressed);
    ci.println("Total Connections     : "+connections);
    ci.println("Active Connections    : "+openSockets.size());
    ci.println("Total Invocations     : "+invocations);
  }
  
  /**
   * A new file replaces any open trace file.
   */
  public synchronized void _gxo_trace_on(CommandInterpreter ci) throws Throwable{
    String file = ci.nextArgument();
    if(file!=null){
      if(traceLog!=null){
        traceLog.close();
      }
      traceLog = new BufferedWriter(new FileWriter(file));
      tracing = true;
    }
    else
      ci.println("Syntax: gxo_trace_on file");
}
  
  public synchronized void _gxo_trace_off(CommandInterpreter ci) throws Throwable{
    if(tracing && traceLog!=null){
      tracing = false;
      traceLog.close();
    }
    else{
      ci.println("Tracing is no turned on.");
    }
  }
  
  /**
   * Only the counters are zeroed; open sockets and active connections are untouched.
   */
  public void _gxo_reset(CommandInterpreter ci)throws Throwable{
    bytesRead = 0;
    bytesWritten = 0;
    bytesReadCompressed = 0;
    bytesWrittenCompressed = 0;
    invocations = 0;
    connections = 0;
  }

  /**
   * The class is stored under each interface name, so an InitBean must name an interface, not the
   * class.
   */
  public void setInstantiatableService(Class<?> cl){
    Set<Class<?>> interfaces = getInterfaces(cl,null);
    for(Class<?> interf : interfaces){
      instantiatables.put(interf.getName(), cl);
    }
  }
  
  /**
   * Removes by interface key, whatever class currently holds it.
   */
  public void unsetInstantiatableService(Class<?> cl){
    Set<Class<?>> interfaces = getInterfaces(cl,null);
    for(Class<?> interf : interfaces){
      instantiatables.remove(interf.getName());
    }
 }
}
