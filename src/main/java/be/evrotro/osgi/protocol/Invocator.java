/*
 * Marks who started a call; EXTERNAL is the only value.
 */
package be.evrotro.osgi.protocol;

public enum Invocator {
  EXTERNAL
}
