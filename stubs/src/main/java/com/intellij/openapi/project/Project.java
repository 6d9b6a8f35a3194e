// Stand-in for the IDE platform's Project API. The console host (host.ConsoleHost) opens one project on a folder.
package com.intellij.openapi.project;

import com.intellij.openapi.components.ComponentManager;

public interface Project extends ComponentManager {
  String DIRECTORY_STORE_FOLDER = ".idea";

  String getName();
  String getBasePath();
  default String getProjectFilePath() { return getBasePath() == null ? null : getBasePath() + "/.idea/misc.xml"; }
  default String getLocationHash() { return getName() + Integer.toHexString(String.valueOf(getBasePath()).hashCode()); }
  default boolean isOpen() { return !isDisposed(); }
  /**
   * Always true here, while the platform's is false until the project has finished opening.
   */
  default boolean isInitialized() { return true; }
  default boolean isDefault() { return false; }
  default void save() {}
}
