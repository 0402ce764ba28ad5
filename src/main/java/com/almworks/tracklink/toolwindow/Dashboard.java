/*
 * Hosts the project's tracker dashboard tool window and owns one tracker connector per project. On
 * open, it starts a fresh lifecycle and attaches listeners and applying jobs to it: the tracker
 * and workspace chosen in the issue model decide how the connector finds a tracker, and the
 * connection status decides the title. The root panel shows either a configuration cover or the
 * issue-table panel. On close, disposing the lifecycle runs every registered detach, which
 * unregisters the window and removes the jobs and listeners. The table model is shared with the
 * controller and the tool panel and is what gets persisted.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.ValueEvent;
import com.almworks.dup.util.ValueModel;
import com.almworks.tracker.alpha.AlphaConnector;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracker.eapi.alpha.ConnectorProperty;
import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.MigrationConfig;
import com.almworks.tracklink.TrackLinkCaches;
import com.almworks.tracklink.TrackLinkPlugin;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.tracklink.codelinks.cache.impl.ArtifactInfoCacheImpl;
import com.almworks.tracklink.collections.CollectionsCache;
import com.almworks.tracklink.collections.CollectionsCacheImpl;
import com.almworks.tracklink.settings.TrackerInstallHelper;
import com.almworks.tracklink.toolwindow.table.IssueTableController;
import com.almworks.tracklink.toolwindow.table.PluginBaseComponents;
import com.almworks.tracklink.toolwindow.table.model.ArtifactCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.ArtifactInfoRow;
import com.almworks.tracklink.toolwindow.table.model.IssueTableModel;
import com.almworks.tracklink.toolwindow.table.model.TableCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.TableFilteringRow;
import com.almworks.tracklink.util.HTMLViewer;
import com.almworks.tracklink.util.PluginIcons;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ToolWindowManager;

import gnu.trove.THashSet;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.almworks.util.detach.Detach;
import org.almworks.util.detach.Lifecycle;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The persisted state is the issue table model, written to the project file under the component
 * name; getState and loadState go through the table controller.
 */
@State(
    name="TrackLink.DashboardWindow",
    storages = {
      @Storage(
        id="other",
        file="$PROJECT_FILE$"
      )
    }
)
public class Dashboard implements ProjectComponent, DataProvider, PluginBaseComponents, PersistentStateComponent<IssueTableModel> {
  private static final String CONNECTOR_SHORT_NAME = "IDEA";
  private static final String CONFIGURE_ACTION_URL = "http://tracklink.almworks.com/actions/configure";

  protected static final String WINDOW_ID = StringBundle.get("plugin.toolwindow.id");

  /*
    Fields
   */
  private final Lifecycle myProjectLifespan = new Lifecycle();

  private final TrackLinkPlugin myPlugin;
  private final TrackLinkCaches myCaches;

  // One connector per dashboard: it is started on project open and stopped on close.
  private final TrackerConnector myConnector = new AlphaConnector();

  // The same instance is passed to the controller and the tool panel, so all three see the same
  // rows.
  public IssueTableModel myIssueTableModel = new IssueTableModel();

  private final IssueTableController myModelController = new IssueTableController(myIssueTableModel, this);

  /** Project whom the plugin belongs */
  @Nullable
  private Project myProject;
  @Nullable
  private ToolWindow myToolWindow;

  // Root component of the tool window; updateTitle keeps exactly one child in it, either the cover
  // view or the tool panel.
  private final JPanel myWholePanel = new JPanel(new BorderLayout());
  private HTMLViewer myCoverView = createHtmlViewer();
  // Stays null until the first updateTitle; initializeToolWindow applies whatever value it holds
  // by then.
  private String myTitle = null;
  private final ToolPanel myToolPanel = new ToolPanel(myIssueTableModel, myProjectLifespan.lifespan());
  private final MyIssueMonitor myIssueMonitor = new MyIssueMonitor();

  private IssueLinkModel myIssueModel;


  public Dashboard(Project project, TrackLinkPlugin plugin, TrackLinkCaches caches) {
    myProject = project;
    myPlugin = plugin;
    myCaches = caches;
    myIssueModel = plugin.getIssueModel();
    Utils.setupApiLog(myConnector);
  }

  public IssueTableModel getState() {
    // The controller's getState runs before the shared model is handed out for saving.
    myModelController.getState();
    return myIssueTableModel;
  }

  public void loadState(IssueTableModel state) {
    myModelController.loadState(state);
  }

  private HTMLViewer createHtmlViewer() {
    HTMLViewer coverView = new HTMLViewer();
    coverView.setAutoStyleEnabled(true);
    coverView.setOpaque(false);
    coverView.setBorder(new EmptyBorder(5, 5, 5, 5));
    // Clicking the configure link in the cover text opens the plugin configuration dialog,
    // anchored on the cover view.
    coverView.addHyperlinkListener(CONFIGURE_ACTION_URL, new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        myPlugin.showConfigurationDialog(myCoverView);
      }
    });
    return coverView;
  }

  public MyIssueMonitor getIssueMonitor() {
    return myIssueMonitor;
  }

  public ToolPanel getToolPanel() {
    return myToolPanel;
  }

  /**
   * From ProjectComponent interface
   */
  public void projectOpened() {
    Project project = myProject;
    if (project == null) {
      assert false : this;
      return;
    }
    myModelController.init();
    // Cycling the lifecycle here means every detach added below belongs to this open, and
    // projectClosed releases all of them together.
    myProjectLifespan.cycle();
    // Registering the connector with the artifact cache is deferred to the event queue, so it runs
    // after the rest of this method.
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        myCaches.getArtifactInfoCache().registerConnector(myProjectLifespan.lifespan(), myProject, myConnector);
      }
    });
    // This runs before initializeToolWindow, while myToolWindow is still null, so updateTitle only
    // stores myTitle; the window picks it up when it is registered.
    watchForTitleAndCover();
    watchTrackerWorkspaceSelection();
    maybeMigrate();
    startConnector();
    myToolPanel.init();
    initializeToolWindow();
  }

  private void initializeToolWindow() {
    ToolWindowManager twm = ToolWindowManager.getInstance(myProject);
    // Registers the shared root panel, docked on the right; the detach below unregisters it by the
    // same id when the project lifespan ends.
    ToolWindow toolWindow = twm.registerToolWindow(WINDOW_ID, myWholePanel, ToolWindowAnchor.RIGHT);
    // If registration returns null, the assertion fires when enabled, and myToolWindow stays null
    // so later title updates are skipped.
    if (toolWindow == null) {
      assert false : this;
    } else {
      toolWindow.setIcon(PluginIcons.ICON_SMALL);
      toolWindow.setTitle(myTitle);
      myProjectLifespan.lifespan().add(new Detach() {
        protected void doDetach() {
          ToolWindowManager twm = ToolWindowManager.getInstance(myProject);
          twm.unregisterToolWindow(WINDOW_ID);
          myToolWindow = null;
        }
      });
    }
    myToolWindow = toolWindow;
  }

  public void startConnector() {
    myConnector.setProperty(ConnectorProperty.NAME, myProject.getName());
    myConnector.setProperty(ConnectorProperty.SHORT_NAME, CONNECTOR_SHORT_NAME);
    myConnector.start();
  }

  // Copies settings from the migration model only when the application-level migration component
  // exists and reports that migration is needed.
  private void maybeMigrate() {
    MigrationConfig migrationConfig = ApplicationManager.getApplication().getComponent(MigrationConfig.class);
    if (migrationConfig != null && migrationConfig.isNeedMigrate()) {
      myIssueModel.getSettingsFrom(migrationConfig.getModel());

    }
  }

  public void watchTrackerWorkspaceSelection() {
    final IssueLinkModel issueLinkModel = myPlugin.getIssueModel();
    // Three cases: no tracker selected uses discovery with no target; a non-empty workspace path
    // uses that workspace directory; otherwise discovery targets the selected tracker. For
    // example, a selected tracker with an empty path string takes the third branch.
    final Runnable job = new Runnable() {
      public void run() {
        String dzw = issueLinkModel.getDeskzillaWorkspaceSelector();
        TrackerApplication tracker = issueLinkModel.getApplication();
        if (tracker == null) {
          myConnector.getTrackerStarter().useTrackerDiscovery(null, null);
        } else if (dzw != null && dzw.length() > 0) {
          myConnector.getTrackerStarter().useTrackerWorkspace(new File(dzw));
        } else {
          myConnector.getTrackerStarter().useTrackerDiscovery(tracker, null);
        }
      }
    };
    // The job is registered for later settings changes and also run once now, so the current
    // selection takes effect immediately.
    issueLinkModel.addApplyingJob(job);
    job.run();

    myProjectLifespan.lifespan().add(new Detach() {
      protected void doDetach() {
        issueLinkModel.removeApplyingJob(job);
      }
    });
  }

  private void watchForTitleAndCover() {
    ValueModel<TrackerConnectionStatus> connectionStatus = myConnector.getTrackerStarter().getConnectionStatus();
    // Any change of connection status recomputes the title and the cover.
    connectionStatus.events().addListener(myProjectLifespan.lifespan(), ValueEvent.class, new EventListener<ValueEvent>() {
      public void onEvent(ValueEvent event) {
        updateTitle();
      }
    });
    final Runnable job = new Runnable() {
      public void run() {
        updateTitle();
      }
    };
    // The title job is registered before apply is called below, and it is removed when the project
    // lifespan ends.
    myIssueModel.addApplyingJob(job);
    myProjectLifespan.lifespan().add(new Detach() {
      protected void doDetach() {
        myIssueModel.removeApplyingJob(job);
      }
    });
    myIssueModel.apply();
  }

  private void updateTitle() {
    TrackerApplication tracker = myIssueModel.getApplication();
    // With no tracker selected, the cover view replaces the table, and its text depends on whether
    // either known tracker installation is present.
    if (tracker == null) {
      myTitle = StringBundle.get("plugin.toolwindow.title.noIntegration");
      boolean isTrackerInstalled = TrackerInstallHelper.isInstalled("deskzilla")
        || TrackerInstallHelper.isInstalled("jiraclient");
      // The panel is rebuilt only when it is not already holding just the cover, which avoids
      // needless revalidate and repaint on each status event.
      if (myWholePanel.getComponentCount() != 1 || myWholePanel.getComponent(0) != myCoverView) {
        myWholePanel.removeAll();
        myWholePanel.add(myCoverView, BorderLayout.CENTER);
        myWholePanel.revalidate();
        myWholePanel.repaint();
      }
      String currentText = myCoverView.getText();
      final String text = StringBundle.get(isTrackerInstalled ?
        "plugin.toolwindow.cover.unconfigured" :
        "plugin.toolwindow.cover.notInstalled");
      if (!currentText.equals(text)) {
        myCoverView.setText(text);
      }
    } else {

      // Same check as above, but for the tool panel.
      if (myWholePanel.getComponentCount() != 1 || myWholePanel.getComponent(0) != myToolPanel) {
        myWholePanel.removeAll();
        myWholePanel.add(myToolPanel, BorderLayout.CENTER);
        myWholePanel.revalidate();
        myWholePanel.repaint();
      }
      TrackerConnectionStatus status = myConnector.getTrackerStarter().getConnectionStatus().getValue();
      String stateName = Utils.getConnectionStatePresentation(status.getConnectionState());
      // A connected status gives the full title with state, tracker name and workspace directory,
      // and also triggers the one-time first-connection step; otherwise only the state name is
      // shown.
      if (status.isConnected()) {
        checkFirstConnection();

        String trackerName = status.getTrackerName();
        String workspaceDirectory = status.getWorkspaceDirectory();
        myTitle = StringBundle.get("plugin.toolwindow.title", stateName, trackerName, workspaceDirectory);
      } else {
        myTitle = StringBundle.get("plugin.toolwindow.shortTitle", stateName);
      }
    }

    // The field is read into a local once and used only if the window is registered, since the
    // detach sets it to null.
    ToolWindow toolWindow = myToolWindow;
    if (toolWindow != null) {
      toolWindow.setTitle(myTitle);
    }
  }

  public void projectClosed() {
    // Disposing the lifespan runs all registered detaches before the project reference is cleared,
    // so getProject returns null afterwards.
    myProjectLifespan.dispose();
    myProject = null;
    myIssueTableModel.doDetatch();
    myConnector.stop();
  }

  @NonNls
  @NotNull
  public String getComponentName() {
    return "TrackLink.DashboardWindow";
  }

  public void initComponent() {
  }

  public void disposeComponent() {
  }

  // Requests default collections only on the first connection recorded in the shared caches, and
  // clears the flag so later connections skip the request.
  private void checkFirstConnection() {
    if (myCaches.myNeverConnected) {
      myConnector.getArtifactCollectionConfigurationManager().requestAddDefaultCollections();
      myCaches.myNeverConnected = false;
    }
  }

  @Nullable
  public Object getData(String dataId) {
    // Data lookups are delegated to the tool panel, which answers from the current table
    // selection.
    return myToolPanel.getData(dataId);
  }

  public Component getComponent() {
    return myWholePanel;
  }

  public IssueLinkModel getIssueModel() {
    return myIssueModel;
  }

  /*********************************************************************************************
   * PluginBaseComponents implementation
   *********************************************************************************************/
  public static Dashboard getInstance(@NotNull Project project) {
    return project.getComponent(Dashboard.class);
  }

  public PluginBaseComponents getBaseComponents() {
    return this;
  }

  @Nullable
  public Project getProject() {
    return myProject;
  }

  @NotNull
  public TrackerConnector getConnector() {
    return myConnector;
  }

  @NotNull
  public ArtifactInfoCache getArtifactInfoCache() {
    return myCaches.getArtifactInfoCache();
  }

  @NotNull
  public CollectionsCache getCollectionsCache() {
    return myCaches.getCollectionsCache();
  }


  public class MyIssueMonitor implements IssueMonitor {
    /**
     * Gathers the artifact of every child row across all collections. The set compares by artifact
     * URL, so an issue present in two collections counts once. Each child is cast to
     * ArtifactInfoRow.
     */
    public Set<ArtifactInfo> getAllMonitoringArtifactInfos() {
      Set<ArtifactInfo> result = new THashSet<ArtifactInfo>(Utils.ARTIFACT_URL_EQUALITY);
      for (Iterator<ArtifactCollectionRow> iterator = myIssueTableModel.getCollections().iterator(); iterator.hasNext();) {
        TableCollectionRow item = iterator.next();
        List<TableFilteringRow> children = item.getChildren();
        for (TableFilteringRow child : children) {
          result.add(((ArtifactInfoRow) child).getArtifactInfo());
        }
      }
      return result;
    }

    public void forgetCollections(Collection<CollectionData> collections) {
      if (myModelController == null) {
        return;
      }
      for (CollectionData data : collections) {
        myModelController.removeCollection(data.getCollectionId());
      }
    }

    /**
     * Counts collections, not issues, so a model holding only empty collections is not empty.
     */
    public boolean isEmpty() {
      return myIssueTableModel.getCollectionSize() == 0;
    }
  }

}
