/*
 * Empty bean whose arrival makes the server close that connection.
 */
package be.evrotro.gxo;

public class CloseBean extends GxoBean {

  private static final long serialVersionUID = 1L;

}
