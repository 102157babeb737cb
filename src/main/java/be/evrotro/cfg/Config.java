/*
 * Adds an integer getter that returns the default for a missing key and otherwise parses the
 * trimmed value.
 */
package be.evrotro.cfg;

import java.util.Properties;

public class Config extends Properties {

  private static final long serialVersionUID = 1L;

  public int getIntProperty(String key, int defaultValue) {
    String value = getProperty(key);
    if (value == null)
      return defaultValue;
    return Integer.parseInt(value.trim());
  }
}
