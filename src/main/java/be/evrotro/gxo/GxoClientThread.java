/*
 * Keeps one compressed socket connection to a GXO server, sending beans as XStream XML and
 * matching replies by thread id. write serializes a bean under the XStream lock, reconnecting as
 * needed, and then getResponse waits on the shared responses map. connect starts a reader thread
 * running run, which deserializes each ResponseBean into that map and wakes the waiters. close, or
 * a failing reader, clears connected. close also empties the pending responses so that waiters
 * give up. Each reader thread remembers the socket it started with and stops once connect replaces
 * it.
 */
package be.evrotro.gxo;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.StreamException;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class GxoClientThread implements Runnable {

  private Socket socket;
  private InputStreamReader in;
  private OutputStreamWriter out;
  private XStream stream = null;
  private boolean connected = false;
  private String host = null;
  private int port = 0;

  private Map<String, ResponseBean> responses = new HashMap<String, ResponseBean>();

  public GxoClientThread(String host, int port, XStream stream) {
    this.host = host;
    this.port = port;
    this.stream = stream;
  }

  /**
   * A socket whose input side was shut down is replaced first; with a live connection this does
   * nothing, so write can call it before every send.
   */
  public synchronized void connect()throws Throwable {
    if(socket!=null && socket.isInputShutdown())
      close();
    if (!connected) {
      socket = new Socket(host, port);
      CompressedBlockInputStream cin = new CompressedBlockInputStream(socket.getInputStream());
      CompressedBlockOutputStream cout = new CompressedBlockOutputStream(socket.getOutputStream(),1024);
      in = new InputStreamReader(cin, "UTF-8");
      out = new OutputStreamWriter(cout, "UTF-8");
      connected = true;
      // Each new connection gets its own reader thread, which reads socket and in under this same
      // lock and so sees the values set just above.
      new Thread(this,"GXO Client").start();
    }
  }

  public ResponseBean write(GxoBean bean, long maxWait) throws Throwable {
    synchronized (stream) {
      // Only a StreamException uses up an attempt: retries goes 3, 2, 1, 0, and the third failure
      // in a row throws GxoException.
      int retries = 3;
      while (true) {
        connect();
        if (!connected)
          throw new Throwable("Could not connect to server " + host + ":" + port);
        else {
          try {
            System.out.println("Writing out bean with id: " + bean.getThreadId());
            stream.toXML(bean, out);
            out.flush();
          }
          catch (StreamException e) {
            close();
            retries--;
            if (retries == 0)
              throw new GxoException("Could not connect to server");
            else
              continue;
          }
          catch (Throwable e) {
            // we got an other exception here, treat this as fatal
            try {
              socket.close();
            }
            catch (Throwable e1) {
            }
            // Any other failure drops the connection without clearing responses and rethrows it;
            // the next write reconnects.
            connected = false;
            throw e;
          }
          break;
        }
      }
    }
    // Waiting happens outside the stream lock, so other threads can send meanwhile; replies are
    // keyed by thread id, so two outstanding requests with one id would share an entry.
    return getResponse(bean.getThreadId(), maxWait);
  }

  private ResponseBean getResponse(String id, long maxWait) throws Throwable {
    synchronized (responses) {
      long start = System.currentTimeMillis();
      System.out.println("Waiting for response with id: " + id);
      // Polls every 100 ms; a maxWait of zero or less never times out, while maxWait 2000 throws
      // once more than 2000 ms have passed since start.
      while (connected && !responses.containsKey(id)) {
        if (connected && maxWait > 0 && (System.currentTimeMillis() - start) > maxWait)
          throw new GxoException("A timeout occurred waiting for an answer with id " + id);
        else if (!connected)
          throw new GxoException("Lost connection waiting for an answer with id " + id);
        else {
          responses.wait(100);
        }
      }
      // The loop also ends when the connection drops; the entry is then missing, and the null
      // check throws.
      ResponseBean resp = responses.remove(id);
      if (resp == null)
        throw new GxoException("No answer received after " + maxWait + " time !");
      System.out.println("Got for response with id: " + id);
      return resp;
    }
  }

  public synchronized void close() {
    if (connected) {
      try {
        socket.close();
      }
      catch (Throwable e) {
      }
      connected = false;
      socket = null;
      // Clearing and notifying wakes every getResponse waiter, which then sees connected false and
      // leaves its loop.
      synchronized (responses) {
        responses.clear();
        responses.notifyAll();
      }
    }
  }

  public void run() {
    Socket own = null;
    InputStreamReader reader = null;
    synchronized (this) {
      own = socket;
      reader = in;
    }
    // own == socket ends this reader once connect has opened a newer socket, so an old reader
    // never feeds replies into the new session.
    while (connected && own == socket) {
      try {
        Object result = stream.fromXML(reader);
        if (result instanceof ResponseBean) {
          ResponseBean r = (ResponseBean) result;
          synchronized (responses) {
            System.out.println("Received response with id " + r.getThreadId());
            responses.put(r.getThreadId(), r);
            responses.notifyAll();
          }
        }
        else if(result!=null) {
          System.out.println("Received NON GXO response: "+result.getClass().getName());
        }
        else {
          System.out.println("Received NUL as GXO response.");
        }
      }
      catch (Throwable e) {
        e.printStackTrace();
        try{
          own.close();
        }
        catch (Throwable x){
        }
        // Only the reader of the current socket may clear connected; a stale reader's failure
        // leaves a newer connection alone.
        synchronized (this) {
          if (own == socket)
            connected = false;
        }
      }
    }
  }
}
