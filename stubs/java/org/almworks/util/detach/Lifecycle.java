// Stand-in for the outside detach library: a sequence of lifespans, one current at a time.
package org.almworks.util.detach;

public class Lifecycle {
  private DetachComposite myCurrent = new DetachComposite();
  private boolean myDisposed;

  public synchronized Lifespan lifespan() {
    return myCurrent;
  }

  /** Ends the current lifespan and starts a fresh one. */
  public void cycle() {
    DetachComposite old;
    synchronized (this) {
      old = myCurrent;
      myCurrent = new DetachComposite();
      if (myDisposed)
        myCurrent.detach();
    }
    old.detach();
  }

  /** Ends the current lifespan; every later lifespan is ended too. */
  public void dispose() {
    DetachComposite old;
    synchronized (this) {
      myDisposed = true;
      old = myCurrent;
    }
    old.detach();
  }
}
