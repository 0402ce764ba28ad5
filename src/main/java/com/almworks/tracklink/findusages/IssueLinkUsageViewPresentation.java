/*
 * Usage-view presentation for issue-link searches: the new-tab choice comes from the caller, and
 * the tab text and usage labels come from the string bundle.
 */
package com.almworks.tracklink.findusages;

import com.almworks.tracklink.util.StringBundle;
import com.intellij.usages.UsageViewPresentation;

public class IssueLinkUsageViewPresentation extends UsageViewPresentation {
  public IssueLinkUsageViewPresentation(boolean openInNewTab) {
    setOpenInNewTab(openInNewTab);
    setCodeUsagesString(StringBundle.get("UsageViewPresentation.CodeUsagesString"));
    setTabText(StringBundle.get("UsageViewPresentation.TabText"));
    setUsagesWord(StringBundle.get("UsageViewPresentation.UsagesWord"));
  }
}
