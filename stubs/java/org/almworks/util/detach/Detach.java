// Stand-in for the outside detach library: a one-shot undo action.
package org.almworks.util.detach;

public abstract class Detach {
  private boolean myDetached;

  /** Runs doDetach once; later calls do nothing. */
  public final void detach() {
    synchronized (this) {
      if (myDetached)
        return;
      myDetached = true;
    }
    doDetach();
  }

  protected abstract void doDetach();
}
