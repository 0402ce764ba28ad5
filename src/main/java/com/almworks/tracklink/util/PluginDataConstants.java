/*
 * String identifiers for data keys, action groups, a popup place and a filter string. A data
 * lookup matches only when the provider and the consumer use the same string, so both sides should
 * refer to these constants.
 */
package com.almworks.tracklink.util;

public interface PluginDataConstants {
  final static String SELECTED_COLLECTION = "DashboardSelection";
  final static String SELECTED_ARTIFACT_ROW = "ArtifactInfoNodes";
  final static String ISSUE_LINK = "IssueLink";
  final static String LINK_CHECK_MAP = "LinkCheckMap";
  static final String BOOLEAN_WRAPPER = "BooleanWrapper";
  static final String SELECTION_MARKUP_PROVIDER = "SelectionMarkupProvider";
  static final String TRACKLINK_POPUPS_PLACE = "TracklinkPopups";

  public static final String DASHBOARD_TOOLBAR_GROUP_ID = "DashboardToolbar";
  public static final String DASHBOARD_POPUP_GROUP_ID = "DashboardPopup";

  public static final String FILTRATION_STRING = "FiltrationString";
}
