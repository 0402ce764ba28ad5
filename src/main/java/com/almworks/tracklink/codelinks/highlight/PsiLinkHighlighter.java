/*
 * Tracks the code-link text ranges in one editor's document and keeps static markup highlighters
 * in step with them. startListen cycles myLifespan and registers input, document and PSI listeners
 * whose removal is tied to that lifespan. It then parses the whole text and sets each range's
 * active flag; stopListen cycles the lifespan again. Document edits feed parseRanges, which shifts
 * the stored ranges, drops the ones no longer found, stores new ones in myRanges and asks myCache
 * about their URLs. PSI tree changes reach checkComments through myBottleneck, and checkComments
 * activates only ranges that start inside a comment; doStaticHighlighting then updates the
 * affected highlighters.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.filemonitoring.PsiTreeChangeChecker;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.threads.AWTBottleneck;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentAdapter;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.List;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifecycle;
import org.jetbrains.annotations.NotNull;

public class PsiLinkHighlighter {
  private final Editor myEditor;
  private final PsiFile myPsiFile;
  private final CodeParser myParser;

  /**
   * startListen and stopListen both cycle this, and every listener registration adds a Detach to
   * its current lifespan, which is how the listeners are removed again.
   */
  private final Lifecycle myLifespan = new Lifecycle();
  private final ArtifactInfoCache myCache;
  private final AWTBottleneck myBottleneck = new AWTBottleneck(50, new Runnable() {
    public void run() {
      checkComments();
    }
  });
  /**
   * Ranges currently known in the document. They are shifted in place on edits and matched with
   * URLTextRange.equals, that is, by both offsets and the code link.
   */
  private final List<URLTextRange> myRanges = new ArrayList<URLTextRange>();

  public PsiLinkHighlighter(@NotNull Editor editor, @NotNull PsiFile psiFile, @NotNull CodeParser codeParser, @NotNull ArtifactInfoCache cache) {
    myEditor = editor;
    myPsiFile = psiFile;
    myParser = codeParser;
    myCache = cache;
  }

  public boolean isMyEditor(Editor editor) {
    return editor == myEditor;
  }

  public boolean isMyPsiFile(PsiFile file) {
    return file == myPsiFile;
  }

  /**
   * The lifespan is cycled first, so a repeated call does not keep the previous registrations.
   * reparseAll fills myRanges before checkComments sets their active flags and adds highlighters.
   */
  public void startListen() {
    myLifespan.cycle();
    listenInput();
    listenDocument();
    listenPsiChanges();
    reparseAll();
    checkComments();
  }

  /**
   * Passing the length as both the old and the new length means no shift happens, and every stored
   * range is checked against the full text.
   */
  public void reparseAll() {
    int l = myEditor.getDocument().getCharsSequence().length();
    parseRanges(0, l, l);
  }

  public void stopListen() {
    myLifespan.cycle();
  }

  private void listenInput() {
    final EditorInputHandler inputHandler = new EditorInputHandler(myEditor, myPsiFile, myParser, myCache);
    myEditor.addEditorMouseMotionListener(inputHandler);
    myEditor.getContentComponent().addKeyListener(inputHandler);

    myLifespan.lifespan().add(new Detach() {
      protected void doDetach() {
        myEditor.removeEditorMouseMotionListener(inputHandler);
        myEditor.getContentComponent().removeKeyListener(inputHandler);
      }
    });
  }

  /**
   * The listener stays registered only until the next lifespan cycle.
   */
  public void addDocumentListener(final DocumentListener listener) {
    myEditor.getDocument().addDocumentListener(listener);
    myLifespan.lifespan().add(new Detach() {
      protected void doDetach() {
        myEditor.getDocument().removeDocumentListener(listener);
      }
    });
  }

  private void listenDocument() {
    final Document document = myEditor.getDocument();
    final DocumentAdapter documentListener = new DocumentAdapter() {
      // Only a shrinking edit forgets ranges before the change. For example, deleting 5 characters
      // at offset 100 drops every range intersecting 100..105.
      public void beforeDocumentChange(DocumentEvent e) {
        if(e.getNewLength() < e.getOldLength()) {
          forgetRanges(e.getOffset(), e.getOffset() + e.getOldLength());
        }
      }

      public void documentChanged(DocumentEvent e) {
        parseRanges(e.getOffset(), e.getOldLength(), e.getNewLength());
      }
    };
    document.addDocumentListener(documentListener);
    myLifespan.lifespan().add(new Detach() {
      protected void doDetach() {
        document.removeDocumentListener(documentListener);
      }
    });
  }

  /**
   * PSI changes can move text into or out of comments, so comment state is rechecked through the
   * bottleneck rather than directly.
   */
  private void listenPsiChanges() {
    final PsiTreeChangeChecker treeChangeChecker = new PsiTreeChangeChecker() {
      public void run() {
        myBottleneck.requestDelayed();
      }
    };
    myPsiFile.getManager().addPsiTreeChangeListener(treeChangeChecker);
    myLifespan.lifespan().add(new Detach() {
      protected void doDetach() {
        myPsiFile.getManager().removePsiTreeChangeListener(treeChangeChecker);
      }
    });
  }

  /**
   * The re-scan runs from the start of the line at eventOffset to the end of the line at
   * eventOffset+newLength, so links cut by the edit are found whole.
   */
  private void parseRanges(int eventOffset, int oldLength, int newLength) {
    final List<URLTextRange> newRanges = myParser.getURLTextRanges(
      myEditor,
      Utils.getStartLineOffset(myEditor, eventOffset),
      Utils.getEndLineOffset(myEditor, eventOffset + newLength));
    final List<URLTextRange> rangesToForget = new ArrayList<URLTextRange>();
    // Intersecting ranges are collected against the pre-edit span before shifting. The shift then
    // moves these same objects if they start at or after eventOffset, so the equals test below
    // sees their shifted offsets; inserting 3 characters at 50 turns a range 60..70 into 63..73.
    final List<URLTextRange> intersectingRanges = getIntersectingAndBoundedRanges(eventOffset, oldLength);
    if(newLength != oldLength) {
      shiftRanges(eventOffset, newLength - oldLength);
    }
    // A range touching the edit that the re-scan did not return is deactivated, removed, and has
    // its highlighter removed.
    for(URLTextRange oldRange : intersectingRanges) {
      boolean oldRangeContainsInNews = false;
      for(URLTextRange newRange : newRanges) {
        if(newRange.equals(oldRange)) {
          oldRangeContainsInNews = true;
          break;
        }
      }
      if(!oldRangeContainsInNews) {
        rangesToForget.add(oldRange);
      }
    }
    if(!rangesToForget.isEmpty()) {
      for(URLTextRange urlTextRange : rangesToForget) {
        urlTextRange.setActive(false);
        myRanges.remove(urlTextRange);
      }
      doStaticHighlighting(rangesToForget);
    }
    // Only ranges not already stored are added, and only their URLs are requested from myCache,
    // bound to the current lifespan.
    if(!newRanges.isEmpty()) {
      List<URLTextRange> rangesToMemorize = new ArrayList<URLTextRange>();
      List<String> newUrls = new ArrayList<String>();
      for(URLTextRange range : newRanges) {
        if(!myRanges.contains(range)) {
          rangesToMemorize.add(range);
          newUrls.add(range.getCodeLink().getUrl());
        }
      }
      if(!rangesToMemorize.isEmpty()) {
        myRanges.addAll(rangesToMemorize);
        final Editor editor = myEditor;
        if(editor != null) {
          Project project = editor.getProject();
          myCache.getListModel(this, project, myLifespan.lifespan(), newUrls);
        }
      }
    }
  }

  /**
   * A range that starts before eventOffset keeps its offsets even if it ends after it.
   */
  private void shiftRanges(int eventOffset, int shiftValue) {
    for(URLTextRange range : myRanges) {
      if(range.getStartOffset() >= eventOffset) {
        range.shift(shiftValue);
      }
    }
  }

  private List<URLTextRange> getIntersectingAndBoundedRanges(int eventOffset, int oldLength) {
    final List<URLTextRange> result = new ArrayList<URLTextRange>();
    for(URLTextRange range : myRanges) {
      if(Utils.intersectOrBound(range.getStartOffset(), range.getEndOffset(), eventOffset, eventOffset + oldLength)) {
        result.add(range);
      }
    }
    return result;
  }

  /**
   * Removes every stored range that intersects startOffset..endOffset and strips its highlighters,
   * before the document's offsets change.
   */
  private void forgetRanges(int startOffset, int endOffset) {
    final List<URLTextRange> rangesToForget = new ArrayList<URLTextRange>();
    for(URLTextRange range : myRanges) {
      if(Utils.intersect(startOffset, endOffset, range.getStartOffset(), range.getEndOffset())) {
        rangesToForget.add(range);
      }
    }
    if(!rangesToForget.isEmpty()) {
      for(URLTextRange urlTextRange : rangesToForget) {
        urlTextRange.setActive(false);
        myRanges.remove(urlTextRange);
      }
      doStaticHighlighting(rangesToForget);
    }
  }

  /**
   * A range is active exactly when CodeParser.isComment holds at its start offset. Only ranges
   * whose flag flips are passed on for re-highlighting.
   */
  public void checkComments() {
    List<URLTextRange> changedRanges = new ArrayList<URLTextRange>();
    for(URLTextRange r : myRanges) {
      boolean isComment = CodeParser.isComment(myPsiFile, r.getStartOffset());
      if(isComment != r.isActive()) {
        r.setActive(isComment);
        changedRanges.add(r);
      }
    }
    if(!changedRanges.isEmpty()) {
      doStaticHighlighting(changedRanges);
    }
  }

  /**
   * The first pass finds the listed ranges' highlighters through the user data set by
   * addStaticHighlighter and removes those of inactive ranges. The second pass adds a new
   * highlighter for each active listed range.
   */
  private void doStaticHighlighting(List<URLTextRange> urlTextRanges) {
    MarkupModel markupModel = myEditor.getMarkupModel();
    RangeHighlighter[] allHighlighters = markupModel.getAllHighlighters();
    for(RangeHighlighter rangeHighlighter : allHighlighters) {
      URLTextRange textRange = URLTextRange.getFrom(rangeHighlighter);
      if(textRange != null && urlTextRanges.contains(textRange)) {
        if(!textRange.isActive()) {
          markupModel.removeHighlighter(rangeHighlighter);
        }
      }
    }
    for(URLTextRange urlTextRange : urlTextRanges) {
      if(urlTextRange.isActive()) {
        urlTextRange.addStaticHighlighter(myEditor);
      }
    }
  }
}
