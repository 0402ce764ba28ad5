/*
 * Holds property key names; the class is abstract and its only constructor is private, so it can
 * be neither instantiated nor subclassed elsewhere.
 */
package com.almworks.tracklink.util;

public abstract class PluginProperties {
  public static final String STOP_COMMIT = "tracklink.stopcommit";
  public static final String FORCE_WIZARD = "tracklink.force.wizard";

  private PluginProperties() {
  }
}
