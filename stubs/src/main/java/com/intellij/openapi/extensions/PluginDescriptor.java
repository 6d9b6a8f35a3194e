// Stand-in for the IDE platform's plug-in descriptor (the console host describes this plug-in from plugin.xml).
package com.intellij.openapi.extensions;

import java.nio.file.Path;

public interface PluginDescriptor {
  PluginId getPluginId();
  String getName();
  String getVersion();
  ClassLoader getPluginClassLoader();
  Path getPluginPath();
  default boolean isEnabled() { return true; }
}
