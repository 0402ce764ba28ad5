/*
 * Action that shows a dialog with tracker information for the issue link at the caret or under the
 * mouse. Both update and actionPerformed work out an editor mode from the modifier keys and pass
 * it to Utils.getIssueLink to find the link. The dialog is fed from the artifact info cache and
 * placed at the caret when an editor is present.
 */
package com.almworks.tracklink.actions;

import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.popup.ArtifactInfoDialogWrapper;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class ShowArtifactInfoAction extends AnAction {

  public ShowArtifactInfoAction() {

  }

  public void update(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    TrackerConnector connector = null;
    IssueLink mouseObject = null;
    connector = Utils.getConnector(dataContext);
    boolean isInEditor = false;

    InputEvent inputEvent = e.getInputEvent();
    if (inputEvent instanceof KeyEvent) {
      // The mask test needs all three keys and ignores any others: Ctrl+Shift+Alt+Meta counts, but
      // Ctrl+Shift alone does not, and mouse events never count.
      int gottenModifiers = inputEvent.getModifiersEx();
      int neededModifiers = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
      if((gottenModifiers & neededModifiers) == neededModifiers)
        isInEditor = true;
    }
    mouseObject =  Utils.getIssueLink(dataContext, isInEditor);

    // Both a link and a tracker connector are needed for the action to be shown.
    e.getPresentation().setEnabled(mouseObject != null && connector != null);
    e.getPresentation().setVisible(mouseObject != null && connector != null);
  }

  public void actionPerformed(AnActionEvent e) {
    DataContext dataContext = e.getDataContext();
    Project project = DataKeys.PROJECT.getData(dataContext);
    if(project == null)
      return;

    // As in update, only a key press with Shift, Ctrl and Alt all held counts as editor mode.
    int neededModifiers = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK;
    boolean isInEditor = e.getInputEvent() instanceof KeyEvent &&
      (e.getInputEvent().getModifiersEx() & neededModifiers) == neededModifiers;

    IssueLink mouseObject =  Utils.getIssueLink(dataContext, isInEditor);

    ArtifactInfoCache artifactInfoCache = Utils.getArtifactInfoCache();

    Component component = DataKeys.CONTEXT_COMPONENT.getData(dataContext);

    Editor editor = DataKeys.EDITOR.getData(dataContext);

    // Optional filter text supplied by the data context under this key, or empty when absent; a
    // value that is not a String makes the cast fail.
    Object o = dataContext.getData("FiltrationString");
    String filtrationString = o != null ? (String)o : "";

    // Checked after all the lookups; a missing component, cache or link ends the action with no
    // dialog.
    if(component == null || artifactInfoCache == null || mouseObject == null)
      return;

    Point place = null;
    if(editor != null) {
      place = Utils.getCaretScreenPoint(editor);
    }
    String artifactURL = mouseObject.getURL();
    ArtifactInfoDialogWrapper wrapper = new ArtifactInfoDialogWrapper(component, artifactInfoCache, artifactURL, project, filtrationString);
    // Without an editor no location is set, and the dialog keeps its default position.
    if(place != null)
      wrapper.setLocation(place);
    wrapper.show();
  }
}
