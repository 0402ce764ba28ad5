/*
 * Supplies the two read-only table columns for a list of CodeLinkType entries: the search pattern
 * and its replacement template. Both column headers come from the string bundle.
 */
package com.almworks.tracklink.codelinks;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.util.ui.ColumnInfo;

import org.jetbrains.annotations.NonNls;

public class CodeLinkTypeColumns {
  private static final ColumnInfo<CodeLinkType, String> LINK_PATTERN =
    new ColumnInfo<CodeLinkType, String>(StringBundle.get("settings.table.pattern")) {
      public String valueOf(CodeLinkType refType) {
        return refType.getPatternString();
      }

      // A sample of a long pattern, which the table uses to size the pattern column's width.
      @NonNls
      public String getMaxStringValue() {
        return "bug\\s*(id:)?\\s*#?(\\d{4,8})\\b";
      }
    };

  private static final ColumnInfo<CodeLinkType, String> REPLACEMENT_STRING =
    new ColumnInfo<CodeLinkType, String>(StringBundle.get("settings.table.replacement")) {
      public String valueOf(CodeLinkType refType) {
        return refType.getReplacePattern();
      }
    };

  /**
   * Returns a new array on each call, with the pattern column first.
   */
  public static ColumnInfo[] getColumnInfos() {
    return new ColumnInfo[] {LINK_PATTERN, REPLACEMENT_STRING};
  }
}
