/*
 * A borderless, non-modal popup that shows the details of the artifacts behind one URL. It has a
 * draggable toolbar at the top and a scrollable HTML pane below. The constructor gets a live
 * ArtifactInfoList and a nullable connector from the cache, builds the panels through init(), then
 * adds the close-on-focus-loss and close-on-key listeners and clamps the pane size. Model changes
 * and connection-status events refresh the toolbar labels, and the HTML pane calls back through
 * checkSizeAndLocation. Deactivating the window detaches myLifespan, which drops the listeners
 * registered with it. Child components reach the model, the lifespan and two status flags through
 * the DataProvider panel.
 */
package com.almworks.tracklink.popup;

import com.almworks.dup.util.EventListener;
import com.almworks.dup.util.ValueEvent;
import com.almworks.dup.util.ValueModel;
import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnectionStatus;
import com.almworks.tracker.eapi.alpha.TrackerConnector;
import com.almworks.tracklink.codelinks.cache.ArtifactInfoCache;
import com.almworks.util.Log;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Pair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;

import org.almworks.util.detach.DetachComposite;
import org.jetbrains.annotations.Nullable;

public class ArtifactInfoDialogWrapper extends DialogWrapper implements LiveDialog {
  /**
   * The minimum and maximum widths are both 500, so any pane width other than 500 is forced to
   * exactly 500.
   */
  private static final int MAX_WIDTH = 500;
  private static final int MAX_HEIGHT = 400;
  private static final int MIN_WIDTH = 500;
  private static final int MIN_HEIGHT = 70;
  private final ArtifactInfoList myModel;
  @Nullable
  private final TrackerConnector myConnector;
  private HTMLPane myHtmlPane;
  private Point myPreferredLocation;
  private final DetachComposite myLifespan = new DetachComposite();
  private static final Action[] EMPTY_ACTIONS = new Action[0];
  /**
   * The pattern is handed unchanged to HTMLPane; null or "" means no highlighting.
   */
  private String myHighLightPattern;

  public ArtifactInfoDialogWrapper(Component parent, ArtifactInfoCache cache, String url, Project project, String highlightPattern) {
    super(parent, true);
    // The model must be set before init(), because createCenterPanel reads it.
    myModel = cache.getListModel(this, project, myLifespan, url);
    myConnector = cache.getConnector(project);
    myHighLightPattern = highlightPattern;
    // init() runs createCenterPanel, which creates myHtmlPane; initClosingListeners and
    // checkPreferredSize both need the pane, so they must come after this call.
    init();
    setModal(false);
    setUndecorated(true);
    initClosingListeners();
    checkPreferredSize();
  }

  /**
   * We set location directly.
   */
  public Point getInitialLocation() {
    // This is null until setLocation receives a non-null point. It is the requested point, not the
    // clamped one.
    return myPreferredLocation;
  }

  /**
   * There is no parent window for us.
   */
  public void centerRelativeToParent() {
  }

  private void initClosingListeners() {
    getWindow().addWindowListener(new WindowAdapter() {
      public void windowDeactivated(WindowEvent e) {
        // Detaching drops every listener tied to this lifespan, such as the drag handler and the
        // connection-status listener.
        myLifespan.detach();
        Log.debug("Window's lifespan detached [deactivated]");
      }
    });

    getWindow().addWindowFocusListener(new WindowAdapter() {
      public void windowLostFocus(WindowEvent e) {
        // Moving focus anywhere else closes the popup with the cancel code.
        close(CANCEL_EXIT_CODE);
      }
    });

    final KeyAdapter listener = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE || e.getKeyCode() == KeyEvent.VK_ENTER) {
          close(CANCEL_EXIT_CODE);
        }
      }
    };
    getWindow().addKeyListener(listener);

    // The listener is also added to the pane because it usually holds focus, so the window alone
    // would miss these keys.
    myHtmlPane.addKeyListener(listener);
  }

  private boolean checkPreferredSize() {
    // HTMLPane's constructor calls back into this method before createCenterPanel assigns
    // myHtmlPane, so the first call returns false here.
    if (myHtmlPane == null) {
      return false;
    }

    // Example: if the viewport prefers 320x600, the result is width 500 (the minimum) and height
    // 400 (the maximum), and the method returns true. If it prefers 500x100, nothing changes and
    // the method returns false.
    Dimension size = myHtmlPane.getViewport().getPreferredSize();
    int width = (int) size.getWidth();
    int height = (int) size.getHeight();

    boolean needSetPreferredSize = false;
    if (size.getWidth() < MIN_WIDTH) {
      needSetPreferredSize = true;
      width = MIN_WIDTH;
    }
    if (size.getWidth() > MAX_WIDTH) {
      needSetPreferredSize = true;
      width = MAX_WIDTH;
    }
    if (size.getHeight() < MIN_HEIGHT) {
      needSetPreferredSize = true;
      height = MIN_HEIGHT;
    }
    if (size.getHeight() > MAX_HEIGHT) {
      needSetPreferredSize = true;
      height = MAX_HEIGHT;
    }

    if (needSetPreferredSize) {
      Dimension preferredSize = new Dimension(width, height);
      myHtmlPane.setPreferredSize(preferredSize);
    }
    return needSetPreferredSize;
  }

  public void checkSizeAndLocation() {
    // The dialog resizes only when the pane size was actually clamped, and only if its current
    // size differs from the new preferred size.
    if (checkPreferredSize()) {
      Dimension preferredSize = getPreferredSize();
      if (!getSize().equals(preferredSize)) {
        setSize(preferredSize.width, preferredSize.height);
      }
    }
  }

  public void show() {
    super.show();
    // The location is applied again after showing, so clamping runs against the window's size at
    // that point.
    if (myPreferredLocation != null) {
      setLocation(myPreferredLocation);
    }
  }

  public void setLocation(@Nullable Point p) {
    if (p != null) {
      // A copy of the requested point is stored before the caller's point is clamped in place.
      myPreferredLocation = p.getLocation();
      GraphicsConfiguration defaultConfiguration =
        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
      Insets screenInsets =
        Toolkit.getDefaultToolkit().getScreenInsets(defaultConfiguration);
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      // Lower bounds come first and upper bounds last. On a 1920x1080 screen with a 40px bottom
      // inset and a 500x400 window, (1700,900) becomes (1420,640). A window larger than the usable
      // area ends up left of or above the inset.
      p.x = Math.max(p.x, screenInsets.left);
      p.y = Math.max(p.y, screenInsets.top);
      p.x = Math.min(p.x, screenSize.width - screenInsets.right - getWindow().getWidth());
      p.y = Math.min(p.y, screenSize.height - screenInsets.bottom - getWindow().getHeight());

      super.setLocation(p);
    }
  }

  protected Border createContentPaneBorder() {
    // The window is undecorated, so this line is its only visible edge.
    return new LineBorder(Color.BLACK);
  }

  public JComponent getPreferredFocusedComponent() {
    return myHtmlPane.getPreferredFocusedComponent();
  }

  protected JComponent createCenterPanel() {
    final ProvidingPanel p = new ProvidingPanel(new BorderLayout());
    final ToolbarPanel toolbarPanel = new ToolbarPanel();

    // Any change to the model's contents refreshes the toolbar labels.
    myModel.addListDataListener(new ChangeListAdapter() {
      public void contentsChanged(ListDataEvent e) {
        toolbarPanel.updateLabels(myModel);
      }
    });

    // Connection-status tracking is wired only when the cache supplied a connector.
    if (myConnector != null) {
      ValueModel<TrackerConnectionStatus> connectionStatus = myConnector.getTrackerStarter().getConnectionStatus();
      connectionStatus.events().addListener(myLifespan, ValueEvent.class, new EventListener<ValueEvent>() {
        public void onEvent(ValueEvent event) {
          toolbarPanel.updateLabels(myModel);
        }
      });
    }

    // The toolbar is fixed at 500x27 by setting its maximum, minimum and preferred sizes to the
    // same value.
    toolbarPanel.setMaximumSize(new Dimension(MAX_WIDTH, 27));
    toolbarPanel.setMinimumSize(new Dimension(MAX_WIDTH, 27));
    toolbarPanel.setPreferredSize(new Dimension(MAX_WIDTH, 27));

    toolbarPanel.updateLabels(myModel);

    // Dragging the toolbar moves the whole window until the lifespan is detached.
    DragAdapter.attachToComponent(toolbarPanel, getWindow(), myLifespan);

    myHtmlPane = new HTMLPane(this, myModel, myHighLightPattern);
    p.add(toolbarPanel, BorderLayout.NORTH);
    p.add(myHtmlPane, BorderLayout.CENTER);
    return p;
  }

  protected Action[] createActions() {
    // With no actions the dialog shows no button row.
    return EMPTY_ACTIONS;
  }

  /**
   * The content panel answers data requests from components inside it, using the keys in
   * PopupConstants.
   */
  private class ProvidingPanel extends JPanel implements DataProvider {

    public ProvidingPanel(LayoutManager layout) {
      super(layout);
    }

    @Nullable
    public Object getData(String dataId) {
      if (PopupConstants.ARTIFACT_INFO_MODEL.equals(dataId)) {
        return myModel;
      }
      if (PopupConstants.POPUP_LIFESPAN.equals(dataId)) {
        return myLifespan;
      }
      if (PopupConstants.NEED_DOWNLOAD_ISSUES.equals(dataId)) {
        // Both flags are recomputed from the current model on every request rather than cached.
        return checkModel().getFirst();
      }
      if (PopupConstants.NEED_MAKE_CONNECTION.equals(dataId)) {
        return checkModel().getSecond();
      }
      return null;
    }

    /**
     * Scans all entries and returns (any NO_ARTIFACT, any NO_CONNECTION). For example, statuses
     * [OK, NO_CONNECTION] give (false, true), and an empty model gives (false, false).
     */
    private Pair<Boolean, Boolean> checkModel() {
      boolean noArtifact = false;
      boolean noConnection = false;
      for (ArtifactInfo artifactInfo : myModel.getValuesSnapshot()) {
        ArtifactInfoStatus status = artifactInfo.getStatus();
        if (status == ArtifactInfoStatus.NO_ARTIFACT) {
          noArtifact = true;
        }
        if (status == ArtifactInfoStatus.NO_CONNECTION) {
          noConnection = true;
        }
      }
      return Pair.create(noArtifact, noConnection);
    }
  }
}
