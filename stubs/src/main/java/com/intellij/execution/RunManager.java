// Stand-in for the IDE platform's run manager: the project's stored run configurations, in the order added; changes
// are published on RunManagerListener.TOPIC.
package com.intellij.execution;

import com.intellij.openapi.components.Service;
import com.intellij.openapi.project.Project;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Service(Service.Level.PROJECT)
public final class RunManager {
  private final Project project;
  private final List<RunnerAndConfigurationSettings> settings = new CopyOnWriteArrayList<>();

  public RunManager(Project project) { this.project = project; }

  public static RunManager getInstance(Project project) { return project.getService(RunManager.class); }

  public List<RunnerAndConfigurationSettings> getAllSettings() { return new ArrayList<>(settings); }

  public RunnerAndConfigurationSettings findConfigurationByName(String name) {
    for (RunnerAndConfigurationSettings s : settings) if (s.getName().equals(name)) return s;
    return null;
  }

  public void addConfiguration(RunnerAndConfigurationSettings s) {
    settings.add(s);
    publisher().runConfigurationAdded(s);
  }

  public void removeConfiguration(RunnerAndConfigurationSettings s) {
    if (settings.remove(s)) publisher().runConfigurationRemoved(s);
  }

  public void fireRunConfigurationChanged(RunnerAndConfigurationSettings s) { publisher().runConfigurationChanged(s); }

  private RunManagerListener publisher() { return project.getMessageBus().syncPublisher(RunManagerListener.TOPIC); }
}
