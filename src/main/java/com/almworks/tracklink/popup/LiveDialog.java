package com.almworks.tracklink.popup;

/**
 * Dialog that resizes and repositions itself when its content changes.
 */
public interface LiveDialog {

  /**
   * Recalculates popup panel size and location.
   */
  void checkSizeAndLocation();
}
