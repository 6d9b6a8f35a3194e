// Stand-in for the IDE platform's path mappings: pairs of local and remote path prefixes.
package com.intellij.util;

import java.util.ArrayList;
import java.util.List;

public class PathMappingSettings {
  public static class PathMapping {
    private final String localRoot;
    private final String remoteRoot;

    public PathMapping(String localRoot, String remoteRoot) { this.localRoot = localRoot; this.remoteRoot = remoteRoot; }
    public String getLocalRoot() { return localRoot; }
    public String getRemoteRoot() { return remoteRoot; }
  }

  private final List<PathMapping> pathMappings = new ArrayList<>();

  public PathMappingSettings() {}
  public PathMappingSettings(List<PathMapping> mappings) { pathMappings.addAll(mappings); }

  public List<PathMapping> getPathMappings() { return pathMappings; }
  public void add(PathMapping mapping) { pathMappings.add(mapping); }

  /** The remote path for a local one by the first mapping whose local root holds it; the path itself otherwise. */
  public String convertToRemote(String localPath) {
    String path = localPath.replace('\\', '/');
    for (PathMapping m : pathMappings) {
      String root = m.getLocalRoot().replace('\\', '/');
      if (path.equals(root) || path.startsWith(root.endsWith("/") ? root : root + "/")) return m.getRemoteRoot() + path.substring(root.length());
    }
    return localPath;
  }
}
