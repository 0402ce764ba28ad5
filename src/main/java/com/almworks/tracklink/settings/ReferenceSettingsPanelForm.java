/*
 * Builds the settings page in code with the IDE's grid layout and keeps it in step with the
 * model's pending settings in both directions. refresh copies the pending settings into the
 * controls under a flag, so store ignores the listener calls this causes. Every user change runs
 * store, which writes all controls back into the pending fields and list and then updates which
 * controls are enabled. Link types are edited on a copy held by the table model and reach the
 * pending list only through store. Each listener added is recorded with its remover, so
 * detachListeners can unhook them all.
 */
package com.almworks.tracklink.settings;

import com.almworks.tracker.eapi.alpha.TrackerApplication;
import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.codelinks.CodeLinkTypeColumns;
import com.almworks.tracklink.dialogs.DialogWrapperImpl;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.table.TableView;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.ListTableModel;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The settings page: link types, the tracker application, its workspace and auto-start. Every
 * change goes to the model's pending settings; isModified, apply and reset stay the model's.
 */
public class ReferenceSettingsPanelForm {
  private final IssueLinkModel myModel;
  private final PatternSettingsWizard[] myWizards;
  private final ListTableModel<CodeLinkType> myTableModel = new ListTableModel<CodeLinkType>(CodeLinkTypeColumns.getColumnInfos());
  private final TableView<CodeLinkType> myTable = new TableView<CodeLinkType>(myTableModel);
  private final JButton myAddButton = new JButton(StringBundle.get("settings.add"));
  private final JButton myEditButton = new JButton(StringBundle.get("settings.edit"));
  private final JButton myRemoveButton = new JButton(StringBundle.get("settings.remove"));
  private final JComboBox myApplicationBox = new JComboBox();
  private final JRadioButton myDiscoveryButton = new JRadioButton(StringBundle.get("settings.workspace.auto"));
  private final JRadioButton myWorkspaceButton = new JRadioButton(StringBundle.get("settings.workspace.folder"));
  private final JTextField myWorkspaceField = new JTextField();
  private final JButton myBrowseButton = new JButton(StringBundle.get("settings.workspace.browse"));
  private final JCheckBox myAutoStartBox = new JCheckBox(StringBundle.get("settings.autostart"));
  private final JPanel myMainPanel = new JPanel();
  /**
   * Removers for the listeners that attachListeners and listen add; detachListeners runs them and
   * then clears the list.
   */
  private final List<Runnable> myDetaches = new ArrayList<Runnable>();
  /**
   * Set while refresh writes into the controls, so store does not copy half-updated controls back
   * into the model.
   */
  private boolean myRefreshing;

  public ReferenceSettingsPanelForm(IssueLinkModel model, PatternSettingsWizard[] wizards) {
    myModel = model;
    myWizards = wizards;
    // A null first item stands for no application; the renderer shows it with its own label.
    myApplicationBox.addItem(null);
    for (TrackerApplication application : TrackerApplication.values())
      myApplicationBox.addItem(application);
    myApplicationBox.setRenderer(new DefaultListCellRenderer() {
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean focus) {
        TrackerApplication application = (TrackerApplication) value;
        // Applications that TrackerInstallHelper does not report as installed are still listed,
        // with the not-installed label wrapped around the display name.
        String text = application == null ? StringBundle.get("settings.application.none")
          : TrackerInstallHelper.isInstalled(application.getId()) ? IssueLinkModel.getDisplayName(application)
          : StringBundle.get("settings.application.notInstalled", IssueLinkModel.getDisplayName(application));
        return super.getListCellRendererComponent(list, text, index, selected, focus);
      }
    });
    ButtonGroup group = new ButtonGroup();
    group.add(myDiscoveryButton);
    group.add(myWorkspaceButton);
    // Order matters: the controls are laid out, then filled from the model, and only then are
    // listeners added.
    setupUI();
    refresh();
    attachListeners();
  }

  public JComponent getComponent() {
    return myMainPanel;
  }

  /** Shows the model's pending settings. */
  public void refresh() {
    myRefreshing = true;
    try {
      // The table gets a copy, so adding or removing rows leaves the pending list alone until
      // store runs.
      myTableModel.setItems(new ArrayList<CodeLinkType>(myModel.getPendingReferenceTypes()));
      myApplicationBox.setSelectedItem(myModel.getPendingApplication());
      String workspace = myModel.getPendingWorkspace();
      myWorkspaceField.setText(workspace);
      (workspace.length() > 0 ? myWorkspaceButton : myDiscoveryButton).setSelected(true);
      myAutoStartBox.setSelected(myModel.isPendingAutoStartingAllowed());
      updateEnabled();
    } finally {
      myRefreshing = false;
    }
  }

  public void detachListeners() {
    for (Runnable detach : myDetaches)
      detach.run();
    myDetaches.clear();
  }

  private void updateEnabled() {
    // The workspace and auto-start controls are enabled only when an application is chosen; the
    // field and browse button also need the folder choice.
    boolean integrated = myApplicationBox.getSelectedItem() != null;
    myDiscoveryButton.setEnabled(integrated);
    myWorkspaceButton.setEnabled(integrated);
    myWorkspaceField.setEnabled(integrated && myWorkspaceButton.isSelected());
    myBrowseButton.setEnabled(integrated && myWorkspaceButton.isSelected());
    myAutoStartBox.setEnabled(integrated);
    // Edit needs exactly one selected row; remove takes any number of selected rows above zero.
    boolean one = myTable.getSelectedRowCount() == 1;
    myEditButton.setEnabled(one);
    myRemoveButton.setEnabled(myTable.getSelectedRowCount() > 0);
  }

  /** Writes what the page shows into the model's pending settings. */
  private void store() {
    if (myRefreshing)
      return;
    myModel.setPendingApplication((TrackerApplication) myApplicationBox.getSelectedItem());
    // The folder text is kept, trimmed, only with the folder choice; discovery stores an empty
    // workspace. A blank folder text also stores empty, and refresh then shows discovery.
    myModel.setPendingWorkspace(myWorkspaceButton.isSelected() ? myWorkspaceField.getText().trim() : "");
    myModel.setAutoStartingAllowed(myAutoStartBox.isSelected());
    // The model offers no setter, so its own pending list is cleared and refilled in place.
    List<CodeLinkType> types = myModel.getPendingReferenceTypes();
    types.clear();
    types.addAll(myTableModel.getItems());
    updateEnabled();
  }

  /** Opens the link type editor; returns the edited type, or null when cancelled. */
  private CodeLinkType editType(CodeLinkType type, String titleKey) {
    RefTypeEditForm form = new RefTypeEditForm(type, myWizards);
    DialogWrapperImpl dialog = new DialogWrapperImpl(myMainPanel, form, StringBundle.get(titleKey));
    dialog.show();
    form.detachListeners();
    // The form's listeners are removed whether or not OK was pressed; on OK a new CodeLinkType is
    // built from the form's patterns, so the type passed in is not changed.
    return dialog.isOK() ? new CodeLinkType(form.getSearchPattern(), form.getReplacePattern()) : null;
  }

  private void attachListeners() {
    listen(myAddButton, new Runnable() {
      public void run() {
        // Add, edit and remove each replace the table's items with a new list; listen then runs
        // store, which copies them into the pending list.
        CodeLinkType type = editType(new CodeLinkType(), "settings.add.title");
        if (type != null) {
          List<CodeLinkType> items = new ArrayList<CodeLinkType>(myTableModel.getItems());
          items.add(type);
          myTableModel.setItems(items);
        }
      }
    });
    listen(myEditButton, new Runnable() {
      public void run() {
        int row = myTable.getSelectedRow();
        // Edit is enabled only with exactly one row selected, so getSelectedRow gives that row.
        CodeLinkType type = editType(myTableModel.getItems().get(row), "settings.edit.title");
        if (type != null) {
          List<CodeLinkType> items = new ArrayList<CodeLinkType>(myTableModel.getItems());
          items.set(row, type);
          myTableModel.setItems(items);
        }
      }
    });
    listen(myRemoveButton, new Runnable() {
      public void run() {
        List<CodeLinkType> items = new ArrayList<CodeLinkType>(myTableModel.getItems());
        // removeAll drops every item equal to a selected one, so duplicates of a selected type are
        // removed too.
        items.removeAll(myTable.getSelection());
        myTableModel.setItems(items);
      }
    });
    listen(myBrowseButton, new Runnable() {
      public void run() {
        VirtualFile[] files = FileChooser.chooseFiles(myMainPanel, FileChooserDescriptorFactory.createSingleFolderDescriptor());
        // Only a single chosen folder fills the field, and the field's document listener then
        // stores it.
        if (files.length == 1)
          myWorkspaceField.setText(files[0].getPresentableUrl());
      }
    });
    // The radio buttons and the check box need no job; listen only makes them store the page.
    listen(myDiscoveryButton, null);
    listen(myWorkspaceButton, null);
    listen(myAutoStartBox, null);
    final ActionListener boxListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        store();
      }
    };
    // The combo box, text field and table-selection listeners are not added through listen, so the
    // one shared remover below unhooks them.
    myApplicationBox.addActionListener(boxListener);
    final DocumentAdapter fieldListener = new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        store();
      }
    };
    myWorkspaceField.getDocument().addDocumentListener(fieldListener);
    final ListSelectionListener selectionListener = new ListSelectionListener() {
      public void valueChanged(ListSelectionEvent e) {
        updateEnabled();
      }
    };
    myTable.getSelectionModel().addListSelectionListener(selectionListener);
    myDetaches.add(new Runnable() {
      public void run() {
        myApplicationBox.removeActionListener(boxListener);
        myWorkspaceField.getDocument().removeDocumentListener(fieldListener);
        myTable.getSelectionModel().removeListSelectionListener(selectionListener);
      }
    });
  }

  /** Runs the job, if any, on a click, then stores the page into the model. */
  private void listen(final AbstractButton button, final Runnable job) {
    final ActionListener listener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (job != null)
          job.run();
        store();
      }
    };
    button.addActionListener(listener);
    myDetaches.add(new Runnable() {
      public void run() {
        button.removeActionListener(listener);
      }
    });
  }

  private void setupUI() {
    // Nine rows by three columns: link types with their buttons in rows 0 to 4, the application in
    // row 5, the two workspace choices in rows 6 and 7, and auto-start in row 8.
    myMainPanel.setLayout(new GridLayoutManager(9, 3, new Insets(0, 0, 0, 0), -1, -1));
    myMainPanel.add(new JLabel(StringBundle.get("settings.linktypes")), new GridConstraints(0, 0, 1, 3, 8, 0, 0, 0, null, null, null));
    // The table spans rows 1 to 4 across the first two columns, with the buttons beside it in the
    // third.
    myMainPanel.add(new JScrollPane(myTable), new GridConstraints(1, 0, 4, 2, 0, 3, 7, 7, null, null, null));
    myMainPanel.add(myAddButton, new GridConstraints(1, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    myMainPanel.add(myEditButton, new GridConstraints(2, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    myMainPanel.add(myRemoveButton, new GridConstraints(3, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    // A spacer fills row 4 of the button column, below the three buttons.
    myMainPanel.add(new Spacer(), new GridConstraints(4, 2, 1, 1, 0, 2, 1, 6, null, null, null));
    JLabel applicationLabel = new JLabel(StringBundle.get("settings.application"));
    applicationLabel.setLabelFor(myApplicationBox);
    myMainPanel.add(applicationLabel, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    myMainPanel.add(myApplicationBox, new GridConstraints(5, 1, 1, 2, 8, 1, 6, 0, null, null, null));
    myMainPanel.add(myDiscoveryButton, new GridConstraints(6, 0, 1, 3, 8, 0, 3, 0, null, null, null));
    // The folder radio button, its text field and the browse button share one row in a nested
    // grid, placed at row 7.
    JPanel workspacePanel = new JPanel(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
    workspacePanel.add(myWorkspaceButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    workspacePanel.add(myWorkspaceField, new GridConstraints(0, 1, 1, 1, 8, 1, 6, 0, null, null, null));
    workspacePanel.add(myBrowseButton, new GridConstraints(0, 2, 1, 1, 0, 1, 3, 0, null, null, null));
    myMainPanel.add(workspacePanel, new GridConstraints(7, 0, 1, 3, 0, 3, 3, 0, null, null, null));
    myMainPanel.add(myAutoStartBox, new GridConstraints(8, 0, 1, 3, 8, 0, 3, 0, null, null, null));
  }
}
