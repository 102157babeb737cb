/*
 * Serializable base for beans sent over GXO; each carries a thread id string that pairs a request
 * with its response.
 */
package be.evrotro.gxo;

import java.io.Serializable;

public abstract class GxoBean implements Serializable {

  private static final long serialVersionUID = 494258388345503404L;
  
  private String threadId = null;
  
  protected GxoBean () {
    this.threadId = Long.toString(Thread.currentThread().getId());
  }
  
  protected GxoBean (String threadId) {
    this.threadId = threadId;
  }
  
  public String getThreadId() {
    return this.threadId;
  }
}
