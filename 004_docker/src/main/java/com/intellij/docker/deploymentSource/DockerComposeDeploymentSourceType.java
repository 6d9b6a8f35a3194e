/*
 * Describes a Docker Compose file as a deployment source and is looked up as a single registered
 * extension through getInstance. Validation runs the base checks first and then the compose file,
 * timeout, env file and project name checks, in that order. Display and suggested names are built
 * from the last two segments of the source file path, and the suggested name also carries the
 * selected services. The force-build flag is stored as the whole run CLI options value of the
 * configuration.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.DockerIcons;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.docker.deploymentSource.DockerComposeDeploymentValidationKt.checkComposeFile;
import static com.intellij.docker.deploymentSource.DockerComposeDeploymentValidationKt.checkEnvFiles;
import static com.intellij.docker.deploymentSource.DockerComposeDeploymentValidationKt.checkProjectName;
import static com.intellij.docker.deploymentSource.DockerComposeDeploymentValidationKt.checkTimeout;

public final class DockerComposeDeploymentSourceType extends DockerSingletonDeploymentSourceType {
  private static final String DEFAULT_FILE_NAME = "docker-compose.yml";
  /**
   * The type ID is the default file name itself, so changing DEFAULT_FILE_NAME also changes the ID
   * under which this source type is identified.
   */
  static final String ID = DEFAULT_FILE_NAME;
  private static final String CLI_OPTION_FORCE_BUILD = "--build";

  public static DockerComposeDeploymentSourceType getInstance() {
    return findExtension(DockerComposeDeploymentSourceType.class);
  }

  public DockerComposeDeploymentSourceType() {
    super(ID, DockerBundle.message("DockerComposeDeploymentSourceType.name"), DockerIcons.DockerComposeFile);
  }

  @NotNull
  @Override
  public String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration, @Nullable DockerRuntimeBase runtime) {
    String composeFilePath = configuration.getSourceFilePath();
    // A null path becomes the literal text "null", so split never sees null; if lastTwoSegments
    // yields "app/docker-compose.yml", splitting on runs of slashes gives "app" as element 0, the
    // folder shown in the name.
    String[] folderAndFile = lastTwoSegments(composeFilePath == null ? "null" : composeFilePath).split("/+");
    return DockerBundle.message("DockerComposeDeploymentSourceType.deploymentName", folderAndFile[0]);
  }

  @Override
  public void checkDeploymentConfiguration(@NotNull Project project, @NotNull DockerDeploymentConfiguration configuration) throws RuntimeConfigurationException {
    // Each check throws on the first problem, so later checks run only when earlier ones pass.
    super.checkDeploymentConfiguration(project, configuration);
    checkComposeFile(project, configuration);
    checkTimeout(configuration);
    checkEnvFiles(project, configuration);
    checkProjectName(configuration);
  }

  @Override
  public @Nullable String suggestConfigurationName(@NotNull DockerDeploymentConfiguration configuration) {
    String sourceFilePath = configuration.getSourceFilePath();
    if (StringUtil.isEmptyOrSpaces(sourceFilePath)) return null;

    // trimEnd drops the suffix only when it is present: "app/docker-compose.yml" becomes "app",
    // while a custom name such as "app/compose.prod.yml" stays whole.
    StringBuilder name = new StringBuilder(StringUtil.trimEnd(lastTwoSegments(sourceFilePath), "/" + DEFAULT_FILE_NAME));
    List<String> services = configuration.getServices();
    // With services ["web"] the name becomes "app.web"; with ["web", "db"] it becomes "app[web,
    // db]" via List.toString.
    switch (services.size()) {
      case 0 -> { /* no services listed, no suffix */ }
      case 1 -> name.append('.').append(services.get(0));
      default -> name.append(services);
    }

    return DockerBundle.message("DockerComposeDeploymentSourceType.suggestRunConfigurationName", name.toString());
  }

  public void applyForceBuild(@NotNull DockerDeploymentConfiguration configuration, boolean forceBuild) {
    // Replaces the entire run CLI options value, so turning the flag off clears any other options
    // stored there too.
    configuration.setRunCliOptions(forceBuild ? CLI_OPTION_FORCE_BUILD : null);
  }

  public boolean isForceBuild(@NotNull DockerDeploymentConfiguration configuration) {
    // Exact match only: "--build" together with any other option reads as false.
    return CLI_OPTION_FORCE_BUILD.equals(configuration.getRunCliOptions());
  }
}
