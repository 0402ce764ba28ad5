/*
 * Base Swing component for dialog content that keeps correctness listeners and leaves the validity
 * test to subclasses.
 */
package com.almworks.tracklink.dialogs;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public abstract class DialogOrientedComponent extends JComponent implements DialogOriented {

  protected final List<CorrectnessChangeListener> myCorrectnessChangeListeners = new ArrayList<CorrectnessChangeListener>();

  public final void addCorrectnessChangeListener(CorrectnessChangeListener listener) {
    myCorrectnessChangeListeners.add(listener);
    // Each new listener is called at once with the current checkCorrectness result, so it starts
    // in step without waiting for a change.
    listener.correctnessChanged(checkCorrectness());
  }

  public final boolean removeCorrectnessChangeListener(CorrectnessChangeListener listener) {
    return myCorrectnessChangeListeners.remove(listener);
  }

  protected abstract boolean checkCorrectness();
}
