/*
 * Checks how IssueLinkModel keeps pending values apart from applied ones. apply reports whether
 * the link types changed and runs the registered jobs each time. reset discards pending values,
 * and loadState copies another model's state into the existing lists.
 */
package com.almworks.tracklink;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracklink.codelinks.CodeLinkType;

import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class IssueLinkModelTest {
  @Test
  public void applyReportsLinkTypeChangesAndRunsTheJobsEveryTime() {
    IssueLinkModel model = new IssueLinkModel();
    final int[] runs = {0};
    model.addApplyingJob(new Runnable() {
      public void run() {
        runs[0]++;
      }
    });
    model.getPendingReferenceTypes().add(new CodeLinkType("bug#(\\d+)", "http://b.org/$1"));
    assertTrue(model.isModified());
    // A new link type is pending until apply, which returns true because the types changed and
    // then clears the modified flag.
    assertTrue(model.apply());
    assertFalse(model.isModified());
    model.setPendingApplication(TrackerApplication.DESKZILLA);
    // Only the application changed here, so apply returns false, yet it still switches the
    // application and runs the job a second time.
    assertFalse(model.apply());
    assertEquals(TrackerApplication.DESKZILLA, model.getApplication());
    assertEquals(2, runs[0]);
  }

  @Test
  public void resetDropsPendingChanges() {
    IssueLinkModel model = new IssueLinkModel();
    model.setPendingWorkspace("/ws");
    model.setAutoStartingAllowed(true);
    model.reset();
    assertFalse(model.isModified());
    // After reset, the workspace selector reads as an empty string, auto-start is off and the
    // application is null, as in a new model.
    assertEquals("", model.getDeskzillaWorkspaceSelector());
    assertFalse(model.isAutoStartingAllowed());
    assertNull(model.getApplication());
  }

  @Test
  public void loadStateKeepsTheModelsObjects() {
    IssueLinkModel model = new IssueLinkModel();
    List<CodeLinkType> types = model.getReferenceTypes();
    IssueLinkModel saved = new IssueLinkModel();
    saved.getPendingReferenceTypes().add(new CodeLinkType("x(\\d+)", "http://x.org/$1"));
    saved.setPendingWorkspace("/ws");
    saved.apply();
    model.loadState(saved);
    // The same list instance now holds the loaded type, so anyone holding the result of
    // getReferenceTypes sees the change.
    assertSame(types, model.getReferenceTypes());
    assertEquals(1, types.size());
    assertEquals("/ws", model.getDeskzillaWorkspaceSelector());
    assertFalse(model.isModified());
  }
}
