/*
 * The keys that ProvidingPanel.getData compares against to return the model, the lifespan or a
 * status flag.
 */
package com.almworks.tracklink.popup;

public class PopupConstants {
  public static final String ARTIFACT_INFO_MODEL = "ArtifactInfoList";
  public static final String POPUP_LIFESPAN = "PopupLifespan";
  public static final String NEED_DOWNLOAD_ISSUES = "NeedDownloadIssues";
  public static final String NEED_MAKE_CONNECTION = "NeedMakeConnection";
}
