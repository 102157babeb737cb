/*
 * Requests a new instance of a registered instantiatable class, and className may name an
 * interface it implements. paramTypes choose the constructor, and null types with null values
 * select the no-argument one.
 */
package be.evrotro.gxo;

public class InitBean extends GxoBean {

  private static final long serialVersionUID = 1L;

  private String className = null;
  private Class<?>[] paramTypes = null;
  private Object[] paramValues = null;

  public InitBean(String className, Class<?>[] paramTypes, Object[] paramValues) {
    this.className = className;
    this.paramTypes = paramTypes;
    this.paramValues = paramValues;
  }

  public String getClassName() {
    return className;
  }

  public Class<?>[] getParamTypes() {
    return paramTypes;
  }

  public Object[] getParamValues() {
    return paramValues;
  }
}
