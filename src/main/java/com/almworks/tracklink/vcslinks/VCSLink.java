/*
 * Links an issue-tracker artifact to a file and a pair of revisions, and renders that link as
 * styled text chunks. The chunks are the old revision, an arrow, the new revision, a space and
 * then the artifact's ID. Either revision may be null, and it then shows as empty text. The
 * artifact cannot be null, because getText reads its ID. toString joins the same chunks into one
 * string.
 */
package com.almworks.tracklink.vcslinks;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.psi.PsiFile;
import com.intellij.usages.TextChunk;

import java.awt.Color;
import java.awt.Font;

public class VCSLink {
  private final ArtifactInfo myArtifactInfo;
  private final PsiFile myFile;
  private final VcsFileRevision myOldRevision;
  private final VcsFileRevision myNewRevision;

  public VCSLink(ArtifactInfo artifactInfo, PsiFile file, VcsFileRevision oldRevision, VcsFileRevision newRevision) {
    myArtifactInfo = artifactInfo;
    myFile = file;
    myOldRevision = oldRevision;
    myNewRevision = newRevision;
  }

  public ArtifactInfo getArtifactInfo() {
    return myArtifactInfo;
  }

  public PsiFile getFile() {
    return myFile;
  }

  public VcsFileRevision getOldRevision() {
    return myOldRevision;
  }

  public VcsFileRevision getNewRevision() {
    return myNewRevision;
  }

  public TextChunk[] getText() {
    // Example: old revision 12, new revision 15 and artifact ID 42 give the chunks "12", "-->",
    // "15", " " and "42", each with its own colours.
    return new TextChunk[] {
      new TextChunk(new TextAttributes(Color.DARK_GRAY, Color.WHITE, null, null, Font.BOLD),
        myOldRevision != null ? myOldRevision.getRevisionNumber().asString() : ""),
      new TextChunk(new TextAttributes(Color.BLACK, Color.YELLOW.brighter(), Color.WHITE, null, Font.BOLD), "-->"),
      new TextChunk(new TextAttributes(Color.DARK_GRAY, Color.WHITE, null, null, Font.BOLD),
        myNewRevision != null ? myNewRevision.getRevisionNumber().asString() : ""),
      new TextChunk(new TextAttributes(), " "),
      new TextChunk(new TextAttributes(Color.PINK.darker(), Color.WHITE.brighter(), null, null, Font.BOLD),
        myArtifactInfo.getPresentation(GenericKeys.ID))
    };
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // The chunks are rebuilt on each call, so the string reflects the artifact's ID presentation
    // at the time of the call.
    TextChunk[] text = getText();
    for (int i = 0; i < text.length; i++) {
      sb.append(text[i]);
    }
    return sb.toString();
  }
}
