/*
 * Walks the settings dialog end to end. Starting from saved settings with no tracker application,
 * it adds a link type through the wizard, picks the tracker application, workspace and auto-start,
 * and starts the tracker. It then restarts and reads the plug-in's model to confirm all were
 * saved. Dialogs are found by title and fields by their position in the component tree, so field()
 * and type() depend on each dialog's layout order.
 */
package com.almworks.tracklink.jobs;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.toolwindow.ToolPanel;

import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import idea.standin.HostFixture;
import org.junit.Rule;
import org.junit.Test;

import static idea.standin.HostFixture.edt;
import static idea.standin.HostFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The settings page edits the link types and the tracker integration, and they are saved with the project. */
public class SettingsJobTest {
  @Rule
  public HostFixture f = new HostFixture();

  @Test
  public void aJiraLinkTypeAndTheTrackerAreSetUpAndSaved() throws Exception {
    // An empty application gives saved settings with no tracker integration.
    f.settings("");
    f.start();
    // Run later because the settings dialog is modal.
    HostFixture.later(new Runnable() {
      public void run() {
        f.plugin().showConfigurationDialog(f.dashboard().getComponent());
      }
    });
    final JDialog settings = HostFixture.dialog("Settings");
    HostFixture.click(settings, "Add...");
    final JDialog edit = HostFixture.dialog("New Link Type");
    HostFixture.click(edit, "JIRA...");
    final JDialog wizard = HostFixture.dialog("JIRA Links");
    // The wizard's first field takes a sample issue address; OK derives a replace pattern, with $1
    // for the key, into field 1 of the edit dialog.
    type(wizard, 0, "jira.example.org/browse/AB-1");
    HostFixture.click(wizard, "OK");
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return !wizard.isShowing() && field(edit, 1).getText().equals("http://jira.example.org/browse/$1");
      }
    });
    // Field 2 takes a sample key, and field 3 shows the address the pattern makes from it.
    type(edit, 2, "AB-12");
    assertEquals("http://jira.example.org/browse/AB-12", field(edit, 3).getText());
    HostFixture.click(edit, "OK");
    edt(new Callable<Object>() {
      public Object call() {
        // Each control is picked by its index in the dialog; the checks after the restart show
        // which model values these set: application, workspace selector and auto-start.
        HostFixture.find(settings, JComboBox.class).get(0).setSelectedItem(TrackerApplication.DESKZILLA);
        HostFixture.find(settings, JRadioButton.class).get(1).doClick();
        HostFixture.find(settings, JTextField.class).get(0).setText(f.tracker.getPath() + "/workspace");
        HostFixture.find(settings, JCheckBox.class).get(0).doClick();
        return null;
      }
    });
    HostFixture.click(settings, "OK");
    // With the tracker started, the dashboard's first child must become a ToolPanel and its issue
    // table must report a collection size of 1.
    f.startTracker();
    waitFor(new Callable<Boolean>() {
      public Boolean call() {
        return ((java.awt.Container) f.dashboard().getComponent()).getComponent(0) instanceof ToolPanel
          && f.dashboard().myIssueTableModel.getCollectionSize() == 1;
      }
    });
    f.trackerApp().exit();
    f.restart();
    IssueLinkModel model = f.plugin().getIssueModel();
    // The bug#n type from the saved settings comes first, and the added type is at index 1.
    assertEquals(2, model.getReferenceTypes().size());
    assertEquals("http://jira.example.org/browse/$1", model.getReferenceTypes().get(1).getReplacePattern());
    assertEquals(TrackerApplication.DESKZILLA, model.getApplication());
    assertEquals(f.tracker.getPath() + "/workspace", model.getDeskzillaWorkspaceSelector());
    assertTrue(model.isAutoStartingAllowed());
  }

  static JTextField field(JDialog dialog, int index) {
    // Fields in component-tree order; an index past the end throws.
    List<JTextField> fields = HostFixture.find(dialog, JTextField.class);
    return fields.get(index);
  }

  static void type(final JDialog dialog, final int index, final String text) throws Exception {
    edt(new Callable<Object>() {
      public Object call() {
        field(dialog, index).setText(text);
        return null;
      }
    });
  }
}
