/*
 * Describes a Dockerfile as a deployment source, found as a registered extension through
 * getInstance. The suggested name comes from the last two path segments. The display name pairs
 * the source path with either an image piece for build-only runs or the inherited container piece.
 * The image piece prefers tags of a live image runtime and otherwise falls back to the configured
 * tags. Validation runs the base checks and then the Dockerfile, image tag and container name
 * checks.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerIcons;
import com.intellij.docker.agent.util.DockerUtil;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.DockerImageRuntime;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.docker.deploymentSource.DockerFileDeploymentValidationKt.checkDockerFile;

public final class DockerFileDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  static final String ID = "dockerfile";

  public static DockerFileDeploymentSourceType getInstance() {
    return findExtension(DockerFileDeploymentSourceType.class);
  }

  public DockerFileDeploymentSourceType() {
    super(ID, DockerBundle.message("DockerFileDeploymentSourceType.name"), DockerIcons.DockerFile_1);
  }

  @Override
  public @Nullable String suggestConfigurationName(@NotNull DockerDeploymentConfiguration configuration) {
    String sourceFilePath = configuration.getSourceFilePath();
    // A blank or missing path gives no suggestion at all.
    if (StringUtil.isEmptyOrSpaces(sourceFilePath)) return null;
    String lastTwo = lastTwoSegments(sourceFilePath);
    return DockerBundle.message("DockerFileDeploymentSourceType.suggestRunConfigurationName", lastTwo);
  }

  @NotNull
  @Override
  public String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                             @Nullable DockerRuntimeBase runtime) {
    // Build-only configurations produce no container, so the name describes the image instead.
    String namePiece = configuration.isBuildOnly()
                       ? getPresentableImageNamePiece(configuration, runtime)
                       : getPresentableContainerNamePiece(configuration, runtime);
    // The path is passed to the message as is, even when null.
    String path = configuration.getSourceFilePath();

    return DockerBundle.message("DockerFileDeploymentSourceType.deploymentName", namePiece, path);
  }

  @Override
  public void checkDeploymentConfiguration(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration) throws RuntimeConfigurationException {
    // Base checks run first; any thrown exception stops the rest.
    super.checkDeploymentConfiguration(project, configuration);
    checkDockerFile(project, configuration);
    // Both flags are false here, while the image source type passes true for both.
    checkImageTagFormat(configuration, false, false);
    checkContainerNameFormat(configuration);
  }

  private static @Nls @NotNull String getPresentableImageNamePiece(@NotNull DockerDeploymentConfiguration deployment,
                                                                   @Nullable DockerRuntimeBase runtime) {
    @NlsSafe String imagePiece;

    // Tags are shortened and then sorted case-insensitively. With two or more tags the piece is a
    // list text like "[a:1, b:2]". With exactly one tag it is that tag. With none it falls back to
    // the shortened image ID.
    if (runtime instanceof DockerImageRuntime imageRuntime) {
      List<String> tags = imageRuntime.getImageRepoTags().stream()
        .map(DockerUtil::shortedId)
        .sorted(String.CASE_INSENSITIVE_ORDER).toList();
      imagePiece = tags.size() > 1
                   ? tags.toString()
                   : tags.stream().findAny().orElse(DockerUtil.shortedId(imageRuntime.getId()));
    }
    else {
      // Without an image runtime, the configured tags are used, and the result may be null or
      // blank.
      imagePiece = deployment.getAllImageTagsJoined();
    }

    // A null or blank piece is replaced by the shared unknown placeholder.
    return imagePiece == null || StringUtil.isEmptyOrSpaces(imagePiece) ? NAME_PIECE_UNKNOWN.get() : imagePiece;
  }
}
