/*
 * A mutable boolean holder contract, with one getter and one setter for a single flag.
 */
package com.almworks.tracklink.util;

public interface BooleanWrapper {
  public boolean getValue();
  public void setValue(boolean newValue);
}
