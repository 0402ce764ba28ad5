/*
 * An item listener that reports state changes through one callback. It calls fireSelected(true) on
 * selection and, unless built with fireOnBoth false, fireSelected(false) on deselection.
 */
package com.almworks.tracklink.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public abstract class ItemAdapter implements ItemListener {
  private final boolean myFireOnBoth;


  protected ItemAdapter() {
    this(true);
  }

  protected ItemAdapter(boolean fireOnBoth) {
    myFireOnBoth = fireOnBoth;
  }

  public final void itemStateChanged(ItemEvent e) {
    if (e.getStateChange() == ItemEvent.SELECTED || myFireOnBoth && e.getStateChange() == ItemEvent.DESELECTED) {
      fireSelected(e.getStateChange() == ItemEvent.SELECTED);
    }
  }

  protected abstract void fireSelected(boolean selected);
}
