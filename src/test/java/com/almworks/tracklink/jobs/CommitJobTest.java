/*
 * Makes commits through the host's commit dialog with a tracker connected and one file changed
 * before each test. The helpers open the dialog on the event queue, set the link box and the
 * message, and press OK; when linking, the Link Issues dialog then decides the message.
 * lastMessage reads the newest commit message, and tests poll it with waitFor rather than reading
 * it once.
 */
package com.almworks.tracklink.jobs;

import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextArea;

import idea.standin.HostFixture;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static idea.standin.HostFixture.edt;
import static idea.standin.HostFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The commit dialog's box opens the link-to-issues dialog, whose choice makes the commit message. */
public class CommitJobTest {
  @Rule
  public HostFixture f = new HostFixture();

  @Before
  public void changeAFile() throws Exception {
    f.history();
    f.startTracker();
    f.start();
    // Waiting until the dashboard lists one collection makes sure the tracker's data is loaded
    // before any commit; writing Shop.java afterwards gives the commit a change.
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return f.dashboard().myIssueTableModel.getCollectionSize() == 1;
      }
    });
    HostFixture.write(new File(f.project, "src/Shop.java"), "class Shop {}\n");
  }

  /** Opens the commit dialog with the box ticked and the message, confirms it, and gives the link dialog. */
  JDialog commit(final String message) throws Exception {
    commit(message, true);
    return HostFixture.dialog("Link Issues");
  }

  /** Opens the commit dialog, sets the box and the message, and confirms it; gives whether the box was ticked when it opened. */
  boolean commit(final String message, final boolean link) throws Exception {
    // Queued with later so this thread can go on to find the dialog by its title while the dialog
    // is open.
    HostFixture.later(new Runnable() {
      public void run() {
        f.host.getVcs().showCommitDialog();
      }
    });
    JDialog dialog = HostFixture.dialog("Commit Changes");
    final JCheckBox box = HostFixture.find(dialog, JCheckBox.class).get(0);
    // The second text area of the commit dialog is the one that holds the commit message.
    final JTextArea area = HostFixture.find(dialog, JTextArea.class).get(1);
    boolean ticked = edt(new Callable<Boolean>() {
      public Boolean call() {
        // The box's state is read before it is changed, so callers learn how the dialog opened;
        // the restart test relies on this.
        boolean ticked = box.isSelected();
        box.setSelected(link);
        area.setText(message);
        return ticked;
      }
    });
    HostFixture.click(dialog, "OK");
    return ticked;
  }

  String lastMessage() throws Exception {
    return f.host.getVcs().git("log", "-1", "--format=%B").trim();
  }

  @Test
  public void theChosenIssuesAreNamedInTheCommitMessage() throws Exception {
    JDialog links = commit("Tidy up");
    // the dialog starts with the issues worked on, of which there are none; the filter shows them all
    final javax.swing.JToggleButton filter = HostFixture.find(links, javax.swing.JToggleButton.class).get(0);
    edt(new Callable<Object>() {
      public Object call() {
        filter.doClick();
        return null;
      }
    });
    final JTable table = HostFixture.find(links, JTable.class).get(0);
    edt(new Callable<Object>() {
      public Object call() {
        for (int row = 0; row < table.getRowCount(); row++) {
          // Ticks the first column of the row whose second column is "2", choosing that issue to
          // link.
          if ("2".equals(table.getValueAt(row, 1)))
            table.setValueAt(Boolean.TRUE, row, 0);
        }
        return null;
      }
    });
    HostFixture.click(links, "OK");
    // Expected: the user's text, a newline, then the id and summary, the multi-line form that
    // CommitMessageTest checks for CommentMaker.
    assertEquals("Tidy up\nbug#2 Crash on empty cart", waitFor(new Callable<String>() {
      public String call() throws Exception {
        return lastMessage().startsWith("Tidy up") ? lastMessage() : null;
      }
    }));
  }

  @Test
  public void theLinkBoxKeepsTheUsersChoiceAcrossARestart() throws Exception {
    // The box opens ticked on a fresh host. Unticking it here must be remembered, so after the
    // restart the box is expected to open unticked.
    assertTrue(commit("Without links", false));
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return lastMessage().equals("Without links");
      }
    });
    f.restart();
    HostFixture.write(new File(f.project, "src/Shop.java"), "class Shop { }\n");
    assertFalse(commit("Still without", false));
  }

  @Test
  public void cancellingTheLinkDialogCommitsNothing() throws Exception {
    JDialog links = commit("Not yet");
    HostFixture.click(links, "Cancel");
    // There is no event to wait for, so after a fixed pause the newest commit must still be the
    // one already at the head before the test.
    Thread.sleep(500);
    assertEquals("Fix the crash, bug#2", lastMessage());
  }
}
