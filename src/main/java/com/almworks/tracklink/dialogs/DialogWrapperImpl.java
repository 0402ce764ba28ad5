/*
 * Wraps a DialogOrientedComponent in a modal IntelliJ dialog whose center panel is the component's
 * panel and whose OK button follows the component's correctness.
 */
package com.almworks.tracklink.dialogs;

import com.intellij.openapi.ui.DialogWrapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class DialogWrapperImpl extends DialogWrapper {
  private final JComponent myContent;
  private DialogOrientedComponent myComponent;

  public DialogWrapperImpl(JComponent invoker, DialogOrientedComponent component, String title) {
    super(invoker, false);
    myComponent = component;
    setTitle(title);
    setModal(true);
    // The panel must be set before init(), because init() builds the dialog by calling
    // createCenterPanel.
    myContent = component.getCenterPanel();
    init();
    // Escape anywhere in the focused window closes the dialog with the cancel code.
    myContent.registerKeyboardAction(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        close(CANCEL_EXIT_CODE);
      }
    }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    // Registered after init(); the listener fires at once, so OK starts enabled or disabled to
    // match the current input.
    myComponent.addCorrectnessChangeListener(new CorrectnessChangeListener() {
      public void correctnessChanged(boolean isCorrectNow) {
        setOKActionEnabled(isCorrectNow);
      }
    });
  }

  protected JComponent createCenterPanel() {
    return myContent;
  }

  public JComponent getPreferredFocusedComponent() {
    return myComponent.getPreferredFocusedComponent();
  }
}
