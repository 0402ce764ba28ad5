// Stand-in for IDEA's HintManager (stubs/): not in openapi 7.0.3. It shows a hint in the editor's
// window, at a point given in the root pane's coordinates.
package com.intellij.codeInsight.hint;

import com.intellij.openapi.editor.Editor;
import com.intellij.ui.LightweightHint;

import java.awt.Point;

import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

public class HintManager {
  private static final HintManager ourInstance = new HintManager();

  public static HintManager getInstance() {
    return ourInstance;
  }

  /**
   * The flags, timeout and revive arguments are IDEA's finer hiding rules; here the hint goes when the
   * caller hides it, the mouse leaves the editor or the editor is no longer shown.
   */
  public void showEditorHint(LightweightHint hint, Editor editor, Point point, int flags, int timeout, boolean reviveOnEditorChange) {
    JRootPane rootPane = SwingUtilities.getRootPane(editor.getContentComponent());
    if (rootPane != null)
      hint.show(rootPane.getLayeredPane(), point, editor.getContentComponent());
  }
}
