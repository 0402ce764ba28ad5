// Stand-in for the outside detach library: a period that ends by detaching what was added to it.
package org.almworks.util.detach;

public interface Lifespan {
  /** Adds a detach to run when this lifespan ends; runs it at once if it has ended already. */
  void add(Detach detach);

  boolean isEnded();
}
