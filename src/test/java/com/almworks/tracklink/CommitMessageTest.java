/*
 * Small helpers build an applied IssueLinkModel with one link type, issue infos with status OK,
 * and checkin options. The tests check three things: getVisualID turning an issue URL back into
 * text the pattern matches, CommentMaker composing one-line and multi-line commit messages, and
 * CommentParser collecting the URLs from a message.
 */
package com.almworks.tracklink;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.vcslinks.comments.CommentMaker;
import com.almworks.tracklink.vcslinks.comments.CommentParser;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** How link types turn issues into ids for a commit message, and commit messages back into issue URLs. */
public class CommitMessageTest {
  static final String BUG_URL = "http://bugs.example.org/show_bug.cgi?id=";

  /**
   * Types added to the pending list take effect only through apply, so callers get a model whose
   * active types already include this one.
   */
  static IssueLinkModel model(String pattern, String replacement) {
    IssueLinkModel model = new IssueLinkModel();
    model.getPendingReferenceTypes().add(new CodeLinkType(pattern, replacement));
    model.apply();
    return model;
  }

  static ArtifactInfo info(String url, String summary) {
    return CachesTest.info(url, ArtifactInfoStatus.OK, summary);
  }

  static CheckinOptions options(boolean replace, boolean multiline, boolean summary, int columns) {
    CheckinOptions options = new CheckinOptions();
    options.myReplaceUserComment = replace;
    options.myAllowMultiline = multiline;
    options.myIncludeSummary = summary;
    options.myMaximumColumns = columns;
    return options;
  }

  @Test
  public void visualIdIsTheInverseOfTheLinkPattern() {
    CodeLinkType type = new CodeLinkType("bug#(\\d+)", BUG_URL + "$1");
    // BUG_URL + "42" matches the replacement with $1 = 42, so the pattern's group is filled back
    // in to give bug#42. An address with another prefix gives null.
    assertEquals("bug#42", type.getVisualID(BUG_URL + "42"));
    assertNull(type.getVisualID("http://elsewhere.org/42"));
    // a pattern with wildcards outside its group cannot be inverted
    assertNull(new CodeLinkType("bug\\s*#?(\\d+)", BUG_URL + "$1").getVisualID(BUG_URL + "42"));
    // so can an alternative outside any group
    assertNull(new CodeLinkType("bug#(\\d+)|issue", BUG_URL + "$1").getVisualID(BUG_URL + "42"));
  }

  @Test
  public void oneLineMessageKeepsTheUserCommentAndFitsTheColumns() {
    IssueLinkModel model = model("bug#(\\d+)", BUG_URL + "$1");
    List<ArtifactInfo> infos = Arrays.asList(info(BUG_URL + "1", "Crash on start"), info(BUG_URL + "2", "Slow"));
    String message = new CommentMaker("fixed", infos, model, options(false, false, true, 200)).getMessage();
    // With replace off, the user's text comes first, then the ids joined by commas, then the
    // summaries in parentheses separated by semicolons. With replace on and summaries off, only
    // the id remains.
    assertEquals("fixed bug#1,bug#2 (Crash on start; Slow)", message);
    message = new CommentMaker("fixed", infos.subList(0, 1), model, options(true, false, false, 200)).getMessage();
    assertEquals("bug#1", message);
  }

  @Test
  public void multiLineMessageCutsLongSummaries() {
    IssueLinkModel model = model("bug#(\\d+)", BUG_URL + "$1");
    List<ArtifactInfo> infos = Collections.singletonList(info(BUG_URL + "7", "A summary much longer than the line"));
    String message = new CommentMaker("msg", infos, model, options(false, true, true, 20)).getMessage();
    // The user's text keeps its own line. The next line holds the id and a summary shortened to
    // suit the 20-column limit, with "... " marking the cut.
    assertEquals("msg\nbug#7 A summary m... ", message);
  }

  @Test
  public void commentParserFindsTheUrlsOfEveryLinkType() {
    IssueLinkModel model = model("bug#(\\d+)", BUG_URL + "$1");
    model.getPendingReferenceTypes().add(new CodeLinkType("([A-Z]{2,}-\\d+)", "http://jira.example.org/browse/$1"));
    model.apply();
    List<String> urls = new CommentParser("fixes bug#3 and AB-12, see bug#4", model).getUrls();
    // The URLs come out as all matches of the first link type in text order, then those of the
    // second, the same grouping CodeParserTest sees.
    assertEquals(Arrays.asList(BUG_URL + "3", BUG_URL + "4", "http://jira.example.org/browse/AB-12"), urls);
  }
}
