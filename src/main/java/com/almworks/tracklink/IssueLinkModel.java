/*
 * Keeps two copies of each project setting: the applied values in the public fields, which are
 * what gets saved, and a pending copy that the settings page edits. reset copies applied into
 * pending, apply copies pending into applied and then runs every registered applying job, and
 * isModified compares the two. Applications are stored by enum name, so a name that matches no
 * TrackerApplication reads back as null. Jobs sit in a copy-on-write list, so a job may add or
 * remove jobs while apply iterates over them.
 */
package com.almworks.tracklink;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The project's settings. The public fields are the applied settings, saved with the project; the
 * settings page edits the pending ones, which apply() makes current and reset() drops.
 */
public class IssueLinkModel {
  @AbstractCollection(elementTypes = CodeLinkType.class)
  public List<CodeLinkType> myReferenceTypes = new ArrayList<CodeLinkType>();
  /** The name of the TrackerApplication to integrate with; empty for none. */
  public String myApplication = "";
  public String myWorkspaceSelector = "";
  public boolean myAutoStartingAllowed = false;

  private final List<CodeLinkType> myPendingTypes = new ArrayList<CodeLinkType>();
  private String myPendingApplication = "";
  private String myPendingWorkspace = "";
  private boolean myPendingAutoStart = false;
  private final List<Runnable> myApplyingJobs = new CopyOnWriteArrayList<Runnable>();

  @Transient
  public List<CodeLinkType> getReferenceTypes() {
    return myReferenceTypes;
  }

  @Nullable
  @Transient
  public TrackerApplication getApplication() {
    return toApplication(myApplication);
  }

  @Nullable
  private static TrackerApplication toApplication(String name) {
    // Linear search over the enum constants by name(); the empty string stored for no application,
    // or any unknown name, matches none and yields null.
    for (TrackerApplication application : TrackerApplication.values()) {
      if (application.name().equals(name))
        return application;
    }
    return null;
  }

  @Nullable
  public static String getDisplayName(@Nullable TrackerApplication application) {
    // The bundle key is "app.name." followed by the application's id; null in gives null out.
    return application == null ? null : StringBundle.get("app.name." + application.getId());
  }

  @Nullable
  @Transient
  public String getApplicationDisplayName() {
    return getDisplayName(getApplication());
  }

  @NotNull
  @Transient
  public String getApplicationDisplayNameNotNull() {
    String name = getApplicationDisplayName();
    return name != null ? name : StringBundle.get("app.name.none");
  }

  @Transient
  public String getDeskzillaWorkspaceSelector() {
    return myWorkspaceSelector;
  }

  @Transient
  public boolean isAutoStartingAllowed() {
    return myAutoStartingAllowed;
  }

  /** Takes effect on apply(). */
  public void setAutoStartingAllowed(boolean allowed) {
    myPendingAutoStart = allowed;
  }

  @Transient
  public boolean isPendingAutoStartingAllowed() {
    return myPendingAutoStart;
  }

  /** The link types the settings page edits. */
  @Transient
  public List<CodeLinkType> getPendingReferenceTypes() {
    return myPendingTypes;
  }

  @Nullable
  @Transient
  public TrackerApplication getPendingApplication() {
    return toApplication(myPendingApplication);
  }

  public void setPendingApplication(@Nullable TrackerApplication application) {
    // Null is stored as the empty string, which toApplication maps back to null.
    myPendingApplication = application == null ? "" : application.name();
  }

  @Transient
  public String getPendingWorkspace() {
    return myPendingWorkspace;
  }

  public void setPendingWorkspace(String workspace) {
    myPendingWorkspace = workspace == null ? "" : workspace;
  }

  public boolean isModified() {
    // Link types are compared with List.equals, so the order of the types matters and each pair is
    // compared with CodeLinkType.equals.
    return !myPendingTypes.equals(myReferenceTypes) || !myPendingApplication.equals(myApplication)
      || !myPendingWorkspace.equals(myWorkspaceSelector) || myPendingAutoStart != myAutoStartingAllowed;
  }

  /**
   * Makes the pending settings current and runs the applying jobs.
   * @return whether the link types changed
   */
  public boolean apply() {
    // The applied list is cleared and refilled rather than replaced, so a caller holding the list
    // from getReferenceTypes sees the new types. Each entry is a fresh CodeLinkType, so later
    // edits to the pending list don't reach the applied one.
    boolean typesChanged = !myPendingTypes.equals(myReferenceTypes);
    if (typesChanged) {
      myReferenceTypes.clear();
      for (CodeLinkType type : myPendingTypes)
        myReferenceTypes.add(new CodeLinkType(type.getPatternString(), type.getReplacePattern()));
    }
    myApplication = myPendingApplication;
    myWorkspaceSelector = myPendingWorkspace;
    myAutoStartingAllowed = myPendingAutoStart;
    // Jobs run after every field is set, so they see the new settings; they run even when nothing
    // changed.
    for (Runnable job : myApplyingJobs)
      job.run();
    return typesChanged;
  }

  public void reset() {
    // Pending types become fresh copies of the applied ones, so editing them on the settings page
    // leaves the applied list untouched until apply.
    myPendingTypes.clear();
    for (CodeLinkType type : myReferenceTypes)
      myPendingTypes.add(new CodeLinkType(type.getPatternString(), type.getReplacePattern()));
    myPendingApplication = myApplication;
    myPendingWorkspace = myWorkspaceSelector;
    myPendingAutoStart = myAutoStartingAllowed;
  }

  /** Copies the saved settings into this model, keeping its objects. */
  public void loadState(IssueLinkModel state) {
    // Loading the model into itself would clear the very list it then copies from, hence the
    // identity check; a null state leaves everything as it is.
    if (state == null || state == this)
      return;
    myReferenceTypes.clear();
    // The loaded objects themselves are added, not copies.
    myReferenceTypes.addAll(state.myReferenceTypes);
    // Null strings from the saved state become empty, so reset never copies null into the pending
    // fields, whose equals calls in isModified would otherwise fail.
    myApplication = state.myApplication == null ? "" : state.myApplication;
    myWorkspaceSelector = state.myWorkspaceSelector == null ? "" : state.myWorkspaceSelector;
    myAutoStartingAllowed = state.myAutoStartingAllowed;
    // reset makes the pending settings match what was just loaded.
    reset();
  }

  /** Takes the settings of an earlier version, for a project that has no link types of its own. */
  public void getSettingsFrom(@Nullable IssueLinkModel old) {
    // Only a project with no applied link types takes the old settings.
    if (old != null && myReferenceTypes.isEmpty()) {
      loadState(old);
      // apply runs every applying job, so listeners hear of the settings just taken over.
      apply();
    }
  }

  public void addApplyingJob(Runnable job) {
    myApplyingJobs.add(job);
  }

  public void removeApplyingJob(Runnable job) {
    myApplyingJobs.remove(job);
  }
}
