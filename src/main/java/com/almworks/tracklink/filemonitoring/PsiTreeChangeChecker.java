/*
 * Turns each PSI tree change callback it overrides (additions, removals, replacements, moves,
 * child and property changes) into a call to run, which subclasses supply; the other adapter
 * callbacks are left as inherited.
 */
package com.almworks.tracklink.filemonitoring;

import com.intellij.psi.PsiTreeChangeAdapter;
import com.intellij.psi.PsiTreeChangeEvent;

public abstract class PsiTreeChangeChecker extends PsiTreeChangeAdapter implements Runnable {
  public void childAdded(PsiTreeChangeEvent event) {
    run();
  }

  public void childRemoved(PsiTreeChangeEvent event) {
    run();
  }

  public void childReplaced(PsiTreeChangeEvent event) {
    run();
  }

  public void childMoved(PsiTreeChangeEvent event) {
    run();
  }

  public void childrenChanged(PsiTreeChangeEvent event) {
    run();
  }

  public void propertyChanged(PsiTreeChangeEvent event) {
    run();
  }
}
