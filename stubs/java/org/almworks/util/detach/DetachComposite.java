// Stand-in for the outside detach library: a Detach that is also a Lifespan.
package org.almworks.util.detach;

import java.util.ArrayList;
import java.util.List;

public class DetachComposite extends Detach implements Lifespan {
  private final List<Detach> myDetaches = new ArrayList<Detach>();
  private boolean myEnded;

  public void add(Detach detach) {
    synchronized (myDetaches) {
      if (!myEnded) {
        myDetaches.add(detach);
        return;
      }
    }
    detach.detach();
  }

  public boolean isEnded() {
    synchronized (myDetaches) {
      return myEnded;
    }
  }

  /** Detaches in reverse order of adding. */
  protected void doDetach() {
    List<Detach> detaches;
    synchronized (myDetaches) {
      myEnded = true;
      detaches = new ArrayList<Detach>(myDetaches);
      myDetaches.clear();
    }
    for (int i = detaches.size() - 1; i >= 0; i--)
      detaches.get(i).detach();
  }
}
