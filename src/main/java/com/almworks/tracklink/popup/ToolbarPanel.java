/*
 * Builds the popup's top strip: an action toolbar on the west, a centred status label, and a title
 * label on the east, all over a two-line underline border. Callers refresh it through updateLabels
 * with an ArtifactInfoList. That method scans a snapshot of the list once. It collects whether any
 * entry waits for connection setup or for downloading, and finds the earliest nonzero timestamp.
 * It then rewrites both labels, so they always reflect the latest list passed in.
 */
package com.almworks.tracklink.popup;

import com.almworks.tracker.eapi.alpha.ArtifactInfo;
import com.almworks.tracker.eapi.alpha.ArtifactInfoStatus;
import com.almworks.tracklink.util.StringBundle;
import com.almworks.tracklink.util.Utils;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.GuiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

class ToolbarPanel extends JPanel {
  private final JLabel myTitleLabel = new JLabel();
  private final JLabel myStatusLabel = new JLabel("", SwingConstants.CENTER);

  public ToolbarPanel()
  {
    initBorder();
    initComponents();
  }

  private void initComponents() {
    setLayout(GuiUtils.createBorderLayout());
    setOpaque(false);

    ActionToolbar actionToolbar = Utils.createActionToolbar("Tracklink.Popup.Toolbar");
    // When no toolbar comes back, the west slot stays empty and the panel holds only the two
    // labels.
    if (actionToolbar != null) {
      add(actionToolbar.getComponent(), BorderLayout.WEST);
    }

    add(myStatusLabel, BorderLayout.CENTER);
    add(myTitleLabel, BorderLayout.EAST);
  }

  private void initBorder() {
    setBorder(new UnderlineBorder());
  }

  void updateLabels(ArtifactInfoList model) {
    boolean isWaitingForConnection = false;
    boolean isWaitingForDownload = false;
    // Keeps the smallest timestamp of the loaded entries (0 means not loaded), so the title shows the
    // earliest one.
    long firstTimestamp = Long.MAX_VALUE;
    for (ArtifactInfo artifactInfo : model.getValuesSnapshot()) {
      ArtifactInfoStatus status = artifactInfo.getStatus();
      if (status == ArtifactInfoStatus.WAIT_CONNECTION_SETUP) {
        isWaitingForConnection = true;
      }
      if (status == ArtifactInfoStatus.WAIT_DOWNLOADING) {
        isWaitingForDownload = true;
      }
      long timestamp = artifactInfo.getTimestamp();
      if (timestamp != 0 && timestamp < firstTimestamp) {
        firstTimestamp = timestamp;
      }
    }
    // With no loaded entry the title is cleared instead of formatting a date.
    if (firstTimestamp != Long.MAX_VALUE) {
      // The bundle pattern receives the earliest timestamp as a Date in argument 0.
      myTitleLabel.setText(new MessageFormat(StringBundle.get("popup.title")).format(new Object[]{new Date(firstTimestamp)}));
    } else {
      myTitleLabel.setText(null);
    }
    // A connection wait outranks a download wait: if one entry waits for connection setup and
    // another for downloading, only the connection status is shown.
    if (isWaitingForConnection) {
      setStatus(Utils.getStatusPresentation(ArtifactInfoStatus.WAIT_CONNECTION_SETUP));
    } else if (isWaitingForDownload) {
      setStatus(Utils.getStatusPresentation(ArtifactInfoStatus.WAIT_DOWNLOADING));
    } else {
      setStatus("");
    }
  }

  private void setStatus(String status) {
    // A null or empty status clears the label; any other text gets an ellipsis, so "Loading"
    // becomes "Loading...".
    myStatusLabel.setText(StringUtil.isEmpty(status) ? "" : status + "...");
  }

  private static class UnderlineBorder implements Border {
    public Insets getBorderInsets(Component c) {
      // Reserves the bottom 2 pixels, exactly the two rows paintBorder draws.
      return new Insets(0, 0, 2, 0);
    }

    public boolean isBorderOpaque() {
      return true;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
      Color base = c.getBackground();
      // Falls back to gray so darker() and brighter() have a colour to derive from.
      if (base == null) base = Color.GRAY;
      g.setColor(base.darker());
      // The darker row sits above the brighter row, which gives the etched look.
      g.drawLine(0, height - 2, width, height - 2);
      g.setColor(base.brighter());
      g.drawLine(0, height - 1, width, height - 1);
    }
  }
}
