/*
 * Hands out one FileMapper per project, keyed by the project's base directory URL, and creates a
 * FileMapperImpl on the first request for a key. loadState copies another manager's mappers in and
 * replaces any already stored under the same key.
 */
package com.almworks.tracklink.filemonitoring;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.containers.HashMap;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FileMapperManager {
  private static final String MANAGER_ELEM = "TrackLink.FileMapperManager";
  private static final String MAPPER_ELEM = "FileMapper";

  private static final String DEFAULT_PROJECT_URL = "default";
  private static final String PROJECT_ATTR = "projectURL";

  public Map<String, FileMapper> myMap = new HashMap<String, FileMapper>();

  @NotNull
  public FileMapper getFileMapper(@NotNull Project project) {
    VirtualFile baseDir = project.getBaseDir();
    // Every project without a base directory shares the "default" key and so the same mapper.
    String projectUrl = baseDir == null ? DEFAULT_PROJECT_URL : baseDir.getUrl();
    FileMapper mapper = myMap.get(projectUrl);
    if (mapper == null) {
      mapper = new FileMapperImpl(projectUrl);
      myMap.put(projectUrl, mapper);
    }
    return mapper;
  }

  public void loadState(FileMapperManager state) {
    myMap.putAll(state.myMap);
  }
}
