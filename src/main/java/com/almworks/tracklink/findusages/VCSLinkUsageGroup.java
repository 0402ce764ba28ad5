package com.almworks.tracklink.findusages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Usages that are issue links in commit messages. */
public class VCSLinkUsageGroup extends LinkUsageGroup {
  public VCSLinkUsageGroup(Project project, VirtualFile file) {
    // Bundle key of the group's text; all instances group together.
    super(project, file, "usage.group.vcs");
  }
}
