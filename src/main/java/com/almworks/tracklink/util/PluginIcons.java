/*
 * Icons loaded once, when the class is initialized. Most come from the plugin's resource folder
 * under PREFIX and one comes from the IDE's debugger resources. BUG is a blank 16 by 16 icon that
 * draws nothing.
 */
package com.almworks.tracklink.util;

import com.intellij.openapi.util.IconLoader;
import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public class PluginIcons {
  private static final String PREFIX = "/com/almworks/tracklink/icons/";
  public static final Icon LOGO = IconLoader.getIcon(PREFIX + "logo.png");
  public static final Icon LOGO_SMALL = IconLoader.getIcon(PREFIX + "logo_small.png");
  public static final Icon ICON_SMALL = IconLoader.getIcon(PREFIX + "icon_small.png");
  public static final Icon BUG = new EmptyIcon(16, 16);
  public static final Icon BUG_STACKTRACE = IconLoader.getIcon("/debugger/db_exception_breakpoint.png");
  public static final Icon DOWNLOAD = IconLoader.getIcon(PREFIX + "downloadIssue.png");
  public static final Icon START_DESKZILLA = IconLoader.getIcon(PREFIX+"start_deskzilla.png");
}
