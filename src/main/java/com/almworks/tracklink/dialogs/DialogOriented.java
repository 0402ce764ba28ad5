/*
 * Describes dialog content: its panel, its preferred focus, and listeners notified when input
 * validity changes.
 */
package com.almworks.tracklink.dialogs;

import javax.swing.JComponent;

public interface DialogOriented {
  JComponent getCenterPanel();
  JComponent getPreferredFocusedComponent();
  void addCorrectnessChangeListener(CorrectnessChangeListener listener);  
  boolean removeCorrectnessChangeListener(CorrectnessChangeListener listener);
}
