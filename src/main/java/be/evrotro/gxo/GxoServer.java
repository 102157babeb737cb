/*
 * Registry contract: registers objects by name or interface, registers instantiatable classes, and
 * exposes the shared XStream.
 */
package be.evrotro.gxo;

import com.thoughtworks.xstream.XStream;

import java.util.Map;

public interface GxoServer {
  public void setService(Object o, Map<String,Object> props);
  public void unsetService(Object o, Map<String,Object> props);
  public void setInstantiatableService(Class<?> cl);
  public void unsetInstantiatableService(Class<?> cl);
  public XStream getXStream();
}
