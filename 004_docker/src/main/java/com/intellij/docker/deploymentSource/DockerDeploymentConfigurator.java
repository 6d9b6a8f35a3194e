/*
 * Connects Docker deployment configurations to the remote server framework. It offers no preset
 * deployment sources and starts every configuration empty. It picks a settings editor by source
 * type and server. Name suggestions are delegated to the singleton source types, and a name counts
 * as generated only when it equals the current suggestion.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerCloudConfiguration;
import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.deployment.ui.DockerFileDeploymentEditor;
import com.intellij.docker.deployment.ui.DockerImageDeploymentEditor;
import com.intellij.docker.deployment.ui.compose.DockerComposeDeploymentEditor;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.remoteServer.configuration.RemoteServer;
import com.intellij.remoteServer.configuration.deployment.DeploymentConfigurator;
import com.intellij.remoteServer.configuration.deployment.DeploymentSource;
import com.intellij.remoteServer.configuration.deployment.DeploymentSourceType;
import com.intellij.util.ObjectUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerDeploymentConfigurator extends DeploymentConfigurator<DockerDeploymentConfiguration, DockerCloudConfiguration> {
  /**
   * Passed to every editor this configurator creates.
   */
  private final Project myProject;

  public DockerDeploymentConfigurator(Project project) {
    myProject = project;
  }

  @NotNull
  @Override
  public List<DeploymentSource> getAvailableDeploymentSources() {
    // No predefined sources are offered.
    return Collections.emptyList();
  }

  @NotNull
  @Override
  public DockerDeploymentConfiguration createDefaultConfiguration(@NotNull DeploymentSource source) {
    // The source is ignored; every source starts from a fresh configuration.
    return new DockerDeploymentConfiguration();
  }

  @Override
  public SettingsEditor<DockerDeploymentConfiguration> createEditor(@NotNull DeploymentSource source,
                                                                    @Nullable RemoteServer<DockerCloudConfiguration> server) {
    DeploymentSourceType sourceType = source.getType();
    // The compose editor needs a server, so a compose source with a null server is not an image
    // source either and falls through to DockerFileDeploymentEditor.
    return sourceType instanceof DockerComposeDeploymentSourceType && server != null
           ? new DockerComposeDeploymentEditor(myProject, server)
           : sourceType instanceof DockerImageDeploymentSourceType
             ? new DockerImageDeploymentEditor(myProject)
             : new DockerFileDeploymentEditor(myProject);
  }

  @Override
  public boolean isGeneratedConfigurationName(@NotNull String name,
                                              @NotNull DeploymentSource deploymentSource,
                                              @NotNull DockerDeploymentConfiguration deploymentConfiguration) {
    // When there is no suggestion, suggested is null and the non-null name never equals it, so the
    // result is false.
    String suggested = suggestConfigurationName(deploymentSource, deploymentConfiguration);
    return name.equals(suggested);
  }

  @Override
  public @Nullable String suggestConfigurationName(@NotNull DeploymentSource deploymentSource,
                                                   @NotNull DockerDeploymentConfiguration deploymentConfiguration) {
    // tryCast yields null for types that are not singleton source types; Optional.map then becomes
    // empty and the method returns null.
    return Optional.of(deploymentSource.getType())
      .map(o -> ObjectUtils.tryCast(o, DockerSingletonDeploymentSourceType.class))
      .map(o -> o.suggestConfigurationName(deploymentConfiguration))
      .orElse(null);
  }
}
