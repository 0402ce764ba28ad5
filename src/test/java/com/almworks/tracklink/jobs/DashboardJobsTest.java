/*
 * End-to-end tests of the Issues dashboard against a tracker application run by the fixture. rows
 * renders the table model's collections as text such as "Favorites: 1 2\n", and rowsAre wraps that
 * as a condition for waitFor. table, select and perform reach the issue table and run actions on
 * the event thread. The tests cover connecting and restarting, adding and removing collections,
 * starting the tracker, saved issue data, stack traces, filtering, tooltips and following the
 * workspace setting.
 */
package com.almworks.tracklink.jobs;

import com.almworks.tracker.alpha.TrackerApp;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.toolwindow.table.model.ArtifactCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.TableFilteringRow;
import com.almworks.tracklink.toolwindow.table.model.ArtifactInfoRow;
import com.almworks.tracklink.toolwindow.table.view.IssueTableCellRenderer;
import com.almworks.tracklink.util.HTMLViewer;

import java.awt.Component;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import javax.swing.JDialog;
import javax.swing.JTable;

import idea.standin.HostFixture;
import org.junit.Rule;
import org.junit.Test;

import static idea.standin.HostFixture.BUG;
import static idea.standin.HostFixture.edt;
import static idea.standin.HostFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dashboard, its collections, the tracker application and the issue data. */
public class DashboardJobsTest {
  @Rule
  public HostFixture f = new HostFixture();

  /** The dashboard's collections as "name: n n ...", one per line, n for the issue BUG + n. */
  String rows() throws Exception {
    return edt(new Callable<String>() {
      public String call() {
        StringBuilder b = new StringBuilder();
        for (ArtifactCollectionRow row : f.dashboard().myIssueTableModel.getCollections()) {
          b.append(row.getCollectionName()).append(":");
          for (TableFilteringRow child : row.getChildren())
            b.append(' ').append(((ArtifactInfoRow) child).getUrl().substring(BUG.length()));
          b.append('\n');
        }
        return b.toString();
      }
    });
  }

  Callable<Boolean> rowsAre(final String expected) {
    return new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return rows().equals(expected);
      }

      // Describes the condition with both the expected and the current rows; if reading the rows
      // throws, the exception's text is used instead.
      public String toString() {
        try {
          return "rows " + expected + " but were " + rows();
        } catch (Exception e) {
          return e.toString();
        }
      }
    };
  }

  String title() throws Exception {
    return edt(new Callable<String>() {
      public String call() {
        return f.host.getWindow().getToolWindowTitle("Issues");
      }
    });
  }

  @Test
  public void firstConnectionAddsTheDefaultCollectionsWhichSurviveARestart() throws Exception {
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 1 2\n"));
    // The title is passed as the assertion message, so a failure shows what the title actually
    // was.
    assertTrue(title(), title().startsWith("Connected: Test Tracker"));
    // The tracker exits before the restart, so the rows afterwards must come from saved state, and
    // the title reads "Not connected".
    f.trackerApp().exit();
    f.restart();
    waitFor(rowsAre("Favorites: 1 2\n"));
    assertEquals("Not connected", title());
    // the restored rows leave the collection's issues in the collections cache
    assertEquals(2, (int) edt(new Callable<Integer>() {
      public Integer call() {
        // restore gives a pair whose second element holds the collection's issue URLs; two are
        // expected for Favorites.
        return TrackLinkCaches.getInstance().getCollectionsCache().restore("fav").getSecond().size();
      }
    }));
  }

  @Test
  public void anIssueNotYetCachedWhoseAddressEndsInAWordKeepsItsRow() throws Exception {
    java.io.File data = new java.io.File(f.tracker, "workspace/" + TrackerApp.DATA_FILE);
    // Inserts BUG + "5/view" ahead of issue 1 in the tracker's data file, so the collection begins
    // with an address ending in a word that the cache has not seen yet.
    HostFixture.write(data, HostFixture.read(data).replace("urls=" + BUG + "1 ", "urls=" + BUG + "5/view " + BUG + "1 "));
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 5/view 1 2\n"));
  }

  @Test
  public void withoutATrackerTheCoverOpensTheSettings() throws Exception {
    f.settings("");
    f.start();
    HTMLViewer cover = edt(new Callable<HTMLViewer>() {
      public HTMLViewer call() {
        // With empty settings, the dashboard's first child is expected to be the HTML cover that
        // links to the configuration action.
        return (HTMLViewer) ((java.awt.Container) f.dashboard().getComponent()).getComponent(0);
      }
    });
    assertTrue(cover.getText().contains("http://tracklink.almworks.com/actions/configure"));
    // Queued with later so this thread can wait for the Settings dialog by its title and close it.
    HostFixture.later(new Runnable() {
      public void run() {
        f.plugin().showConfigurationDialog(f.dashboard().getComponent());
      }
    });
    JDialog settings = HostFixture.dialog("Settings");
    HostFixture.click(settings, "Cancel");
  }

  @Test
  public void collectionsAreAddedThroughTheTrackerAndRemoved() throws Exception {
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 1 2\n"));
    // perform must report that the action ran; the tracker then logs its collection chooser, and
    // addCollection on the event thread plays the user's choice.
    assertTrue(perform("Tracklink.AddCollection"));
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return f.trackerApp().getLog().contains("Choose a collection");
      }
    });
    edt(new Callable<Object>() {
      public Object call() {
        f.trackerApp().addCollection("other");
        return null;
      }
    });
    waitFor(rowsAre("Favorites: 1 2\nOther: 3\n"));
    // Row 0 is the Favorites collection row, which is what the remove action acts on.
    select(0);
    HostFixture.later(new Runnable() {
      public void run() {
        perform("Tracklink.RemoveCollection");
      }
    });
    // The removal waits for a Yes in its confirmation dialog, after which only Other remains.
    HostFixture.click(HostFixture.dialog("Remove"), "Yes");
    waitFor(rowsAre("Other: 3\n"));
  }

  @Test
  public void theTrackerApplicationIsStartedFromTheDashboard() throws Exception {
    f.start();
    assertEquals("Not connected", title());
    assertTrue(perform("Tracklink.StartTracker"));
    waitFor(rowsAre("Favorites: 1 2\n"));
    assertTrue(title().startsWith("Connected"));
  }

  @Test
  public void theUserIsToldWhenTheApplicationCannotStart() throws Exception {
    // Sets the application's location preference to a folder the test never creates, so starting
    // is expected to fail with the "Cannot start" dialog.
    java.util.prefs.Preferences.userRoot().node("com/almworks/applications").put("deskzilla", f.project.getPath() + "/none");
    f.start();
    HostFixture.later(new Runnable() {
      public void run() {
        perform("Tracklink.StartTracker");
      }
    });
    HostFixture.click(HostFixture.dialog("Cannot start"), "OK");
    // The failed start leaves no tracker application running.
    assertNull(f.trackerApp());
  }

  @Test
  public void issueDataIsKeptAcrossRestarts() throws Exception {
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 1 2\n"));
    f.trackerApp().exit();
    f.restart();
    edt(new Callable<Object>() {
      public Object call() {
        TrackLinkCaches caches = TrackLinkCaches.getInstance();
        // Issue 1 was loaded, so its status and summary survive the restart. Issue 3, not in any
        // collection shown, comes back with a null status, as CachesTest expects for issues that
        // were never loaded.
        assertEquals(ArtifactInfoStatus.OK, caches.getArtifactInfoCache().getArtifactInfoSnapshot(BUG + "1").getStatus());
        assertEquals("Discount lost", caches.getArtifactInfoCache().getArtifactInfoSnapshot(BUG + "1").getPresentation(GenericKeys.SUMMARY));
        assertNull(caches.getArtifactInfoCache().getArtifactInfoSnapshot(BUG + "3").getStatus());
        return null;
      }
    });
  }

  @Test
  public void aStackTraceInTheDescriptionIsAnalyzed() throws Exception {
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 1 2\n"));
    // Row 2 is issue 2, after the collection row and issue 1; its description holds the stack
    // trace.
    select(2);
    assertTrue(perform("Tracklink.LoadStackTrace"));
    String trace = waitFor(new Callable<String>() {
      public String call() {
        return f.host.getWindow().getUnscrambleText();
      }
    });
    assertTrue(trace, trace.startsWith("java.lang.NullPointerException\n\tat a.Cart.total(Cart.java:5)"));
  }

  @Test
  public void theQuickFilterAndCollapsingHideRows() throws Exception {
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 1 2\n"));
    // There are three rows: the Favorites collection row and its two issues.
    assertEquals(3, (int) edt(new Callable<Integer>() {
      public Integer call() {
        return f.dashboard().myIssueTableModel.getRowCount();
      }
    }));
    assertEquals(2, (int) edt(new Callable<Integer>() {
      public Integer call() {
        // The filter text leaves two rows: the collection and the one issue that matches.
        f.dashboard().myIssueTableModel.setFilterString("nullpointer");
        return f.dashboard().myIssueTableModel.getRowCount();
      }
    }));
    assertEquals(1, (int) edt(new Callable<Integer>() {
      public Integer call() {
        f.dashboard().myIssueTableModel.setFilterString("");
        // With the filter cleared and fav collapsed, only the collection row stays visible.
        f.dashboard().myIssueTableModel.setArtifactCollectionExpand("fav", false);
        return f.dashboard().myIssueTableModel.getRowCount();
      }
    }));
  }

  @Test(timeout = 60000)
  public void filteredTextIsShownAsWrittenAndTooltipsWrapInANarrowColumn() throws Exception {
    java.io.File data = new java.io.File(f.tracker, "workspace/" + TrackerApp.DATA_FILE);
    // The summary is given markup and an ampersand so the test can check that both are escaped
    // when shown.
    HostFixture.write(data, HostFixture.read(data).replace("summary=Discount lost", "summary=Discount <i>lost</i> & found"));
    f.startTracker();
    f.start();
    waitFor(rowsAre("Favorites: 1 2\n"));
    final JTable table = table();
    String[] tips = edt(new Callable<String[]>() {
      public String[] call() {
        TableFilteringRow row = (TableFilteringRow) f.dashboard().myIssueTableModel.getRowByPosition(1);
        IssueTableCellRenderer renderer = (IssueTableCellRenderer) table.getCellRenderer(1, 0);
        // narrower than one character
        table.getColumnModel().getColumn(0).setMinWidth(0);
        table.getColumnModel().getColumn(0).setWidth(1);
        // The renderer is called at this width so that it builds the tooltip for row 1; a column
        // narrower than one character forces every word onto its own line.
        renderer.getTableCellRendererComponent(table, row, false, false, 1, 0);
        // include marks each match of "lost", which replaceAndHtml then wraps in <b> while
        // escaping the rest of the text.
        row.include(Pattern.compile("lost"));
        return new String[] {renderer.getToolTipText(), row.replaceAndHtml(row.getColumn(1))};
      }
    });
    // one word a line, and the tooltip is built at all
    assertTrue(tips[0], tips[0].endsWith("<br>found<br></html>"));
    // The markup typed into the summary is escaped as &lt;, &gt; and &amp;, and only the filter
    // match gets real bold tags.
    assertEquals("<html>Discount &lt;i&gt;<b>lost</b>&lt;/i&gt; &amp; found</html>", tips[1]);
  }

  @Test
  public void theConnectorFollowsTheWorkspaceSetting() throws Exception {
    // A second workspace with its own tracker name gets its own running application. The host
    // stays connected to the first until the workspace setting is changed and applied.
    final java.io.File second = new java.io.File(f.project.getParentFile(), "second/workspace");
    HostFixture.write(new java.io.File(second, "tracker.properties"), "tracker.name=Second Tracker\n");
    f.startTracker();
    edt(new Callable<Object>() {
      public Object call() throws Exception {
        return com.almworks.tracker.alpha.TrackerApp.start(com.almworks.tracker.eapi.alpha.TrackerApplication.DESKZILLA, second);
      }
    });
    f.start();
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return title().startsWith("Connected: Test Tracker");
      }
    });
    edt(new Callable<Object>() {
      public Object call() {
        f.plugin().getIssueModel().setPendingWorkspace(second.getPath());
        f.plugin().apply();
        return null;
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return title().startsWith("Connected: Second Tracker");
      }
    });
    edt(new Callable<Object>() {
      public Object call() {
        // Clearing the application and applying leaves the dashboard with no tracker, which the
        // title reports.
        f.plugin().getIssueModel().setPendingApplication(null);
        f.plugin().apply();
        return null;
      }
    });
    waitFor(new Callable<Boolean>() {
      public Boolean call() throws Exception {
        return title().equals("No tracker set up");
      }
    });
  }

  JTable table() throws Exception {
    return edt(new Callable<JTable>() {
      public JTable call() {
        return (JTable) f.dashboard().getToolPanel().getIssueView().getTable();
      }
    });
  }

  void select(final int row) throws Exception {
    final JTable table = table();
    edt(new Callable<Object>() {
      public Object call() {
        table.getSelectionModel().setSelectionInterval(row, row);
        return null;
      }
    });
  }

  boolean perform(final String id) {
    try {
      // Checked exceptions from the event-thread calls are rethrown as RuntimeException, so
      // perform can be called inside Runnables passed to later.
      final Component table = table();
      return edt(new Callable<Boolean>() {
        public Boolean call() {
          return f.host.getActions().perform(id, table, null);
        }
      });
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
