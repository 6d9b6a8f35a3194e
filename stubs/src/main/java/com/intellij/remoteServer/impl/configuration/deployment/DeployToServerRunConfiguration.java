// Stand-in for the IDE platform's remote-servers framework: the deploy run configuration, a server (by name) of a
// server type, a deployment source and the deployment's settings, edited through the type's configurator.
package com.intellij.remoteServer.impl.configuration.deployment;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationType;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.ServerType;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.RemoteServersManager;
import com.intellij.remoteServer.configuration.ServerConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfiguration;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import javax.swing.Icon;
import javax.swing.JComponent;

public class DeployToServerRunConfiguration<S extends ServerConfiguration, D extends DeploymentConfiguration> implements RunConfiguration {
  private final Project project;
  private String name;
  private final ServerType<S> serverType;
  private final DeploymentConfigurator<D, S> configurator;
  private String serverName;
  private DeploymentSource deploymentSource;
  private D deploymentConfiguration;

  public DeployToServerRunConfiguration(Project project, String name, ServerType<S> serverType, DeploymentConfigurator<D, S> configurator,
                                        DeploymentSource deploymentSource) {
    this.project = project;
    this.name = name;
    this.serverType = serverType;
    this.configurator = configurator;
    this.deploymentSource = deploymentSource;
    this.deploymentConfiguration = configurator.createDefaultConfiguration(deploymentSource);
  }

  @Override public Project getProject() { return project; }
  @Override public String getName() { return name; }
  @Override public void setName(String name) { this.name = name; }
  @Override public Icon getIcon() { return serverType.getIcon(); }
  public ServerType<S> getServerType() { return serverType; }
  public String getServerName() { return serverName; }
  public void setServerName(String serverName) { this.serverName = serverName; }
  public DeploymentSource getDeploymentSource() { return deploymentSource; }
  public void setDeploymentSource(DeploymentSource source) { deploymentSource = source; }
  public D getDeploymentConfiguration() { return deploymentConfiguration; }
  public void setDeploymentConfiguration(D configuration) { deploymentConfiguration = configuration; }

  public RemoteServer<S> getServer() {
    return serverName == null ? null : RemoteServersManager.getInstance().findByName(serverName, serverType);
  }

  @Override public ConfigurationType getType() {
    return new ConfigurationType() {
      // Each call builds a new ConfigurationType, unlike the platform, where a configuration
      // reports its one registered type.
      @Override public String getId() { return serverType.getId() + "-deploy"; }
      @Override public String getDisplayName() { return serverType.getPresentableName(); }
    };
  }

  /** The deployment settings' editor, applied to this configuration's deployment settings. */
  @Override public SettingsEditor<DeployToServerRunConfiguration<S, D>> getConfigurationEditor() {
    // Only the deployment settings are edited here, unlike the platform's editor, which also lets
    // the user pick the server and the deployment source.
    SettingsEditor<D> editor = configurator.createEditor(deploymentSource, getServer());
    return new SettingsEditor<>() {
      @Override protected void resetEditorFrom(DeployToServerRunConfiguration<S, D> s) { editor.resetFrom(s.getDeploymentConfiguration()); }
      @Override protected void applyEditorTo(DeployToServerRunConfiguration<S, D> s) throws ConfigurationException { editor.applyTo(s.getDeploymentConfiguration()); }
      @Override protected JComponent createEditor() { return editor.getComponent(); }
      @Override protected void disposeEditor() { editor.dispose(); }
    };
  }

  @Override public void checkConfiguration() throws RuntimeConfigurationException {
    deploymentConfiguration.checkConfiguration(getServer(), deploymentSource, project);
  }

  /** Deploys through the server type's connector to the chosen server; the run ends when the deployment does. */
  @Override public RunProfileState getState(Executor executor, ExecutionEnvironment environment) throws ExecutionException {
    RemoteServer<S> server = getServer();
    if (server == null) throw new ExecutionException("No server '" + serverName + "'");
    return new DeployToServerState<>(this, server, environment);
  }
}
