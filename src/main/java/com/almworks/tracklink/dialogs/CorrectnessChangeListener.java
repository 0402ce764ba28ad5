/*
 * Callback told whether a dialog's input is currently valid.
 */
package com.almworks.tracklink.dialogs;

public interface CorrectnessChangeListener {
  void correctnessChanged(boolean isCorrectNow);
}
