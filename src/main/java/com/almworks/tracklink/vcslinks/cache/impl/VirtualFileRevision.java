/*
 * Immutable record of one file's change in a commit: the file, the commit's shortened comment, its
 * date and the kind of change. getBytes and fromBytes convert it to and from a revision-store
 * record. The record holds the file URL, the description, the date as a long and the change type's
 * display name, in that order. Equality uses file, date and type but ignores the description, and
 * compareTo sorts by file URL, then newest first, then by kind of change.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.almworks.tracklink.codelinks.cache.impl.DataInputStream;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.VCSUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.vcs.checkin.DifferenceType;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class VirtualFileRevision implements Comparable<VirtualFileRevision> {

  private final VirtualFile myVirtualFile;
  private final String myDescription;
  private final Date myDate;
  private final DifferenceType myDifferenceType;

  private static final Date ZERO_DATE = new Date(0);

  public VirtualFileRevision(VirtualFile virtualFile, String description, Date date, DifferenceType differenceType) {
    myVirtualFile = virtualFile;
    myDescription = description;
    myDate = date;
    myDifferenceType = differenceType;
  }

  /**
   * Kept for callers that have no description; it stores an empty one.
   */
  @Deprecated
  public VirtualFileRevision(VirtualFile virtualFile, Date date, DifferenceType differenceType) {
    this(virtualFile, "", date, differenceType);
  }

  public VirtualFile getVirtualFile() {
    return myVirtualFile;
  }

  public Date getDate() {
    return myDate;
  }

  @Nullable
  public String getUser() {
    return null;
  }

  public String getDescription() {
    return myDescription;
  }

  public DifferenceType getDifferenceType() {
    return myDifferenceType;
  }

  public String toString() {
    return "VirtualFileRevision [" + myVirtualFile + ", " + myDate + ", " + myDifferenceType + "]";
  }

  /**
   * Hashes the file's URL, while equals compares the file objects themselves.
   */
  public int hashCode() {
    int result = Comparing.hashcode(myVirtualFile == null ? null : myVirtualFile.getUrl());
    result = result * 29 + Comparing.hashcode(myDate);
    result = result * 29 + Comparing.hashcode(myDifferenceType);
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj instanceof VirtualFileRevision) {
      VirtualFileRevision vfr = (VirtualFileRevision)obj;
      return Comparing.equal(getVirtualFile(), vfr.getVirtualFile()) &&
        Comparing.equal(getDate(), vfr.getDate()) &&
        Comparing.equal(getDifferenceType(), vfr.getDifferenceType());
    }
    return false;
  }

  /**
   * A missing file counts as an empty URL and a missing date as the epoch. Dates compare in
   * reverse, so for one URL a change at 20 ms sorts before one at 10 ms. Ties fall to order:
   * inserted, modified, deleted, then anything else.
   */
  public int compareTo(VirtualFileRevision o) {
    String url1 = myVirtualFile == null ? "" : myVirtualFile.getUrl();
    String url2 = o.getVirtualFile() == null ? "" : o.getVirtualFile().getUrl();
    int diff = url1.compareTo(url2);
    if (diff != 0) return diff;
    Date date1 = Utils.notNull(myDate, ZERO_DATE);
    Date date2 = Utils.notNull(o.getDate(), ZERO_DATE);
    diff = date1.compareTo(date2);
    if (diff != 0) return -diff;
    int type1 = order(myDifferenceType);
    int type2 = order(o.getDifferenceType());
    if (type1 < type2) return -1;
    if (type1 > type2) return 1;
    return 0;
  }

  private int order(DifferenceType type) {
    if (type == DifferenceType.INSERTED) return 1;
    if (type == DifferenceType.MODIFIED) return 2;
    if (type == DifferenceType.DELETED) return 3;
    return 4;
  }

  /**
   * Reads fields in exactly the order getBytes writes them. A URL that no longer resolves to a
   * valid file is replaced by a mock file built from its path and the stored date. Returns null if
   * that also fails or the type name matches none of the four known types.
   */
  @Nullable
  public static VirtualFileRevision fromBytes(byte[] bytes, Project project) {
    DataInputStream dataInputStream = new DataInputStream(bytes);
    String fileUrl = dataInputStream.readString();
    String description = dataInputStream.readString();
    long date = dataInputStream.readLong();
    String strDiffType = dataInputStream.readString();
    VirtualFile virtualFile = VirtualFileManager.getInstance().findFileByUrl(fileUrl);
    if (virtualFile == null || !virtualFile.isValid())
      virtualFile = VCSUtil.createMockVirtualFile(project, VirtualFileManager.extractPath(fileUrl), new Date(date));
    if (virtualFile == null) return null;
    DifferenceType diffType = getDifferenceType(strDiffType);
    if (diffType == null) return null;
    return new VirtualFileRevision(virtualFile, description, new Date(date), diffType);
  }

  /**
   * Dereferences the file, the date and the change type, so all three must be set.
   */
  public byte[] getBytes() {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    // An invalid file keeps its URL, which fromBytes then resolves through the mock file path.
    String fileUrl = myVirtualFile.getUrl();
    long date = myDate.getTime();
    try {
      DataInputStream.writeString(outputStream, fileUrl);
      DataInputStream.writeString(outputStream, myDescription);
      DataInputStream.writeLong(outputStream, date);
      DataInputStream.writeString(outputStream, myDifferenceType.getDisplayName());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return outputStream.toByteArray();
  }

  /**
   * Maps a stored display name back to DELETED, INSERTED, MODIFIED or NOT_CHANGED. Returns null
   * for null or for any other string.
   */
  @Nullable
  private static DifferenceType getDifferenceType(String attributeValue) {
    if (attributeValue == null) return null;
    if (Comparing.strEqual(DifferenceType.DELETED.getDisplayName(), attributeValue)) return DifferenceType.DELETED;
    if (Comparing.strEqual(DifferenceType.INSERTED.getDisplayName(), attributeValue)) return DifferenceType.INSERTED;
    if (Comparing.strEqual(DifferenceType.MODIFIED.getDisplayName(), attributeValue)) return DifferenceType.MODIFIED;
    if (Comparing.strEqual(DifferenceType.NOT_CHANGED.getDisplayName(), attributeValue)) return DifferenceType.NOT_CHANGED;
    return null;
  }
}
