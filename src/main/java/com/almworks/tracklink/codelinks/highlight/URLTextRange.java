/*
 * A code link placed at a mutable offset span in a document, with an active flag that decides
 * whether it gets a static highlighter. Equality and the hash use only the two offsets and the
 * code link, so shifting changes which ranges compare equal. The hash is cached lazily and
 * adjusted on shift. addStaticHighlighter stores the range in its highlighter under
 * STATIC_HIGHLIGHTER_KEY, so getFrom can map a highlighter back to its range.
 */
package com.almworks.tracklink.codelinks.highlight;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.codelinks.CodeLink;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.HighlighterLayer;
import com.intellij.openapi.editor.markup.HighlighterTargetArea;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class URLTextRange implements IssueLink {
  private static final Key<URLTextRange> STATIC_HIGHLIGHTER_KEY = Key.create("StaticLinkHighlighter");
  private final CodeLink myCodeLink;
  private final CodeLinkType myCodeLinkType;
  private boolean myActive;
  private int myStartOffset;
  private int myEndOffset;

  /**
   * 0 means not yet computed; a real hash of 0 is simply recomputed on each call.
   */
  private int myHash = 0;

  public URLTextRange(int startOffset, int endOffset, @NotNull CodeLink codeLink, @NotNull CodeLinkType codeLinkType, boolean active) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
    myCodeLink = codeLink;
    myCodeLinkType = codeLinkType;
    myActive = active;
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  @NotNull
  public CodeLink getCodeLink() {
    return myCodeLink;
  }

  @NotNull
  public CodeLinkType getCodeLinkType() {
    return myCodeLinkType;
  }

  @NotNull
  public String getURL() {
    return myCodeLink.getUrl();
  }

  @Nullable
  public String getIssueName() {
    return myCodeLink.getCodeFragment();
  }

  public boolean isActive() {
    return myActive;
  }

  public void setActive(boolean active) {
    this.myActive = active;
  }

  /**
   * The active flag and the link type are ignored, so an active and an inactive range with the
   * same span and link compare equal.
   */
  public boolean equals(Object obj) {
    if(this == obj) return true;
    if(obj instanceof URLTextRange) {
      URLTextRange r = (URLTextRange) obj;
      return myStartOffset == r.myStartOffset &&
        myEndOffset == r.myEndOffset &&
        Utils.equals(r.myCodeLink, myCodeLink);
    }
    return false;
  }

  public int hashCode() {
    int h = myHash;
    if(h == 0) {
      h = myStartOffset + myEndOffset + 31 * Comparing.hashcode(myCodeLink);
      myHash = h;
    }
    return h;
  }

  public String toString() {
    return myCodeLink + "(" + myStartOffset + ".." + myEndOffset + ")[" + (isActive() ? "Active" : "Passive") + "]";
  }


  /**
   * The hash is start+end+31*linkHash, so moving both offsets changes it by twice the shift. For
   * example, 10..20 shifted by 5 becomes 15..25, and the hash grows by 10.
   */
  public synchronized void shift(int shift) {
    myStartOffset += shift;
    myEndOffset += shift;
    // keep the cached hash in step with both moved offsets
    if(myHash != 0) {
      myHash += 2 * shift;
    }
  }

  /**
   * Adds an exact-range highlighter on the ERROR layer. Its error-stripe tooltip is the code
   * fragment followed by the cached artifact summary, or an empty string when there is no cache or
   * no summary.
   */
  public void addStaticHighlighter(Editor editor) {
    final MarkupModel markupModel = editor.getMarkupModel();
    RangeHighlighter highlighter = markupModel.addRangeHighlighter(
      getStartOffset(), getEndOffset(),
      HighlighterLayer.ERROR,
      StyleConstants.STATIC_TEXT_ATTRIBUTES,
      HighlighterTargetArea.EXACT_RANGE);
    highlighter.setErrorStripeMarkColor(StyleConstants.CORPORATE);
    String summary;
    ArtifactInfoCache cache = Utils.getArtifactInfoCache();
    if(cache != null) {
      ArtifactInfo info = cache.getArtifactInfoSnapshot(getURL());
      summary = info.getPresentation(GenericKeys.SUMMARY);
      if(summary == null) {
        summary = "";
      }
      else if(summary.length() > 40) {
        summary = summary.substring(0, 38) + " ...";
      }
    }
    else {
      summary = "";
    }
    highlighter.setErrorStripeTooltip(getCodeLink().getCodeFragment() + " " + summary);
    // This back-reference lets doStaticHighlighting find the range's highlighters among all
    // markup.
    highlighter.putUserData(STATIC_HIGHLIGHTER_KEY, this);
  }

  public static URLTextRange getFrom(RangeHighlighter highlighter) {
    return highlighter.getUserData(STATIC_HIGHLIGHTER_KEY);
  }
}
