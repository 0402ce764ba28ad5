/*
 * Older string-only form of a cached link that keeps the issue URL, file URL, date and change type
 * all as text. Two instances are equal when all four strings match, with null matching null.
 */
package com.almworks.tracklink.vcslinks.cache.impl;

import com.intellij.openapi.util.Comparing;

@Deprecated
class VirtualFileRevisionFields implements Comparable<VirtualFileRevisionFields> {
  private final String myUrlStr;
  private final String myFileUrlStr;
  private final String myDateStr;
  private final String myDifferenceStr;

  public VirtualFileRevisionFields(String urlStr, String fileURLStr, String dateStr, String differenceStr) {
    myUrlStr = urlStr;
    myFileUrlStr = fileURLStr;
    myDateStr = dateStr;
    myDifferenceStr = differenceStr;
  }

  public String getUrlStr() {
    return myUrlStr;
  }

  public String getFileUrlStr() {
    return myFileUrlStr;
  }

  public String getDateStr() {
    return myDateStr;
  }

  public String getDifferenceStr() {
    return myDifferenceStr;
  }

  /**
   * Combines all four strings with multiplier 29, covering the same fields equals checks.
   */
  public int hashCode() {
    int result = Comparing.hashcode(myUrlStr);
    result = result * 29 + Comparing.hashcode(myFileUrlStr);
    result = result * 29 + Comparing.hashcode(myDateStr);
    result = result * 29 + Comparing.hashcode(myDifferenceStr);
    return result;
  }

  public boolean equals(Object obj) {
    if (obj instanceof VirtualFileRevisionFields) {
      VirtualFileRevisionFields vfr = (VirtualFileRevisionFields)obj;
      return Comparing.strEqual(myUrlStr, vfr.myUrlStr) &&
        Comparing.strEqual(myFileUrlStr, vfr.myFileUrlStr) &&
        Comparing.strEqual(myDateStr, vfr.myDateStr) &&
        Comparing.strEqual(myDifferenceStr, vfr.myDifferenceStr);
    }
    return false;
  }

  /**
   * Equal instances give 0. Otherwise it compares the date, the issue URL, the file URL and then
   * the change type, each as text. Any field that is null on either side is skipped. Because the
   * order is textual, a date string "10" sorts before "9".
   */
  public int compareTo(VirtualFileRevisionFields other) {
    if (equals(other)) return 0;
    if (myDateStr != null && other.getDateStr() != null) {
      int i = myDateStr.compareTo(other.getDateStr());
      if (i != 0) return i;
    }
    if (myUrlStr != null && other.getUrlStr() != null) {
      int i = myUrlStr.compareTo(other.getUrlStr());
      if (i != 0) return i;
    }
    if (myFileUrlStr != null && other.getFileUrlStr() != null) {
      int i = myFileUrlStr.compareTo(other.getFileUrlStr());
      if (i != 0) return i;
    }
    if (myDifferenceStr != null && other.getDifferenceStr() != null) {
      int i = myDifferenceStr.compareTo(other.getDifferenceStr());
      if (i != 0) return i;
    }
    return 0;
  }
}
