/*
 * Checks that CodeParser reports a range for each match of each applied link type, with the
 * matched text and the URL built from the replacement, and that shift moves the offsets.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.codelinks.highlight.URLTextRange;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CodeParserTest {
  @Test
  public void rangesGiveTheMatchAndTheUrlOfEachLinkTypeAndShift() {
    IssueLinkModel model = CommitMessageTest.model("bug#(\\d+)", "http://b.org/$1");
    model.getPendingReferenceTypes().add(new CodeLinkType("([A-Z]{2,}-\\d+)", "http://j.org/browse/$1"));
    model.apply();
    List<String> found = new ArrayList<String>();
    for (URLTextRange range : new CodeParser(model).getRanges("see bug#12, AB-3 and bug#7")) {
      range.shift(100);
      found.add(range.getStartOffset() + "-" + range.getEndOffset() + " " + range.getCodeLink().getCodeFragment() + " " + range.getURL());
    }
    // In the raw text the matches lie at 4-10, 21-26 and 12-16; the shift adds 100. The ranges
    // come grouped by link type, in the order the types were added, and not by position in the
    // text.
    assertEquals("[104-110 bug#12 http://b.org/12, 121-126 bug#7 http://b.org/7, 112-116 AB-3 http://j.org/browse/AB-3]", found.toString());
  }
}
