package com.almworks.tracklink.findusages;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/** Usages that are issue links in source comments. */
public class CodeLinkUsageGroup extends LinkUsageGroup {
  public CodeLinkUsageGroup(Project project, VirtualFile file) {
    // Bundle key of the group's text; all instances group together.
    super(project, file, "usage.group.code");
  }
}
