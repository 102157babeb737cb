/*
 * Requests a call of method on service, which the tests show can be a gxo_name, an interface name
 * or an id from an InitBean. The method is chosen by name and param_types and invoked with params.
 * The call runs with sessionId, and a null ipAddress is replaced by the caller's address.
 */
package be.evrotro.gxo;

public class ExecBean extends GxoBean {

  private static final long serialVersionUID = 1L;

  private String service = null;
  private String method = null;
  private Class<?>[] param_types = null;
  private Object[] params = null;
  private String sessionId = null;
  private String ipAddress = null;

  public ExecBean(String service, String method, Class<?>[] param_types, Object[] params, String sessionId, String ipAddress) {
    this.service = service;
    this.method = method;
    this.param_types = param_types;
    this.params = params;
    this.sessionId = sessionId;
    this.ipAddress = ipAddress;
  }

  public String getService() {
    return service;
  }

  public String getMethod() {
    return method;
  }

  public Class<?>[] getParam_types() {
    return param_types;
  }

  public Object[] getParams() {
    return params;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getIpAddress() {
    return ipAddress;
  }
}
