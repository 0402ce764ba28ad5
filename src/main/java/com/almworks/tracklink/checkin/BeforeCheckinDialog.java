/*
 * Builds a dialog with a table of issues, four message options and a read-only preview of the
 * commit message. The tick state lives in a map keyed by issue URL, so ticks survive switching the
 * table between all issues and the worked-on ones. Every change to ticks, options or the filter
 * goes through changed(), which copies the controls into the shared CheckinOptions, picks the list
 * to show and rebuilds the preview. Toolbar actions reach the map, the markup provider and the
 * filter through the data the center panel publishes.
 */
package com.almworks.tracklink.checkin;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.GenericKeys;
import com.almworks.tracklink.CheckinOptions;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.util.BooleanWrapper;
import com.almworks.tracklink.util.DataProvidingPanel;
import com.almworks.tracklink.util.PluginDataConstants;
import com.almworks.tracklink.util.SelectionMarkupProvider;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.tracklink.vcslinks.comments.CommentMaker;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.VirtualFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

/**
 * Lets the user tick the issues a commit is about and the options of the message, and shows the
 * commit message that CommentMaker builds from them.
 */
public class BeforeCheckinDialog extends DialogWrapper {
  private static final String TOOLBAR_GROUP_ID = "Tracklink.Checkin.Toolbar";

  private final List<ArtifactInfo> myAllInfos;
  private final List<ArtifactInfo> myWorkedOnInfos;
  private final BooleanWrapper myFilter;
  private final String myUserComment;
  private final IssueLinkModel myModel;
  private final CheckinOptions myOptions;
  /** Issue URL to whether it is ticked, for every issue the dialog offers. */
  private final Map<String, Boolean> myLinkCheckMap = new LinkedHashMap<String, Boolean>();
  private final IssueTableModel myTableModel = new IssueTableModel();
  private final JTable myTable = new JTable(myTableModel);
  private final JTextArea myMessageArea = new JTextArea(5, 40);
  private final JCheckBox myReplaceBox = new JCheckBox(StringBundle.get("checkin.options.replace"));
  private final JCheckBox myMultilineBox = new JCheckBox(StringBundle.get("checkin.options.multiline"));
  private final JCheckBox mySummaryBox = new JCheckBox(StringBundle.get("checkin.options.summary"));
  /**
   * The spinner accepts 20 to 500 columns in steps of one; its start value of 80 is overwritten
   * from the options in createCenterPanel.
   */
  private final JSpinner myColumnsSpinner = new JSpinner(new SpinnerNumberModel(80, 20, 500, 1));
  /**
   * Null until createCenterPanel first calls changed(); until then the table model reports zero
   * rows.
   */
  private List<ArtifactInfo> myShownInfos;

  public BeforeCheckinDialog(Component parent, boolean canBeParent, List<ArtifactInfo> allInfos, List<ArtifactInfo> workedOnInfos,
    BooleanWrapper filter, String userComment, IssueLinkModel model, VirtualFile[] files, CheckinOptions options)
  {
    super(parent, canBeParent);
    myAllInfos = allInfos;
    myWorkedOnInfos = workedOnInfos;
    myFilter = filter;
    myUserComment = userComment;
    myModel = model;
    myOptions = options;
    // All issues start unticked, then the worked-on ones are ticked; a URL in both lists ends up
    // ticked because the second put wins.
    for (ArtifactInfo info : allInfos)
      myLinkCheckMap.put(info.getUrl(), Boolean.FALSE);
    for (ArtifactInfo info : workedOnInfos)
      myLinkCheckMap.put(info.getUrl(), Boolean.TRUE);
    // init() must come last, because DialogWrapper builds the center panel there and
    // createCenterPanel reads the fields set above.
    setTitle(StringBundle.get("checkin.dialog.title", files.length));
    init();
  }

  protected JComponent createCenterPanel() {
    DataProvidingPanel panel = new DataProvidingPanel(new BorderLayout());
    // The map itself is published, so toolbar actions that change it also change what getComment
    // reads.
    panel.putData(PluginDataConstants.LINK_CHECK_MAP, myLinkCheckMap);
    panel.putData(PluginDataConstants.SELECTION_MARKUP_PROVIDER, new SelectionMarkupProvider() {
      public boolean isEmpty(boolean saved) {
        // With saved true this asks whether any row is selected; otherwise it asks whether the
        // table shows any issue.
        return saved ? myTable.getSelectedRowCount() == 0 : myShownInfos.isEmpty();
      }

      public void doMarkup(boolean add, boolean saved) {
        // Ticks or unticks the shown rows, either all of them or, when saved is true, only the
        // selected ones; issues hidden by the filter keep their state.
        for (int row = 0; row < myShownInfos.size(); row++) {
          if (!saved || myTable.isRowSelected(row))
            myLinkCheckMap.put(myShownInfos.get(row).getUrl(), add);
        }
        changed();
      }
    });
    panel.putData(PluginDataConstants.BOOLEAN_WRAPPER, new BooleanWrapper() {
      public boolean getValue() {
        return myFilter.getValue();
      }

      // Changing the filter also refreshes the dialog, since the filter decides which list the
      // table shows.
      public void setValue(boolean newValue) {
        myFilter.setValue(newValue);
        changed();
      }
    });
    ActionToolbar toolbar = Utils.createActionToolbar(TOOLBAR_GROUP_ID);
    if (toolbar != null)
      panel.add(toolbar.getComponent(), BorderLayout.NORTH);

    // Controls are seeded from the options before any listener is added, so seeding triggers no
    // changed() call.
    myReplaceBox.setSelected(myOptions.isReplaceUserComment());
    myMultilineBox.setSelected(myOptions.isAllowMultiline());
    mySummaryBox.setSelected(myOptions.isIncludeSummary());
    myColumnsSpinner.setValue(myOptions.getMaximumColumns());
    ActionListener optionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        changed();
      }
    };
    myReplaceBox.addActionListener(optionListener);
    myMultilineBox.addActionListener(optionListener);
    mySummaryBox.addActionListener(optionListener);
    myColumnsSpinner.addChangeListener(new ChangeListener() {
      public void stateChanged(ChangeEvent e) {
        changed();
      }
    });
    JPanel options = new JPanel(new GridLayout(2, 2));
    options.add(myReplaceBox);
    options.add(myMultilineBox);
    options.add(mySummaryBox);
    JPanel columns = new JPanel(new BorderLayout());
    columns.add(new JLabel(StringBundle.get("checkin.options.columns")), BorderLayout.WEST);
    columns.add(myColumnsSpinner, BorderLayout.CENTER);
    options.add(columns);

    // Column 0 holds the tick boxes.
    myTable.getColumnModel().getColumn(0).setMaxWidth(30);
    myMessageArea.setEditable(false);
    JPanel bottom = new JPanel(new BorderLayout());
    bottom.add(options, BorderLayout.NORTH);
    bottom.add(new JScrollPane(myMessageArea), BorderLayout.CENTER);
    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(myTable), bottom);
    split.setResizeWeight(0.6);
    panel.add(split, BorderLayout.CENTER);
    // This first call fills myShownInfos and the preview before the panel is shown.
    changed();
    return panel;
  }

  /** Shows the issues the filter asks for and the message the ticked ones and the options make. */
  private void changed() {
    // The dialog writes straight into the caller's CheckinOptions, so that object holds the latest
    // choices even if the dialog is cancelled.
    myOptions.myReplaceUserComment = myReplaceBox.isSelected();
    myOptions.myAllowMultiline = myMultilineBox.isSelected();
    myOptions.myIncludeSummary = mySummaryBox.isSelected();
    // The spinner's number model holds Integer values; unboxing gives the int field.
    myOptions.myMaximumColumns = (Integer) myColumnsSpinner.getValue();
    // A true filter value shows only the worked-on issues.
    myShownInfos = myFilter.getValue() ? myWorkedOnInfos : myAllInfos;
    myTableModel.fireTableDataChanged();
    myMessageArea.setText(getComment());
  }

  /** The commit message for the ticked issues. */
  public String getComment() {
    List<ArtifactInfo> checked = new ArrayList<ArtifactInfo>();
    // Iterates myAllInfos rather than the shown list, so ticked issues hidden by the filter still
    // go into the message, in the order of myAllInfos.
    for (ArtifactInfo info : myAllInfos) {
      if (Boolean.TRUE.equals(myLinkCheckMap.get(info.getUrl())))
        checked.add(info);
    }
    return new CommentMaker(myUserComment, checked, myModel, myOptions).getMessage();
  }

  private class IssueTableModel extends AbstractTableModel {
    public int getRowCount() {
      return myShownInfos == null ? 0 : myShownInfos.size();
    }

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int column) {
      // Column 0 has an empty header; column 1 shows the issue id and column 2 the summary.
      return column == 0 ? "" : StringBundle.get(column == 1 ? "checkin.column.id" : "checkin.column.summary");
    }

    public Class<?> getColumnClass(int column) {
      return column == 0 ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int row, int column) {
      return column == 0;
    }

    public Object getValueAt(int row, int column) {
      ArtifactInfo info = myShownInfos.get(row);
      if (column == 0)
        return myLinkCheckMap.get(info.getUrl());
      // Columns 1 and 2 both read the issue's presentation, by the ID key and the SUMMARY key
      // respectively.
      return info.getPresentation(column == 1 ? GenericKeys.ID : GenericKeys.SUMMARY);
    }

    public void setValueAt(Object value, int row, int column) {
      // Only the tick column is editable, so value is the check box's Boolean. The preview
      // refreshes without going through changed(), because the rows need no reload.
      myLinkCheckMap.put(myShownInfos.get(row).getUrl(), (Boolean) value);
      myMessageArea.setText(getComment());
    }
  }
}
