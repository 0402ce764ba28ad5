/*
 * Follows the mouse and the Ctrl/Meta and Alt keys in one editor and, after each change, uses
 * CodeParser to look up the reference under the last mouse point. A plain hover shows an info hint
 * holding the cached artifact summary or its URL. With either modifier held, it shows a navigation
 * hint instead, underlays the reference with a highlighter and switches the editor to a hand
 * cursor. Each update compares against shared state (the last range, both hints and the cursor
 * flag) so that unchanged hovers do not rebuild hints. Leaving a link clears everything shown for
 * it.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.codeInsight.hint.HintManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiFile;
import com.intellij.ui.LightweightHint;
import com.intellij.ui.SideBorder2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class EditorInputHandler extends KeyAdapter implements EditorMouseMotionListener {
  /**
   * Tags the highlighters this handler adds, so clearNavigationHighlight removes only those and
   * leaves other markup alone.
   */
  private static final Key<Class> DYNAMIC_HIGHLIGHTER_KEY = Key.create("DynamicLinkHighlighter");

  private final Editor myEditor;
  private final PsiFile myPsiFile;
  private final CodeParser myParser;
  private final ArtifactInfoCache myCache;

  @Nullable private URLTextRange myLastLinkRange = null;
  /**
   * Remembered modifier states make key handling react only to press and release transitions, not
   * to every repeated key event.
   */
  private boolean myLastCtrlPressed = false;
  private boolean myLastAltPressed = false;
  /**
   * Set while the hand cursor is on, so the text cursor is restored once when the navigation hint
   * goes away rather than on every move.
   */
  private boolean myHandCursor = false;
  @Nullable private Point myLastLocation = null;
  @Nullable private LightweightHint myNavigateHint = null;
  @Nullable private LightweightHint myInfoHint = null;

  private static final CompoundBorder HINT_BORDER =
          new CompoundBorder(
                  new SideBorder2(Color.WHITE, Color.WHITE, Color.GRAY, Color.GRAY, 1),
                  new EmptyBorder(2, 2, 2, 2));

  private static final Color HINT_BACKGROUND = new Color(253, 254, 226);

  public EditorInputHandler(Editor editor, PsiFile psiFile, CodeParser parser, ArtifactInfoCache cache) {
    myEditor = editor;
    myPsiFile = psiFile;
    myParser = parser;
    myCache = cache;
  }

  public void mouseMoved(EditorMouseEvent e) {
    myLastLocation = e.getMouseEvent().getPoint();
    updateHighlightAndCursor();
  }

  public void mouseDragged(EditorMouseEvent e) {
    // Dragging drops the location, so the next update finds no link and clears any hint and
    // highlight.
    myLastLocation = null;
    updateHighlightAndCursor();
  }

  @Override
  public void keyPressed(KeyEvent e) {
    if (Utils.isControlOrMetaPressed(e) && !myLastCtrlPressed) {
      myLastCtrlPressed = true;
      updateHighlightAndCursor();
    }
    if (Utils.isAltPressed(e) && !myLastAltPressed) {
      myLastAltPressed = true;
      updateHighlightAndCursor();
    }
  }

  @Override
  public void keyReleased(KeyEvent e) {
    if (!Utils.isControlOrMetaPressed(e) && myLastCtrlPressed) {
      myLastCtrlPressed = false;
      updateHighlightAndCursor();
    }
    if (!Utils.isAltPressed(e) && myLastAltPressed) {
      myLastAltPressed = false;
      updateHighlightAndCursor();
    }
  }

  private void updateHighlightAndCursor() {
    updateHightlight();
    if (myNavigateHint != null) {
      setEditorCursor(Cursor.HAND_CURSOR);
      myHandCursor = true;
    } else if (myHandCursor) {
      setEditorCursor(Cursor.TEXT_CURSOR);
      myHandCursor = false;
    }
  }

  private void updateHightlight() {
    Point last = myLastLocation;
    // No known mouse point means no range, which clears what was shown for the last link.
    URLTextRange range = last != null ? myParser.getURLTextRange(myEditor, myPsiFile, last) : null;
    if (range == null || !range.isActive()) {
      if (myLastLinkRange != null) {
        clearNavigationHighlight();
        hideInfoHint();
        hideOpenHint();
        myLastLinkRange = null;
      }
      return;
    }

    // Compared before myLastLinkRange is overwritten; the result lets both branches below skip
    // rebuilding hints while the pointer stays on the same reference.
    boolean same = Utils.equals(myLastLinkRange, range);
    myLastLinkRange = range;

    if (!myLastCtrlPressed && !myLastAltPressed) {
      hideOpenHint();
      clearNavigationHighlight();
      if (!same || myInfoHint == null) {
        ArtifactInfo info = getInfo(range);
        hideInfoHint();
        ArtifactInfoStatus status = info.getStatus();
        String text;
        // Without a successful cache lookup, the link URL is shown instead of the summary.
        if (status == ArtifactInfoStatus.OK) {
          text = "<html><body>" + info.getPresentation(GenericKeys.SUMMARY);
        } else {
          text = info.getUrl();
        }
        myInfoHint = createHintLabel(text);
        showHint(myInfoHint);
      }
      return;
    }

    // Same reference with its navigation hint already up: the highlight and hint are current.
    if (same && myNavigateHint != null) return;

    clearNavigationHighlight();

    String fragmentText = "<b>" + range.getCodeLink().getCodeFragment() + "</b>";
    ArtifactInfo info = getInfo(range);
    String artifactRepresentation;
    // If artifact info is not available, the tooltip names the bold code fragment instead.
    if (info.getStatus() == ArtifactInfoStatus.OK) {
      artifactRepresentation = info.getPresentation(GenericKeys.SHORT_DESCRIPTION_HTML);
    } else {
      artifactRepresentation = fragmentText;
    }

    String text = StringBundle.get("action.show_issue.formatted.tooltip", artifactRepresentation);
    hideInfoHint();
    hideOpenHint();
    myNavigateHint = createHintLabel(text);
    showHint(myNavigateHint);
    // Needs myLastLinkRange, set above, to know which offsets to highlight.
    showNavigationHighlight();
  }

  private ArtifactInfo getInfo(URLTextRange range) {
    return myCache.getArtifactInfoSnapshot(range.getCodeLink().getUrl());
  }

  private LightweightHint createHintLabel(String text) {
    JLabel hintLabel = new JLabel();

    hintLabel.setText(text);
    hintLabel.setOpaque(true);
    hintLabel.setBorder(HINT_BORDER);
    hintLabel.setBackground(HINT_BACKGROUND);
    hintLabel.setForeground(Color.BLACK);
    return new LightweightHint(hintLabel);
  }

  private void showHint(LightweightHint hint) {
    // Hints are only requested after a range was found from a non-null mouse point, which keeps
    // this holding.
    assert myLastLocation != null;
    Point location = getHintLocation(myLastLocation);
    HintManager hm = HintManager.getInstance();
    hm.showEditorHint(hint, myEditor, location, 17, 0, true);
  }

  private Point getHintLocation(@NotNull Point point) {
    // Round-tripping through a visual position snaps the point to the character's cell. The hint
    // is then lifted one line height plus 2 pixels above it and nudged 2 pixels right.
    Point location = myEditor.visualPositionToXY(myEditor.xyToVisualPosition(point));
    location.y -= (myEditor.getLineHeight() + 2);
    location.x += 2;
    return translateToFrame(location);
  }

  private Point translateToFrame(Point location) {
    location = new Point(location);
    Component component = myEditor.getContentComponent();
    // Sums the x and y of each component from the editor content up to, but not including, the
    // JRootPane, giving the point in root-pane coordinates.
    while (true) {
      if (component instanceof JRootPane) {
        break;
      }
      location.x += component.getX();
      location.y += component.getY();
      component = component.getParent();
    }
    return location;
  }

  private void clearNavigationHighlight() {
    MarkupModel markupModel = myEditor.getMarkupModel();
    RangeHighlighter[] hls = markupModel.getAllHighlighters();
    for (RangeHighlighter hl : hls) {
      if (hl.getUserData(DYNAMIC_HIGHLIGHTER_KEY) != null) {
        markupModel.removeHighlighter(hl);
      }
    }
  }

  private void showNavigationHighlight() {
    URLTextRange range = myLastLinkRange;
    assert range != null;
    MarkupModel mm = myEditor.getMarkupModel();
    // One layer above error highlighting, so the link style is drawn over error marks; EXACT_RANGE
    // limits it to the reference's own characters.
    RangeHighlighter hl = mm.addRangeHighlighter(range.getStartOffset(),
      range.getEndOffset(),
      HighlighterLayer.ERROR + 1,
      StyleConstants.DYNAMIC_TEXT_ATTRIBUTES,
      HighlighterTargetArea.EXACT_RANGE);
    // The stored value only needs to be non-null to act as the tag.
    hl.putUserData(DYNAMIC_HIGHLIGHTER_KEY, EditorInputHandler.class);
  }

  private void hideOpenHint() {
    if (myNavigateHint != null) {
      myNavigateHint.hide();
      // Nulling after hide lets later checks, including the cursor update, see that no hint is
      // shown.
      myNavigateHint = null;
    }
  }

  private void hideInfoHint() {
    if (myInfoHint != null) {
      myInfoHint.hide();
      myInfoHint = null;
    }
  }

  private void setEditorCursor(int type) {
    myEditor.getContentComponent().setCursor(Cursor.getPredefinedCursor(type));
  }
}
