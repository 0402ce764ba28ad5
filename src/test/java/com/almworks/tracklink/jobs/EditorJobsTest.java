/*
 * Drives the plug-in through an open editor on src/Shop.java. Each test polls through waitFor for
 * highlighters, hint labels or windows, then dispatches mouse and key events or runs plug-in
 * actions by id on the event thread. open() caches the text area and its text. highlighted() and
 * caretAt() use that cached text to turn offsets into link names, so a test that edits the
 * document must refresh it. Highlights are told apart by identity with the static or dynamic
 * attributes object.
 */
package com.almworks.tracklink.jobs;

import com.almworks.tracklink.codelinks.highlight.StyleConstants;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import idea.standin.HostFixture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static idea.standin.HostFixture.BUG;
import static idea.standin.HostFixture.edt;
import static idea.standin.HostFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue links in an open editor. */
public class EditorJobsTest {
  /**
   * Gives each test a fresh project and tracker workspace, and closes the dialogs, the host and
   * the trackers after it.
   */
  @Rule
  public HostFixture f = new HostFixture();
  JTextArea area;
  /**
   * Snapshot of the editor text, used to map highlighter offsets to substrings; it is stale after
   * an edit until reassigned.
   */
  String text;

  @Before
  public void open() throws Exception {
    // The tracker runs before the host starts, and openEditor needs the host, so start() must come
    // before it.
    f.startTracker();
    f.start();
    area = f.openEditor("src/Shop.java");
    text = area.getText();
  }

  /** The text ranges of the highlighters with the attributes. */
  List<String> highlighted(final Object attributes) throws Exception {
    // Reads the highlighters on the event thread; each entry is text@offset, e.g. a highlight over
    // offsets 40 to 45 covering bug#1 gives bug#1@40.
    return edt(new Callable<List<String>>() {
      public List<String> call() {
        List<String> result = new ArrayList<String>();
        VirtualFile file = f.host.getFiles().findFile(new File(f.project, "src/Shop.java"));
        for (RangeHighlighter h : f.host.getEditors().getEditor(file).getHighlighters()) {
          // Compared by reference, so only highlighters using exactly that attributes instance
          // count.
          if (h.getTextAttributes() == attributes)
            result.add(text.substring(h.getStartOffset(), h.getEndOffset()) + "@" + h.getStartOffset());
        }
        return result;
      }
    });
  }

  @Test
  public void linksInCommentsAreHighlightedAndHoveringShowsTheSummary() throws Exception {
    // Built in sorted order, bug#1 before bug#2, to match the sort done on the actual ranges.
    String expected = "[bug#1@" + text.indexOf("bug#1") + ", bug#2@" + text.indexOf("bug#2") + "]";
    assertEquals(expected, waitFor(new Callable<String>() {
      public String call() throws Exception {
        List<String> ranges = highlighted(StyleConstants.STATIC_TEXT_ATTRIBUTES);
        java.util.Collections.sort(ranges);
        // Null keeps waitFor polling until exactly two ranges carry the static attributes.
        return ranges.size() == 2 ? ranges.toString() : null;
      }
    }));
    final Rectangle link = edt(new Callable<Rectangle>() {
      public Rectangle call() throws Exception {
        // Offset +2 lands inside the link rather than on its edge; the bounds give the pixel point
        // for the synthetic mouse move.
        return area.modelToView2D(text.indexOf("bug#1") + 2).getBounds();
      }
    });
    // y + 2 puts the pointer inside the character box rather than on its top edge.
    event(new MouseEvent(area, MouseEvent.MOUSE_MOVED, 0, 0, link.x, link.y + 2, 0, false));
    waitFor(hint("Discount lost"));
    // Control pressed while hovering must switch the hint to the click prompt, give the link the
    // dynamic attributes and set the hand cursor, as checked below.
    event(new KeyEvent(area, KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED));
    waitFor(hint("Click to open"));
    assertEquals("[bug#1@" + text.indexOf("bug#1") + "]", highlighted(StyleConstants.DYNAMIC_TEXT_ATTRIBUTES).toString());
    assertEquals(Cursor.HAND_CURSOR, area.getCursor().getType());
  }

  @Test
  public void editsMoveLinksAndLinksTypedInCommentsAreFound() throws Exception {
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return highlighted(StyleConstants.STATIC_TEXT_ATTRIBUTES).size() == 2;
      }
    });
    // The inserted line is 14 characters long, so every later offset shifts by 14.
    edt(new Callable<Object>() {
      public Object call() throws Exception {
        area.getDocument().insertString(0, "// new: bug#4\n", null);
        // Looked up in the live text, since the cached snapshot's offsets are now 14 too small.
        int broken = area.getText().indexOf("bug#2");
        // Deleting bug leaves #2, which no longer matches, so that highlight must go.
        area.getDocument().remove(broken, 3);
        return null;
      }
    });
    // Refreshes the snapshot so expected offsets and the substrings taken in highlighted() match
    // the edited document.
    text = area.getText();
    assertEquals("[bug#1@" + text.indexOf("bug#1") + ", bug#4@" + text.indexOf("bug#4") + "]", waitFor(new Callable<String>() {
      public String call() throws Exception {
        List<String> ranges = highlighted(StyleConstants.STATIC_TEXT_ATTRIBUTES);
        java.util.Collections.sort(ranges);
        // The bug#4 check skips the earlier state, which also had two ranges but with bug#2.
        return ranges.size() == 2 && ranges.toString().contains("bug#4") ? ranges.toString() : null;
      }
    }));
  }

  /**
   * Condition for waitFor: true once any showing JLabel under the editor window's layered pane
   * contains the text.
   */
  Callable<Boolean> hint(final String text) {
    return new Callable<Boolean>() {
      public Boolean call() {
        for (JLabel label : HostFixture.find(SwingUtilities.getRootPane(area).getLayeredPane(), JLabel.class)) {
          // String.valueOf keeps a label with null text from failing the contains check.
          if (String.valueOf(label.getText()).contains(text) && label.isShowing())
            return true;
        }
        return false;
      }
    };
  }

  /**
   * Dispatches the synthetic event straight to the text area on the event thread, so its listeners
   * run as for a real one.
   */
  void event(final java.awt.AWTEvent e) throws Exception {
    edt(new Callable<Object>() {
      public Object call() {
        area.dispatchEvent(e);
        return null;
      }
    });
  }

  void caretAt(final String link) throws Exception {
    edt(new Callable<Object>() {
      public Object call() {
        // +1 puts the caret inside the link, not before its first character; it uses the cached
        // text, so that text must be refreshed after edits.
        area.setCaretPosition(text.indexOf(link) + 1);
        return null;
      }
    });
  }

  boolean perform(final String id) throws Exception {
    return edt(new Callable<Boolean>() {
      public Boolean call() {
        return f.host.getActions().perform(id, area, null);
      }
    });
  }

  @Test
  public void theLinkOpensInTheTrackerAndTheBrowser() throws Exception {
    caretAt("bug#2");
    // OpenInTracker hands the link's URL to the running tracker, whose log line is what the wait
    // checks.
    assertTrue(perform("Tracklink.OpenInTracker"));
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return f.trackerApp().getLog().contains("Asked to open: [" + BUG + "2]");
      }
    });
    assertTrue(perform("Tracklink.OpenInBrowser"));
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        // The browser script appends each argument plus a newline to browserLog, so exactly one
        // open leaves exactly this content.
        return HostFixture.read(f.browserLog).equals(BUG + "2\n");
      }
    });
  }

  @Test
  public void theTrackerIsStartedWhenTheUserAgrees() throws Exception {
    // With no tracker running, the action must ask before starting one.
    f.trackerApp().exit();
    caretAt("bug#1");
    // Run later because the action blocks in a modal dialog; going through edt would not return
    // until that dialog closed.
    HostFixture.later(new Runnable() {
      public void run() {
        f.host.getActions().perform("Tracklink.OpenInTracker", area, null);
      }
    });
    HostFixture.click(HostFixture.dialog("Start"), "Yes");
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        // trackerApp() stays null until the new tracker is running.
        return f.trackerApp() != null && f.trackerApp().getLog().contains("Asked to open: [" + BUG + "1]");
      }
    });
  }

  @Test
  public void infoPopupShowsTheDescriptionAndDownloads() throws Exception {
    edt(new Callable<Object>() {
      public Object call() throws Exception {
        // Inserted at the start, so text.indexOf finds this comment's bug#3 before the one in the
        // string literal.
        area.getDocument().insertString(0, "// later: bug#3\n", null);
        return null;
      }
    });
    text = area.getText();
    caretAt("bug#3");
    HostFixture.later(new Runnable() {
      public void run() {
        f.host.getActions().perform("Tracklink.ShowIssueInfo", area, null);
      }
    });
    // The popup has no title to match, so it is found as a showing undecorated dialog.
    final JDialog popup = waitFor(new Callable<JDialog>() {
      public JDialog call() {
        for (java.awt.Window w : java.awt.Window.getWindows()) {
          if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isUndecorated())
            return (JDialog) w;
        }
        return null;
      }
    });
    HostFixture.click(popup, "Download");
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        // Download fills the popup's editor pane with the issue's long description, which starts
        // with Bug 3.
        for (JEditorPane pane : HostFixture.find(popup, JEditorPane.class)) {
          if (pane.getText().contains("Bug 3"))
            return true;
        }
        return false;
      }
    });
  }
}
