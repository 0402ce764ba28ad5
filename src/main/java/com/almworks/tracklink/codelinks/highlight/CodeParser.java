/*
 * Finds issue references in editor text by running the regex of every reference type from the
 * model. Each match becomes a URLTextRange whose CodeLink pairs the matched text with a short name
 * produced by the type's replace pattern. A lookup at a single point, such as the caret or the
 * mouse position, scans only the line holding that offset. It returns the first match covering the
 * offset and notes whether the offset lies in a comment. A span lookup scans a slice of the
 * document and shifts the relative match offsets back into document coordinates.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLink;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.javadoc.PsiDocToken;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CodeParser {
  private final IssueLinkModel myModel;

  public CodeParser(IssueLinkModel model) {
    myModel = model;
  }

  @Nullable
  private URLTextRange getURLTextRange(@NotNull Editor editor, @Nullable PsiFile file, int offset) {
    if (file == null) return null;

    Document doc = editor.getDocument();
    int textLength = doc.getTextLength();
    // An offset at or past the end of the document has no character under it, so no link can cover
    // it.
    if (textLength <= 0 || offset >= textLength) return null;

    CharSequence chars = doc.getCharsSequence();

    int lineStart = Utils.getStartLineOffset(editor, offset);
    int lineEnd = Utils.getEndLineOffset(editor, offset);

    CharSequence lineText = chars.subSequence(lineStart, lineEnd);

    List<CodeLinkType> referenceTypes = myModel.getReferenceTypes();
    // Types are tried in the model's order, so the first type with a match covering the offset
    // wins over later ones.
    for (CodeLinkType type : referenceTypes) {
      Pattern pattern = type.getPattern();
      if(pattern == null) continue;
      Matcher matcher = pattern.matcher(lineText);
      while (matcher.find()) {
        // Match offsets are relative to the line slice, and adding lineStart makes them document
        // offsets: a match at 5..12 on a line starting at 100 becomes 105..112.
        int matchStart = lineStart + matcher.start();
        int matchEnd = lineStart + matcher.end();
        // Matches come in increasing start order, so once one starts after the offset, no later
        // one can cover it and the next type is tried. A match ending exactly at the offset, such
        // as 112 above, still counts.
        if (matchStart > offset) break;
        if (matchEnd < offset) continue;

        String longName = matcher.group();
        Matcher shortNameMatcher = pattern.matcher(longName);
        // The matched text is matched again on its own so replaceAll can rewrite it with the
        // type's replace pattern.
        String shortName = shortNameMatcher.replaceAll(type.getReplacePattern());
        return new URLTextRange(matchStart, matchEnd, new CodeLink(longName, shortName), type, isComment(file, offset));
      }
    }
    return null;
  }

  @Nullable
  public URLTextRange getURLTextRange(DataContext ctx) {
    Editor editor = DataKeys.EDITOR.getData(ctx);
    PsiFile file = DataKeys.PSI_FILE.getData(ctx);
    if (editor == null || editor.isDisposed()) return null;
    return getURLTextRange(editor, file, editor.getCaretModel().getOffset());
  }

  @Nullable
  public URLTextRange getURLTextRange(Editor editor, PsiFile file, Point point) {
    if (editor == null) return null;
    LogicalPosition position = editor.xyToLogicalPosition(point);
    int offset = editor.logicalPositionToOffset(position);
    return getURLTextRange(editor, file, offset);
  }

  public static boolean isComment(PsiFile file, int offset) {
    if (file == null) return false;
    PsiElement element = file.findElementAt(offset);
    return element instanceof PsiComment || element instanceof PsiDocToken;
  }

  public List<URLTextRange> getURLTextRanges(Editor editor, int startOffset, int endOffset) {
    assert endOffset >= startOffset : "startOffset: " + startOffset + "; endOffset: " + endOffset;
    // With assertions off, a reversed or empty span ends here with an empty list.
    if(editor.isDisposed() || endOffset <= startOffset) return Collections.emptyList();
    startOffset = Utils.ensureInBounds(editor, startOffset);
    endOffset = Utils.ensureInBounds(editor, endOffset);
    CharSequence text;
    try {
      text = editor.getDocument().getCharsSequence().subSequence(startOffset, endOffset);
    } catch (IndexOutOfBoundsException e) {
      Log.error(e);
      return Collections.emptyList();
    }
    List<URLTextRange> result = getRanges(text);
    // getRanges reports offsets within text; shifting by startOffset turns them into document
    // offsets.
    for (URLTextRange range : result) range.shift(startOffset);
    return result;
  }

  public List<URLTextRange> getRanges(CharSequence text) {
    List<URLTextRange> result = new ArrayList<URLTextRange>();
    List<CodeLinkType> referenceTypes = myModel.getReferenceTypes();
    for (CodeLinkType type : referenceTypes) {
      Pattern pattern = type.getPattern();
      if(pattern == null) continue;
      Matcher matcher = pattern.matcher(text);
      while (matcher.find()) {
        int matchStart = matcher.start();
        int matchEnd = matcher.end();
        String longName = matcher.group();
        Matcher shortNameMatcher = pattern.matcher(longName);
        String shortName = shortNameMatcher.replaceAll(type.getReplacePattern());
        URLTextRange range = new URLTextRange(matchStart, matchEnd, new CodeLink(longName, shortName), type, false);
        result.add(range);
      }
    }
    return result;
  }
}
