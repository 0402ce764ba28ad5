/*
 * Diff content built from one stored revision of a file. The revision's bytes become the text, the
 * file's type is passed in for highlighting, and getFile returns the given virtual file.
 */
package com.almworks.tracklink.vcslinks;

import com.intellij.openapi.diff.SimpleContent;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.vcs.history.VcsFileRevision;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

public class CustomDiffContent extends SimpleContent {
  private VirtualFile myFile;
  private VcsFileRevision myFileRevision;

  /**
   * Fails with IOException when the revision content cannot be read, in which case no object is
   * created.
   */
  public CustomDiffContent(VirtualFile file, VcsFileRevision fileRevision) throws IOException {
    // The bytes are decoded with the file's own charset.
    super(new String(fileRevision.getContent(), file.getCharset()), FileTypeManager.getInstance().getFileTypeByFile(file));
    myFile = file;
    myFileRevision = fileRevision;
  }

  @Override
  public VirtualFile getFile() {
    return myFile; 
  }

  /**
   * Returns the revision's content.
   */
  @Override
  public String getText() {
    return super.getText();
  }


}
