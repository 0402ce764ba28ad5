/*
 * Per-project plugin component that holds the issue link model and check-in options, stores them
 * in the project file and provides the settings page. initComponent builds the editor watcher from
 * the shared artifact info cache. projectOpened then adds that watcher to the editor manager and
 * registers the model with the model cache, tying both to myLifespan, and projectClosed detaches
 * everything registered there. The settings page edits myModel directly, and apply rechecks open
 * editors when the model's apply returns true. The parser, and through it the watcher, work from
 * the same model instance, so loaded state is copied into it rather than replacing it.
 */
package com.almworks.tracklink;

import com.almworks.tracklink.codelinks.highlight.CodeParser;
import com.almworks.tracklink.filemonitoring.FileEditorWatcher;
import com.almworks.tracklink.filemonitoring.FileEditorWatcherImpl;
import com.almworks.tracklink.settings.ReferenceSettingsPanelForm;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.BugzillaSettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.JIRASettingsWizard;
import com.almworks.tracklink.settings.wizards.impl.SunSettingsWizard;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.application.PathManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.DetachComposite;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The platform serializes this object under the state name into the project file, so the public
 * fields myModel and myCheckinOptions make up the stored state.
 */
@SuppressWarnings({"OverridableMethodCallInConstructor"})
@State(
  name = "TL_PLUGIN",
  storages = {
    @Storage(id="TL_PLUGIN", file="$PROJECT_FILE$")
  }
)
public class TrackLinkPlugin implements ProjectComponent, Configurable, PersistentStateComponent<TrackLinkPlugin> {

  // Three pattern wizards, in the order handed to the settings panel; Arrays.asList gives a
  // fixed-size list, so callers of getWizards cannot add or remove entries.
  private final List<PatternSettingsWizard> myWizardList = Arrays.asList(
    new BugzillaSettingsWizard(),
    new JIRASettingsWizard(),
    new SunSettingsWizard()
  );

  // Created in initComponent only when the caches are available and otherwise left null, which is
  // why apply checks it before use.
  private FileEditorWatcherImpl myEditorWatcher;
  private ReferenceSettingsPanelForm mySettingsPanel;
  private PatternIndexer myPatternIndexer;
  // Set by the project constructor and cleared in projectClosed; the no-argument constructor
  // leaves it null.
  @Nullable
  private Project myProject;
  // Collects the teardown for everything projectOpened registers, so one detach undoes all of it.
  private final DetachComposite myLifespan = new DetachComposite();

  public IssueLinkModel myModel = new IssueLinkModel();
  public CheckinOptions myCheckinOptions = new CheckinOptions();
  // Declared after myModel so the parser gets that instance; field initializers run in order, so
  // moving this line above myModel would hand the parser null.
  private final CodeParser myParser = new CodeParser(myModel);

  public TrackLinkPlugin(Project project) {
    myProject = project;
  }

  public TrackLinkPlugin() {
  }

  @NotNull
  public String getComponentName() {
    return "TL_PLUGIN";
  }

  public void projectOpened() {
    Project project = myProject;
    // A component without a project, such as one made by the no-argument constructor, fails the
    // assertion when assertions are on and otherwise does nothing.
    if (project == null) {
      assert false : this;
      return;
    }

    FileEditorManager.getInstance(project).addFileEditorManagerListener(myEditorWatcher);
    ModelCache.getInstance().addModel(project, myModel, myLifespan);
    // Registering the listener removal on myLifespan gives it the same lifetime as the model cache
    // entry, so projectClosed tears both down together.
    myLifespan.add(new Detach() {
      protected void doDetach() {
        FileEditorManager.getInstance(project).removeFileEditorManagerListener(myEditorWatcher);
        myEditorWatcher.projectClosed();
      }
    });

  }

  public void projectClosed() {
    // Runs the listener removal and watcher shutdown registered in projectOpened before the
    // project reference is dropped.
    myLifespan.detach();
    myProject = null;
  }

  public void initComponent() {
    TrackLinkCaches caches = TrackLinkCaches.getInstance();
    if (caches == null)
      return;
    // Uses myProject as it stands at this point; the parser passed in already shares myModel.
    myEditorWatcher = new FileEditorWatcherImpl(myProject, myParser, caches.getArtifactInfoCache());
  }

  public void disposeComponent() {
  }

  // Returns the live component, so what gets saved is whatever myModel and myCheckinOptions hold
  // at save time.
  public TrackLinkPlugin getState() {
    return this;
  }

  public void loadState(TrackLinkPlugin state) {
    // Copies into the existing model instead of reassigning the field, because myParser and the
    // editor watcher already hold this myModel.
    getIssueModel().loadState(state.myModel);
    myCheckinOptions.loadState(state.getCheckinOptions());


  }

  /** @noinspection RefusedBequest*/
  public void readExternal(Element element) throws InvalidDataException {}

  /** @noinspection RefusedBequest*/
  public void writeExternal(Element element) throws WriteExternalException {}

  public CheckinOptions getCheckinOptions() {
    return myCheckinOptions;
  }

  public String getDisplayName() {
    return StringBundle.get("plugin.name");
  }

  public Icon getIcon() {
    return PluginIcons.LOGO;
  }

  @Nullable
  public String getHelpTopic() {
    return null;
  }

  public JComponent createComponent() {
    // Each call builds a fresh panel bound to myModel, and mySettingsPanel keeps only the latest
    // one for reset and disposeUIResources.
    mySettingsPanel = new ReferenceSettingsPanelForm(myModel, myWizardList.toArray(new PatternSettingsWizard[myWizardList.size()]));
    return mySettingsPanel.getComponent();
  }

  public void showConfigurationDialog(Component owner) {
    ShowSettingsUtil.getInstance().editConfigurable(owner, this);
  }

  public boolean isModified() {
    return myModel.isModified();
  }

  public void apply() {
    // Open editors are rechecked only when the model's apply returns true and the watcher exists.
    if(myModel.apply() && myEditorWatcher != null) {
      myEditorWatcher.checkOpenEditors();
    }
  }

  public void reset() {
    // The model is reset before the refresh so the panel reads the restored values.
    myModel.reset();
    if(mySettingsPanel != null) {
      mySettingsPanel.refresh();
    }
  }

  public void disposeUIResources() {
    if (mySettingsPanel != null) {
      mySettingsPanel.detachListeners();
    }
  }

  public List<PatternSettingsWizard> getWizards() {
    return myWizardList;
  }

  public CodeParser getParser() {
    return myParser;
  }

  @NotNull
  public IssueLinkModel getIssueModel() {
    // Throws IllegalStateException instead of returning null, since myModel is a public field that
    // can be reassigned.
    if (myModel != null)
      return myModel;
    throw new IllegalStateException();
  }

  public void setPatternIndexer(PatternIndexer patternIndexer) {
    myPatternIndexer = patternIndexer;
  }

  public PatternIndexer getPatternIndexer() {
    return myPatternIndexer;
  }

  public FileEditorWatcher getEditorWatcher() {
    return myEditorWatcher;
  }

  public static TrackLinkPlugin getInstance(Project project) {
    return project.getComponent(TrackLinkPlugin.class);
  }

  @NonNls
  public static File getSystemHome() {
    // A "Tracklink" folder under the IDE's system directory; only the path is built, and nothing
    // is created on disk.
    return new File(PathManager.getSystemPath(), "Tracklink");
  }
}
