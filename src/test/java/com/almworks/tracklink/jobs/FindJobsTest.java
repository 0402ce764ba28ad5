/*
 * Exercises finding an issue's links. find() starts a search from an editor action, from the
 * search-by-id action or from the tracker. It then toggles check boxes in the Find Issue Links
 * dialog, confirms it, and polls the host's selected usage view for results, given as sorted code
 * or vcs strings with the file name. Before each test the fixture builds a two-commit git history
 * whose second message names bug#2, then starts the tracker and the host and opens Shop.java.
 * ticked records which boxes were selected when the dialog showed, so tests can check that choices
 * persist across restart(). defaultChoices puts the application-wide find settings back after each
 * test.
 */
package com.almworks.tracklink.jobs;

import com.almworks.tracklink.findusages.CodeLinkUsage;
import com.almworks.tracklink.findusages.FindUsagesActionUtil;
import com.almworks.tracklink.findusages.FindUsagesSettings;
import com.almworks.tracklink.findusages.VCSLinkUsage;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.usages.Usage;
import com.intellij.usages.impl.UsageViewImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;

import idea.standin.HostFixture;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

import static idea.standin.HostFixture.edt;
import static idea.standin.HostFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Finding an issue's links in code and commit messages, and the diff of a linked change. */
public class FindJobsTest {
  @Rule
  public HostFixture f = new HostFixture();
  VirtualFile shop;
  JTextArea area;

  @Before
  public void open() throws Exception {
    // The git history is made before start() opens the project; the tests rely on its commit
    // naming bug#2.
    f.history();
    f.startTracker();
    f.start();
    area = f.openEditor("src/Shop.java");
    shop = f.host.getFiles().findFile(new File(f.project, "src/Shop.java"));
  }

  /** The find dialog's boxes that were ticked when it last showed. */
  List<String> ticked = new ArrayList<String>();

  /** Runs the action later, clicks the named boxes, confirms the find dialog, and gives the usages shown, by kind and file. */
  List<String> find(final String actionId, final String... boxes) throws Exception {
    // Runs later because each path ends in a modal dialog that this thread must stay free to
    // drive; a null actionId makes the tracker ask the IDE to find bug#2's URL.
    HostFixture.later(new Runnable() {
      public void run() {
        if (actionId == null)
          f.trackerApp().findInIde(java.util.Collections.singletonList(HostFixture.BUG + "2"));
        else
          f.host.getActions().perform(actionId, area, null);
      }
    });
    // Only the search action first asks for an issue id, typed into that dialog's first text
    // field.
    if ("Tracklink.Search".equals(actionId)) {
      final javax.swing.JDialog input = HostFixture.dialog("Find Issue by ID");
      edt(new Callable<Object>() {
        public Object call() {
          HostFixture.find(input, JTextField.class).get(0).setText("bug#2");
          return null;
        }
      });
      HostFixture.click(input, "OK");
    }
    final javax.swing.JDialog dialog = HostFixture.dialog("Find Issue Links");
    edt(new Callable<Object>() {
      public Object call() {
        // Cleared on each call, so ticked reflects only the latest dialog, and it is recorded
        // before the clicks below toggle anything.
        ticked.clear();
        for (javax.swing.JCheckBox box : HostFixture.find(dialog, javax.swing.JCheckBox.class)) {
          if (box.isSelected())
            ticked.add(box.getText());
          // doClick toggles: naming a ticked box unticks it, and naming an unticked one ticks it.
          if (java.util.Arrays.asList(boxes).contains(box.getText()))
            box.doClick();
        }
        return null;
      }
    });
    HostFixture.click(dialog, "Find");
    return waitFor(new Callable<List<String>>() {
      public List<String> call() {
        UsageViewImpl view = (UsageViewImpl) f.host.getFind().getSelectedUsageView();
        // Null keeps polling until the host has a selected usage view.
        if (view == null)
          return null;
        List<String> result = new ArrayList<String>();
        for (Usage usage : view.getUsages())
          result.add((usage instanceof CodeLinkUsage ? "code " + ((CodeLinkUsage) usage).getFile().getName() : usage instanceof VCSLinkUsage ? "vcs " + ((VCSLinkUsage) usage).getFile().getName() : usage.toString()));
        // Sorted so the result does not depend on the order in which usages were found.
        Collections.sort(result);
        return result;
      }
    });
  }

  @Test
  public void theIssuesLinksInCodeAndCommitsAreFoundAndGroupedByKind() throws Exception {
    edt(new Callable<Object>() {
      public Object call() {
        area.setCaretPosition(area.getText().indexOf("bug#2") + 1);
        return null;
      }
    });
    // One code link and one commit message name bug#2, and both usages are reported on Shop.java.
    assertEquals("[code Shop.java, vcs Shop.java]", find("Tracklink.FindIssueLinks").toString());
    final UsageViewImpl view = (UsageViewImpl) f.host.getFind().getSelectedUsageView();
    // Grouping adds a node per link kind; the wait reads the tree rows as text.
    HostFixture.click(view.getComponent(), "Group by link kind");
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return treeText(view).contains("Links in code") && treeText(view).contains("Links in commit messages");
      }
    });
  }

  @Test
  public void theFindChoicesAndTheGroupingSurviveARestart() throws Exception {
    // Unticking commit messages limits the find to code; Open in a new tab is toggled too.
    assertEquals("[code Shop.java]", find("Tracklink.Search", "Links in commit messages", "Open in a new tab").toString());
    HostFixture.click(f.host.getFind().getSelectedUsageView().getComponent(), "Group by link kind");
    // Grouping is switched on in the old view, and the view after the restart must still show the
    // kind nodes.
    f.restart();
    // Naming the commit box again ticks it back, so this find returns both kinds, while ticked
    // holds the state shown before that click.
    assertEquals("[code Shop.java, vcs Shop.java]", find("Tracklink.Search", "Links in commit messages").toString());
    // Removed so the comparison ignores whether that box was ticked.
    ticked.remove("Read the version history again");
    // Only the code box was ticked when the dialog opened, so the earlier untick survived the
    // restart.
    assertEquals("[Links in code comments]", ticked.toString());
    final UsageViewImpl view = (UsageViewImpl) f.host.getFind().getSelectedUsageView();
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return treeText(view).contains("Links in code");
      }
    });
    // choices made after a restart are kept too
    f.restart();
    // No boxes named: this find only records what the dialog shows after the second restart.
    find("Tracklink.Search");
    ticked.remove("Read the version history again");
    assertEquals("[Links in code comments, Links in commit messages]", ticked.toString());
  }

  /** The find dialog's choices are the application's, which a test's restart does not end. */
  @After
  public void defaultChoices() {
    // A fresh FindUsagesSettings puts the shared defaults back so later tests start from them.
    FindUsagesActionUtil.setDefaultFindUsagesSettings(new FindUsagesSettings());
  }

  @Test
  public void aDoubleClickOnALinkedCommitShowsItsDiffAndOnACodeLinkOpensTheFile() throws Exception {
    edt(new Callable<Object>() {
      public Object call() {
        area.setCaretPosition(area.getText().indexOf("bug#2") + 1);
        return null;
      }
    });
    find("Tracklink.FindIssueLinks");
    final UsageViewImpl view = (UsageViewImpl) f.host.getFind().getSelectedUsageView();
    // The tree must be showing and laid out, or row bounds are empty and the synthetic click
    // misses.
    final JTree tree = waitFor(new Callable<JTree>() {
      public JTree call() {
        JTree tree = HostFixture.find(view.getComponent(), JTree.class).get(0);
        return tree.isShowing() && tree.getWidth() > 0 ? tree : null;
      }
    });
    edt(new Callable<Object>() {
      public Object call() throws Exception {
        // the code link was found while its file was open; it still opens the file once the tab is closed
        f.host.getEditors().closeFile(shop);
        // Double-clicks each row whose node holds a Usage, that is each found link, and skips
        // group nodes.
        for (int row = 0; row < tree.getRowCount(); row++) {
          if (((javax.swing.tree.DefaultMutableTreeNode) tree.getPathForRow(row).getLastPathComponent()).getUserObject() instanceof Usage) {
            tree.setSelectionRow(row);
            java.awt.Rectangle r = tree.getRowBounds(row);
            // Click count 2 with button 1 at a point inside the row makes a double click.
            MouseEvent click = new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 5, r.y + 3, 2, false, MouseEvent.BUTTON1);
            tree.dispatchEvent(click);
          }
        }
        return null;
      }
    });
    // Double-clicking the commit usage must open the host's diff window.
    JFrame diff = waitFor(new Callable<JFrame>() {
      public JFrame call() {
        return f.host.getVcs().getDiffWindow();
      }
    });
    List<JTextArea> sides = HostFixture.find(diff.getContentPane(), JTextArea.class);
    // The second text area holds the changed text, with the fix's added line.
    assertTrue(sides.get(1).getText().contains("// checked"));
    // the code link's usage is its whole comment
    JTextArea reopened = waitFor(new Callable<JTextArea>() {
      public JTextArea call() {
        return f.host.getEditors().isFileOpen(shop) ? f.host.getEditors().getEditor(shop).getTextArea() : null;
      }
    });
    // The caret goes to the start of the comment that holds the link, not to bug#2 itself.
    assertEquals(reopened.getText().indexOf("// crash fixed: bug#2"), reopened.getCaretPosition());
  }

  @Test
  public void searchByIdAndTheTrackerFindTheSameLinks() throws Exception {
    assertEquals("[code Shop.java, vcs Shop.java]", find("Tracklink.Search").toString());
    // null lets the tracker start the find, which must give the same usages as the search by id.
    assertEquals("[code Shop.java, vcs Shop.java]", find(null).toString());
  }

  @Test
  public void theLastChangeOfAFileShowsInTheDiffWindow() throws Exception {
    // a file committed once has no change to show
    HostFixture.write(new File(f.project, "src/Once.java"), "class Once {}\n");
    // Committed through the host's git in the project; refreshFiles lets the host see the new file
    // before findFile.
    f.host.getVcs().git("add", "src/Once.java");
    f.host.getVcs().git("commit", "-q", "-m", "Once");
    f.host.getWindow().refreshFiles();
    showLastChange(f.host.getFiles().findFile(new File(f.project, "src/Once.java")));
    // Checked right after the action returns, with no wait.
    assertEquals(null, f.host.getVcs().getDiffWindow());
    // A third commit appends // third, so Shop.java's last change is this one rather than the
    // bug#2 fix.
    HostFixture.write(new File(f.project, "src/Shop.java"), HostFixture.read(new File(f.project, "src/Shop.java")) + "// third\n");
    f.host.getVcs().git("commit", "-q", "-a", "-m", "Third");
    showLastChange(shop);
    JFrame diff = waitFor(new Callable<JFrame>() {
      public JFrame call() {
        return f.host.getVcs().getDiffWindow();
      }
    });
    List<JTextArea> sides = HostFixture.find(diff.getContentPane(), JTextArea.class);
    // Side 0 shows the current text with // third, and side 1 the version before this commit,
    // which has the fix's line but not this one.
    assertTrue(sides.get(0).getText().contains("// third"));
    assertTrue(sides.get(1).getText().contains("// checked") && !sides.get(1).getText().contains("// third"));
  }

  /**
   * Selects the file in the project tree and runs the action with that tree as context, asserting
   * that the action ran.
   */
  void showLastChange(final VirtualFile file) throws Exception {
    assertTrue(edt(new Callable<Boolean>() {
      public Boolean call() {
        f.host.getWindow().selectFile(file);
        return f.host.getActions().perform("Tracklink.ShowLastChange", f.host.getWindow().getFileTree(), null);
      }
    }));
  }

  @Test
  public void cancellingTheFindDialogSearchesNothing() throws Exception {
    HostFixture.later(new Runnable() {
      public void run() {
        f.trackerApp().findInIde(java.util.Collections.singletonList(HostFixture.BUG + "2"));
      }
    });
    HostFixture.click(HostFixture.dialog("Find Issue Links"), "Cancel");
    // A fixed pause, since there is nothing to wait for: no usage view may open in that time.
    Thread.sleep(500);
    assertEquals(null, f.host.getFind().getSelectedUsageView());
  }

  @Test
  public void theIndexOfCommitLinksSurvivesARestart() throws Exception {
    find("Tracklink.Search");
    f.restart();
    com.almworks.tracklink.vcslinks.cache.VCSCache cache = com.almworks.tracklink.util.Utils.getVCSCache(f.host.getProject());
    // The commit-link index is read back after the restart; bug#2's URL must map to one file.
    assertEquals(1, cache.getFiles(HostFixture.BUG + "2", false).size());
  }

  /**
   * Joins the visible rows of every tree in the view, one per line, for substring checks;
   * collapsed children are not included.
   */
  static String treeText(UsageViewImpl view) {
    StringBuilder b = new StringBuilder();
    for (JTree tree : HostFixture.find(view.getComponent(), JTree.class)) {
      for (int i = 0; i < tree.getRowCount(); i++)
        b.append(tree.getPathForRow(i).getLastPathComponent()).append('\n');
    }
    return b.toString();
  }
}
