/*
 * Describes an existing Docker image, given by tag or ID, as a deployment source, found as a
 * registered extension through getInstance. The display name is the container piece, followed by a
 * shortened first tag when no runtime exists yet. Every configuration gets the same fixed
 * suggested name. Validation requires at least one tag and then checks tag and container name
 * formats.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerIcons;
import com.intellij.docker.agent.util.DockerUtil;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.execution.configurations.RuntimeConfigurationError;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DockerImageDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  static final String ID = "docker-image";

  public static DockerImageDeploymentSourceType getInstance() {
    return findExtension(DockerImageDeploymentSourceType.class);
  }

  public DockerImageDeploymentSourceType() {
    super(ID, DockerBundle.message("DockerImageDeploymentSourceType.name"), DockerIcons.SingleImage);
  }

  @NotNull
  @Override
  public String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration, @Nullable DockerRuntimeBase runtime) {
    String namePiece = getPresentableContainerNamePiece(configuration, runtime);
    // Once a runtime exists, the container piece alone names the deployment.
    if (runtime != null) {
      return namePiece;
    }

    // getFirstElement yields null for an empty tag array, which the blank check below turns into
    // an empty suffix.
    String firstTagOrId = ArrayUtil.getFirstElement(configuration.getSeparateImageTags());
    String shortTag = StringUtil.isEmptyOrSpaces(firstTagOrId) ? "" : DockerUtil.shortedId(firstTagOrId);
    return DockerBundle.message("DockerImageDeploymentSourceType.deploymentName", namePiece, shortTag);
  }

  @Override
  public String suggestConfigurationName(@NotNull DockerDeploymentConfiguration configuration) {
    // The suggestion does not depend on the configuration, so it is never null here.
    return DockerBundle.message("DockerImageDeploymentSourceType.suggestRunConfigurationName");
  }

  @Override
  public void checkDeploymentConfiguration(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration) throws RuntimeConfigurationException {
    super.checkDeploymentConfiguration(project, configuration);
    String[] tags = configuration.getSeparateImageTags();
    // An empty tag array fails with an error, but only after the base checks pass.
    if (tags.length == 0) {
      throw new RuntimeConfigurationError(DockerBundle.message("DockerImageDeploymentSourceType.error.image.id.required"));
    }
    // Both flags are true here, unlike the Dockerfile source type, which passes false for both.
    checkImageTagFormat(configuration, true, true);
    checkContainerNameFormat(configuration);
  }
}
