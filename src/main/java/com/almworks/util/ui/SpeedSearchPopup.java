/*
 * Shows a bordered label just above the owner's top-left corner with the current search text, and
 * only while the focus-check component has focus. updatePopupText grows the label and rebuilds the
 * popup, updatePopupLocation rebuilds an existing one, and destroyPopup hides it and resets the
 * width.
 */
package com.almworks.util.ui;

import com.intellij.openapi.util.text.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;

public class SpeedSearchPopup extends JPanel {
  private static final int INIT_WIDHT = 120;
  private static final int INIT_HEIHT = 20;
  private int hintWidth = INIT_WIDHT;
  private final JLabel myLabel;
  private Component myOwner;
  private Component myFocusCheck;
  private Popup myPopup;

  public SpeedSearchPopup(Component owner, Component focusCheck) {
    myOwner = owner;
    myFocusCheck = focusCheck;
    myLabel = new JLabel();
    myLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
    myPopup = null;
  }

  public void updatePopupLocation() {
    if (myPopup != null) createPopup();
  }

  public void createPopup() {
    // A Swing Popup has no move method, so the old one is hidden and a new one is built at the
    // current location.
    if (myPopup != null) myPopup.hide();
    myPopup = null;
    if (myFocusCheck.hasFocus()) {
      myLabel.setPreferredSize(new Dimension(hintWidth, INIT_HEIHT));
      Point location = myOwner.getLocationOnScreen();
      myPopup = PopupFactory.getSharedInstance().getPopup(myOwner, myLabel, (int) location.getX(), (int) location.getY() - INIT_HEIHT);
      myPopup.show();
    }
  }

  public void updatePopupText(String text) {
    FontMetrics fm = myLabel.getFontMetrics(myLabel.getFont());
    // The text gets a margin of one font height. For example, with height 16 and width 120, text
    // over 104 pixels grows the width to 168.
    if (fm.stringWidth("Search: " + text) > (hintWidth - fm.getHeight())) {
      hintWidth += fm.getHeight() * 3;
      createPopup();
    } else {
      if (myPopup == null)
        createPopup();
    }
    myLabel.setText("<html>Search: <font color=\"FF0000\">" + StringUtil.escapeXml(text) + "</font></html>");
  }

  public void destroyPopup() {
    hintWidth = INIT_WIDHT;
    if (myPopup != null) myPopup.hide();
    myPopup = null;
  }
}
