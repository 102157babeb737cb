/*
 * Checked exception that GXO client and server code raise for call failures.
 */
package be.evrotro.gxo;

public class GxoException extends Exception{

  private static final long serialVersionUID = 3387894417989400528L;

  public GxoException(String message){
    super(message);
  }
  public GxoException(Throwable cause){
    super(cause);
  }
}
