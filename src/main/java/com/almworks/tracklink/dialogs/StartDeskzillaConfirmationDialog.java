/*
 * Asks whether to start the linked application, with Yes and No buttons and an option to stop
 * asking. The option is backed by the model's auto-start flag, and the dialog is shown only while
 * auto-starting is not allowed.
 */
package com.almworks.tracklink.dialogs;

import com.almworks.tracklink.IssueLinkModel;
import com.almworks.tracklink.util.StringBundle;
import com.intellij.CommonBundle;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.util.ui.OptionsMessageDialog;

public class StartDeskzillaConfirmationDialog extends OptionsMessageDialog {
  private IssueLinkModel myModel;

  public StartDeskzillaConfirmationDialog(IssueLinkModel model, Project project) {
    super(
      project,
      StringBundle.get("popup.start_app_confirmation", model.getApplicationDisplayNameNotNull()),
      StringBundle.get("popup.start_app_title", model.getApplicationDisplayNameNotNull()),
      Messages.getQuestionIcon()
    );
    myModel = model;
    init();
    pack();
  }

  protected String getOkActionName() {
    return CommonBundle.getYesButtonText();
  }

  protected String getCancelActionName() {
    return CommonBundle.getNoButtonText();
  }

  protected boolean isToBeShown() {
    return !myModel.isAutoStartingAllowed();
  }

  protected void setToBeShown(boolean value, boolean onOk) {
    // The option is saved only on confirm: confirming with value false sets auto-starting allowed
    // to true and applies the model, so the dialog is not shown again.
    if (onOk) {
      myModel.setAutoStartingAllowed(!value);
      myModel.apply();
    }
  }

  protected boolean shouldSaveOptionsOnCancel() {
    return true;
  }
}
