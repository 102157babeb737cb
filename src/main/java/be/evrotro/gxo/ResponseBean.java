/*
 * Carries a call's result back; when the call failed, the result is a GxoException object.
 */
package be.evrotro.gxo;

public class ResponseBean extends GxoBean {

  private static final long serialVersionUID = 1L;

  private Object result = null;

  public ResponseBean(String threadId, Object result) {
    super(threadId);
    this.result = result;
  }

  public Object getResult() {
    return result;
  }
}
