/*
 * Field-backed boolean holder whose value starts false until setValue is called.
 */
package com.almworks.tracklink.util;

public class BooleanWrapperImpl implements BooleanWrapper {
  private boolean myValue;

  public boolean getValue() {
    return myValue;
  }

  public void setValue(boolean newValue) {
    myValue = newValue;
  }
}
