/*
 * Action identifier strings for associating, deassociating, and undoing or redoing an issue
 * association.
 */
package com.almworks.tracklink.actions;

public interface TracklinkActions {
  String ASSOSIATE = "TracklinkAssociateWithIssue";
  String DEASSOCIATE = "TracklinkDeassociateWithIssue";
  String UNDO_ASSOCIATE = "TrackLink.UndoAssociate";
  String REDO_ASSOCIATE = "TrackLink.RedoAssociate";
}
