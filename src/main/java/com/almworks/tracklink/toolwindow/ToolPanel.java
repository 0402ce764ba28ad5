/*
 * A Swing panel that holds the issue table view, a toolbar with a search field, and a popup menu,
 * all over the shared issue table model. init must run before any selection query, because the
 * table view is created there. getData answers four data ids from the current single selection.
 * Selection lookups return null while the search field has focus.
 */
package com.almworks.tracklink.toolwindow;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.CollectionData;
import com.almworks.tracklink.IssueLink;
import com.almworks.tracklink.toolwindow.table.model.ArtifactCollectionRow;
import com.almworks.tracklink.toolwindow.table.model.ArtifactInfoRow;
import com.almworks.tracklink.toolwindow.table.model.IssueTableModel;
import com.almworks.tracklink.toolwindow.table.model.TableAbstractRow;
import com.almworks.tracklink.toolwindow.table.view.IssueTable;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.DataProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.ui.GuiUtils;
import com.intellij.ui.PopupHandler;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import org.almworks.util.detach.Lifespan;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ToolPanel extends JPanel implements DataProvider {
  private final IssueTableModel myIssueTableModel;
  private Project myProject;
  private IssueTable myView;

  public ToolPanel(IssueTableModel model, Lifespan lifespan) {
    super(GuiUtils.createBorderLayout());
    myIssueTableModel = model;
  }

  /**
   * The table is built first because both the panel layout and the popup handler use myView.
   */
  public void init() {
    initializeIssueTable();
    initializePanel();
    installPopupHandlers();
  }

  private void initializeIssueTable() {
    myView = new IssueTable(myIssueTableModel);
  }

  private void installPopupHandlers() {
    // Installs the popup menu for the table, using the named action group and place.
    PopupHandler.installPopupHandler(myView.getTable(),
      "DashboardPopup", "TracklinkPopups");
  }

  protected void initializePanel() {
    // If no toolbar is created, the search field is not added either, and only the table is shown.
    ActionToolbar toolbar = Utils.createActionToolbar("DashboardToolbar");
    if (toolbar != null) {
      JPanel fullToolbar = new JPanel(new BorderLayout());
      fullToolbar.add(toolbar.getComponent(), BorderLayout.WEST);
      fullToolbar.add(myView.getSearchField(), BorderLayout.CENTER);
      add(fullToolbar, BorderLayout.NORTH);
    }
    add(myView.getComponent(), BorderLayout.CENTER);
  }

  public IssueTable getIssueView() {
    return myView;
  }

  @Nullable
  public ArtifactInfo getSingleSelectedArtifact() {
    ArtifactInfoRow artifactInfo = getSingleSelectedArtifactRow();
    return artifactInfo == null ? null : artifactInfo.getArtifactInfo();
  }

  @Nullable
  public ArtifactInfoRow getSingleSelectedArtifactRow() {
    TableAbstractRow row = getSelectedRow();
    // Returns null for a missing selection and for any row that is not an artifact row, such as a
    // collection header.
    if (row == null || !(row instanceof ArtifactInfoRow))
      return null;
    return (ArtifactInfoRow) row;
  }

  @Nullable
  private TableAbstractRow getSelectedRow() {
    // While the user is typing in the search field, no row counts as selected.
    if (myView.getSearchField().hasFocus()) {
      return null;
    }
    // The single-selection position is mapped to a row by the model.
    int position = myView.getSingleSelection();
    return myIssueTableModel.getRowByPosition(position);
  }

  @Nullable
  public CollectionData getSingleSelectedCollection() {
    ArtifactCollectionRow col = getSingleSelectedCollectionRow();
    return col == null ? null : col.getCollectionData();
  }

  @Nullable
  public ArtifactCollectionRow getSingleSelectedCollectionRow() {
    TableAbstractRow selectedRow = getSelectedRow();
    if (selectedRow == null || !(selectedRow instanceof ArtifactCollectionRow))
      return null;
    return (ArtifactCollectionRow) selectedRow;
  }

  @Nullable
  public Object getData(String dataId) {
    // Matches four ids: the selected collection, the filter string, the selected artifact row and
    // a link built from the selected artifact; any other id gives null.
    if (Comparing.strEqual(dataId, "DashboardSelection")) {
      return getSingleSelectedCollection();

    } else if (Comparing.strEqual(dataId, "FiltrationString")) {
      return myIssueTableModel.getFilterString();

    } else if (Comparing.strEqual(dataId, "ArtifactInfoNodes")) {
      return getSingleSelectedArtifactRow();

    } else if (Comparing.strEqual(dataId, "IssueLink")) {
      return getIssueLink();
    }
    return null;
  }

  private Object getIssueLink() {
    final ArtifactInfo info = getSingleSelectedArtifact();
    // The link exposes only the artifact's URL and reports no issue name; with no artifact
    // selected, the result is null.
    return info == null ? null : new IssueLink() {
      @NotNull
      public String getURL() {
        return info.getUrl();
      }

      @Nullable
      public String getIssueName() {
        return null;
      }
    };
  }
}
