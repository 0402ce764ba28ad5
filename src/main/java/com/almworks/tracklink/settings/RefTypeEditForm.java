package com.almworks.tracklink.settings;

import com.almworks.tracklink.codelinks.CodeLinkType;
import com.almworks.tracklink.dialogs.CorrectnessChangeListener;
import com.almworks.tracklink.dialogs.DialogOrientedComponent;
import com.almworks.tracklink.settings.wizards.PatternSettingsWizard;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.almworks.util.ui.ColorUtil;
import com.intellij.openapi.util.Pair;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.containers.HashMap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;

public class RefTypeEditForm extends DialogOrientedComponent {
  private JTextField mySearchPatternField;
  private JTextField myReplacePatternField;
  private JTextField myTestExpressionField;
  private JTextField myResultField;
  private static final Color DEFAULT_FOREGROUND = UIManager.getColor("TextField.foreground");
  private DocumentAdapter myDocumentListener;
  private Map<JButton, ActionListener> myWizardListeners;
  private PatternSettingsWizard[] myWizards;
  private JPanel myWizardsPanel;
  private JLabel searchLabel;
  private JLabel replaceLabel;
  private JLabel testLabel;
  private JPanel myMainPanel;
  private static final String SPECIAL_PATTERN_CHARACTERS = ".*+?() ";

  public RefTypeEditForm(CodeLinkType baseType, PatternSettingsWizard[] wizards) {
    $$$setupUI$$$();
    myWizardListeners = new HashMap<JButton, ActionListener>();
    myWizards = wizards;
    searchLabel.setLabelFor(mySearchPatternField);
    replaceLabel.setLabelFor(myReplacePatternField);
    testLabel.setLabelFor(myTestExpressionField);
    mySearchPatternField.setText(baseType.getPatternString());
    myReplacePatternField.setText(baseType.getReplacePattern());
    createWizardsButtons();
    attachListeners();
    checkCorrectness();
  }

  private void createWizardsButtons() {
    for (final PatternSettingsWizard wizard : myWizards) {
      ActionListener listener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Pair<String, String> result = wizard.requestUser(getCenterPanel());
          if (result != null) {
            mySearchPatternField.setText(result.getFirst());
            myReplacePatternField.setText(result.getSecond());
          }
        }
      };
      JButton button = new JButton(wizard.getName());
      Utils.setMnemonicIfNeed(button);
      button.addActionListener(listener);
      myWizardsPanel.add(button);
      myWizardListeners.put(button, listener); /* for removing later */
    }
  }

  public String getSearchPattern() {
    return mySearchPatternField.getText().trim();
  }

  public String getReplacePattern() {
    return myReplacePatternField.getText();
  }

  public JComponent getCenterPanel() {
    return myMainPanel;
  }

  public JComponent getPreferredFocusedComponent() {
    return mySearchPatternField;
  }

  private void attachListeners() {
    myDocumentListener = new DocumentAdapter() {
      protected void textChanged(DocumentEvent e) {
        final boolean correctNow = checkCorrectness();
        for (CorrectnessChangeListener listener : myCorrectnessChangeListeners) {
          listener.correctnessChanged(correctNow);
        }
      }
    };
    myTestExpressionField.getDocument().addDocumentListener(myDocumentListener);
    mySearchPatternField.getDocument().addDocumentListener(myDocumentListener);
    myReplacePatternField.getDocument().addDocumentListener(myDocumentListener);
  }

  @Override
  protected boolean checkCorrectness() {
    String searchString = getSearchPattern();
    String replaceString = getReplacePattern();
    String testCode = myTestExpressionField.getText();
    if (searchString.length() == 0) {
      showError("codelink.edit.error.nopattern");
      return false;
    }
    if (replaceString.length() == 0) {
      showError("codelink.edit.error.noreplacement");
      return false;
    }
    Pattern searcher;
    try {
      searcher = Pattern.compile(searchString, Pattern.CASE_INSENSITIVE);
      boolean onlySpecialChars = true;
      // is searcher too generic (e.g. '.*(...')?
      for (int i = 0; i < searchString.length(); ++i)
        if (SPECIAL_PATTERN_CHARACTERS.indexOf(searchString.charAt(i)) == -1)
          onlySpecialChars = false;
      if (onlySpecialChars) {
        showError("codelink.edit.error.toogenericpattern");
        return false;
      }
      else if (searchString.indexOf(' ') != -1) {
        showError("codelink.edit.error.space_warning");
        return false;
      }
    } catch (Exception ex) {
      showError("codelink.edit.error.badpattern");
      return false;
    }
    Matcher matcher = searcher.matcher(testCode.trim());
    try {
      myResultField.setForeground(DEFAULT_FOREGROUND);
      if (matcher.matches())
        myResultField.setText(matcher.replaceAll(replaceString));
      else
        myResultField.setText(StringBundle.get("codelink.edit.error.notmatched"));
    } catch (Exception ex) {
      showError("codelink.edit.error.badgroupreferences");
      return false;
    }

    return true;
  }

  private void showError(String key) {
    myResultField.setForeground(ColorUtil.ERROR_COLOR);
    myResultField.setText(StringBundle.get(key));
  }

  public void detachListeners() {
    mySearchPatternField.getDocument().removeDocumentListener(myDocumentListener);
    myReplacePatternField.getDocument().removeDocumentListener(myDocumentListener);
    myTestExpressionField.getDocument().removeDocumentListener(myDocumentListener);
    for (JButton button : myWizardListeners.keySet()) {
      button.removeActionListener(myWizardListeners.get(button));
    }
    myCorrectnessChangeListeners.clear();
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    JPanel mainPanel;
    mainPanel = new JPanel();
    myMainPanel = mainPanel;
    mainPanel.setLayout(new GridLayoutManager(8, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final JLabel patternLabel;
    patternLabel = new JLabel();
    searchLabel = patternLabel;
    $$$loadLabelText$$$(patternLabel, ResourceBundle.getBundle("com/almworks/tracklink/util/StringBundle").getString("codelink.edit.pattern"));
    mainPanel.add(patternLabel, new GridConstraints(1, 0, 1, 1, 4, 0, 0, 0, null, null, null));
    final JLabel replacementLabel;
    replacementLabel = new JLabel();
    replaceLabel = replacementLabel;
    $$$loadLabelText$$$(replacementLabel, ResourceBundle.getBundle("com/almworks/tracklink/util/StringBundle").getString("codelink.edit.replacement"));
    mainPanel.add(replacementLabel, new GridConstraints(2, 0, 1, 1, 4, 0, 0, 0, null, null, null));
    final JLabel testExpressionLabel;
    testExpressionLabel = new JLabel();
    testLabel = testExpressionLabel;
    $$$loadLabelText$$$(testExpressionLabel, ResourceBundle.getBundle("com/almworks/tracklink/util/StringBundle").getString("codelink.edit.test"));
    mainPanel.add(testExpressionLabel, new GridConstraints(4, 0, 1, 1, 4, 0, 0, 0, null, null, null));
    final JLabel resultLabel;
    resultLabel = new JLabel();
    $$$loadLabelText$$$(resultLabel, ResourceBundle.getBundle("com/almworks/tracklink/util/StringBundle").getString("codelink.edit.result"));
    mainPanel.add(resultLabel, new GridConstraints(5, 0, 1, 1, 4, 0, 0, 0, null, null, null));
    final JTextField searchField;
    searchField = new JTextField();
    mySearchPatternField = searchField;
    mainPanel.add(searchField, new GridConstraints(1, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JTextField replaceField;
    replaceField = new JTextField();
    myReplacePatternField = replaceField;
    mainPanel.add(replaceField, new GridConstraints(2, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JTextField testField;
    testField = new JTextField();
    myTestExpressionField = testField;
    mainPanel.add(testField, new GridConstraints(4, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final JTextField resultField;
    resultField = new JTextField();
    myResultField = resultField;
    resultField.setText("");
    resultField.setEditable(false);
    resultField.setEnabled(true);
    mainPanel.add(resultField, new GridConstraints(5, 1, 1, 1, 8, 1, 6, 0, null, new Dimension(150, -1), null));
    final Spacer middleSpacer;
    middleSpacer = new Spacer();
    mainPanel.add(middleSpacer, new GridConstraints(3, 0, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 19), null));
    final Spacer bottomSpacer;
    bottomSpacer = new Spacer();
    mainPanel.add(bottomSpacer, new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    final JLabel helpLabel;
    helpLabel = new JLabel();
    $$$loadLabelText$$$(helpLabel, ResourceBundle.getBundle("com/almworks/tracklink/util/StringBundle").getString("codelink.edit.helptext"));
    helpLabel.setHorizontalAlignment(2);
    helpLabel.setVerticalTextPosition(3);
    helpLabel.setVerticalAlignment(3);
    helpLabel.setHorizontalTextPosition(2);
    mainPanel.add(helpLabel, new GridConstraints(7, 0, 1, 2, 9, 3, 0, 0, null, null, null));
    final JPanel wizardsContainer;
    wizardsContainer = new JPanel();
    wizardsContainer.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    mainPanel.add(wizardsContainer, new GridConstraints(0, 0, 1, 2, 0, 3, 3, 1, null, new Dimension(400, -1), null));
    final Spacer wizardsSpacer;
    wizardsSpacer = new Spacer();
    wizardsContainer.add(wizardsSpacer, new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    final JPanel wizardsPanel;
    wizardsPanel = new JPanel();
    myWizardsPanel = wizardsPanel;
    wizardsContainer.add(wizardsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  /**
   * Load label text from specified string. <br>
   * The string may contain the symbol &, to pointout next symbol will be mnemonic
   *
   * @param component         component to be loaded with text
   * @param text       text to be loaded. If text contains few & the first will be used
   */
  private void $$$loadLabelText$$$(JLabel component, String text) {
    StringBuffer result = new StringBuffer();
    boolean mnemonicFound = false;
    char mnemonic = '\0';
    int mnemonicPos = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!mnemonicFound && text.charAt(i) != '&') {
          mnemonicFound = true;
          mnemonic = text.charAt(i);
          mnemonicPos = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (mnemonicFound) {
      component.setDisplayedMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicPos);
    }
  }
}
