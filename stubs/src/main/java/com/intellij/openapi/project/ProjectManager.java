// Stand-in for the IDE platform's ProjectManager: the console host's one open project.
package com.intellij.openapi.project;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.util.messages.Topic;

public abstract class ProjectManager {
  public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("project manager", ProjectManagerListener.class);

  public static ProjectManager getInstance() {
    return ApplicationManager.getApplication().getService(ProjectManager.class);
  }

  /**
   * The platform gives null before the manager exists, but this stub just calls getInstance.
   */
  public static ProjectManager getInstanceIfCreated() { return getInstance(); }

  public abstract Project[] getOpenProjects();

  public abstract Project getDefaultProject();
}
