/*
 * Pins the string helpers in Utils: tracker URLs are cut down to a base with a scheme, three bad
 * inputs are rejected with MalformedURLException, stack traces are found in HTML descriptions and
 * turned into plain text, and issue ids are taken from URLs and project keys.
 */
package com.almworks.util;

import com.almworks.tracklink.util.Utils;

import java.net.MalformedURLException;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilsTest {
  @Test
  public void trackerUrlsAreNormalizedToTheirBase() throws MalformedURLException {
    // Surrounding spaces are trimmed and http is added when no scheme is given; the script name
    // and query are dropped, keeping the path up to its folder.
    assertEquals("http://bugs.example.org/bugzilla/", Utils.normalizeBugzillaURL(" bugs.example.org/bugzilla/show_bug.cgi?id=5 "));
    assertEquals("https://jira.example.org/", Utils.normalizeJIRAURL("https://jira.example.org/browse/AB-1"));
    // An empty string, a scheme with no host, and an unknown scheme must each throw.
    for (String bad : new String[] {"", "ftp:/", "foo://x"}) {
      try {
        Utils.normalizeBugzillaURL(bad);
        fail(bad);
      } catch (MalformedURLException e) {
        // the user's mistake is reported
      }
    }
  }

  @Test
  public void stackTracesAreFoundInHtmlDescriptions() {
    String html = "Crash:<br>java.lang.NullPointerException<br>  at a.B.c(B.java:1)<br>  at a.B.main(B.java:9)<br>";
    assertTrue(Utils.hasStackTrace(html));
    // Each br becomes a newline and the spaces before at become a tab; the text before the
    // exception name is dropped.
    assertEquals("java.lang.NullPointerException\n\tat a.B.c(B.java:1)\n\tat a.B.main(B.java:9)", Utils.extractStackTrace(html).trim());
    assertFalse(Utils.hasStackTrace("no trace here"));
    String oneFrame = "Crash:<br>java.lang.NullPointerException<br>  at a.B.c(B.java:1)<br>";
    // A single frame is enough to count as a trace.
    assertTrue(Utils.hasStackTrace(oneFrame));
    assertTrue(Utils.extractStackTrace(oneFrame).endsWith("NullPointerException\n\tat a.B.c(B.java:1)"));
  }

  @Test
  public void idsAreTakenFromUrlsAndKeys() {
    // For a query URL the id parameter's value is the id; for a browse path it is the last
    // segment.
    assertEquals("42", Utils.getHackedID("http://b.org/show_bug.cgi?id=42"));
    assertEquals("AB-7", Utils.getHackedID("http://j.org/browse/AB-7"));
    // The numeric id is the number after the dash of a key.
    assertEquals(12, Utils.getNumericID("ABC-12"));
    try {
      Utils.getNumericID("A-12");
      fail();
    } catch (NumberFormatException e) {
      // one capital letter is no project key
    }
  }
}
