/*
 * Provides the shared base for deployment sources that produce one Docker deployment, giving
 * subclasses naming and validation helpers. Subclasses must build a presentable deployment name.
 * The static checks compare image tags and container names against Docker's formats. On a mismatch
 * they throw a RuntimeConfigurationWarning whose quick fix rewrites the configuration with a
 * repaired value. checkDeploymentConfiguration and suggestConfigurationName do nothing by default,
 * so a subclass adds behaviour by overriding them.
 */
package com.intellij.docker.deploymentSource;

import com.intellij.docker.DockerDeploymentConfiguration;
import com.intellij.docker.agent.DockerRepoTag;
import com.intellij.docker.agent.impl.DockerRepoTagsKt;
import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.runtimes.DockerApplicationRuntime;
import com.intellij.docker.runtimes.DockerRuntimeBase;
import com.intellij.execution.configurations.RuntimeConfigurationException;
import com.intellij.execution.configurations.RuntimeConfigurationWarning;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.configuration.deployment.SingletonDeploymentSourceType;

import java.util.LinkedList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class DockerSingletonDeploymentSourceType extends SingletonDeploymentSourceType {
  /**
   * First character must be a letter or digit, the rest letters, digits, underscore, dot or
   * hyphen; used both to detect a bad container name and to confirm a repaired one before offering
   * it.
   */
  private static final Pattern CONTAINER_NAME_PATTERN =
    Pattern.compile("[a-zA-Z0-9][a-zA-Z0-9_.-]*");
  /**
   * Localized text used in place of a container name when none is known.
   */
  public static final Supplier<@Nls String> NAME_PIECE_UNKNOWN =
    DockerBundle.messagePointer(
      "DockerSingletonDeploymentSourceType.unknown.node.text");

  protected DockerSingletonDeploymentSourceType(@NotNull String id,
                                                @Nls @NotNull String presentableName,
                                                @NotNull Icon icon) {
    super(id, presentableName, icon);
  }

  /**
   * Null means no suggested name; subclasses may override.
   */
  @Nullable
  public @NlsActions.ActionText String suggestConfigurationName(@NotNull DockerDeploymentConfiguration configuration) {
    return null;
  }

  public abstract @NotNull @Nls String getPresentableDeploymentName(@NotNull DockerDeploymentConfiguration configuration,
                                                                    @Nullable DockerRuntimeBase runtime);

  public static @NotNull @Nls String getPresentableContainerNamePiece(@NotNull DockerDeploymentConfiguration configuration,
                                                                      @Nullable DockerRuntimeBase runtime) {
    // An application runtime supplies its own presentable name and takes priority; with any other
    // runtime or none, the name configured on the deployment is used.
    @NlsSafe String containerName = runtime instanceof DockerApplicationRuntime ? runtime.getPresentableName() : configuration.getContainerName();
    // A null or empty name is replaced by the unknown-node text.
    String s = StringUtil.isEmpty(containerName) ? NAME_PIECE_UNKNOWN.get() : containerName;
    return s;
  }

  public void checkDeploymentConfiguration(@NotNull Project project,
                                           @NotNull DockerDeploymentConfiguration configuration) throws RuntimeConfigurationException {
  }

  /**
   * atMaxOne rejects more than one tag; when allowDigest is false, digests are stripped from the
   * corrected form.
   */
  public static void checkImageTagFormat(@NotNull DockerDeploymentConfiguration configuration,
                                         boolean atMaxOne,
                                         boolean allowDigest) throws RuntimeConfigurationException {
    String[] allTags = configuration.getSeparateImageTags();
    // With no tags there is nothing to validate.
    if (allTags.length == 0) return;

    List<DockerRepoTag> validTags = new LinkedList<>();
    boolean allValid = true;
    for (String nextTag : allTags) {
      DockerRepoTag parsedTag = DockerRepoTag.fromString(nextTag);
      // Each tag is parsed twice, as written and in normalized valid form; equal fully qualified
      // references mean the written tag was already valid.
      DockerRepoTag validTag = DockerRepoTagsKt.validDockerRepoTagFromString(nextTag);
      // Because the digest is dropped only from the valid form, a tag written with a digest
      // compares unequal here and is reported as invalid.
      if (!allowDigest) { // Remove the Docker image digest
        validTag.setDigest(null);
      }
      allValid &= parsedTag.getFullyQualifiedReference().equals(validTag.getFullyQualifiedReference());
      validTags.add(validTag);
    }

    // The count is checked before the format, so with two tags only the too-many warning is
    // raised, and its fix keeps the first tag in its corrected form.
    if (atMaxOne && validTags.size() > 1) {
      throw new RuntimeConfigurationWarning(
        DockerBundle.message("SingletonDeploymentSourceType.error.image.tag.atMaxOne"),
        // quick fix: keep only the first tag
        () -> configuration.setAllImageTagsJoined(validTags.get(0).getFullyQualifiedReference())
      );
    }
    else if (!allValid) {
      // The corrected tags are joined with ", " now, so the quick fix later writes exactly this
      // string.
      String fixedJoin = StringUtil.join(validTags, t -> t.getFullyQualifiedReference(), ", ");
      throw new RuntimeConfigurationWarning(
        DockerBundle.message("SingletonDeploymentSourceType.error.image.tag.format"),
        // quick fix: replace with the corrected tags
        () -> configuration.setAllImageTagsJoined(fixedJoin)
      );
    }
  }

  protected static void checkContainerNameFormat(@NotNull DockerDeploymentConfiguration configuration) throws RuntimeConfigurationException {
    String containerName = configuration.getContainerName();
    if (StringUtil.isEmptyOrSpaces(containerName)) {
      return;
    }
    // Trimming first means surrounding spaces alone never trigger the warning.
    containerName = containerName.trim();
    if (!CONTAINER_NAME_PATTERN.matcher(containerName).matches()) {
      // Repair strips leading non-alphanumerics, then turns each run of other disallowed
      // characters into one underscore, e.g. "-my app!" becomes "my_app_".
      final String withoutBadStart = containerName.replaceAll("^[^a-zA-Z0-9]+", "");
      final String fixed = withoutBadStart.replaceAll("[^a-zA-Z0-9_.-]+", "_");
      RuntimeConfigurationWarning warning =
        new RuntimeConfigurationWarning(DockerBundle.message("SingletonDeploymentSourceType.error.container.name.format"));
      // The fix is offered only if the repair gives a nonempty valid name; "---" strips to empty,
      // so that warning has no quick fix.
      if (!fixed.isEmpty() && CONTAINER_NAME_PATTERN.matcher(fixed).matches()) {
        warning.setQuickFix(() ->  // quick fix: replace with the corrected name
                              configuration.setContainerName(fixed));
      }
      throw warning;
    }
  }

  /**
   * Returns the last two "/"-separated segments, e.g. "/a/b/c" gives "b/c".
   */
  protected @NotNull static String lastTwoSegments(@NotNull String systemIndependentPath) {
    final String SEPARATOR = "/";
    int lastSegmentStart = systemIndependentPath.lastIndexOf(SEPARATOR);
    // With no separator, or only one at index 0, the path is returned unchanged, so "/a" stays
    // "/a".
    if (lastSegmentStart <= 0) {
      return systemIndependentPath;
    }
    // If there's at least one segment (excluding the trailing one)
    int nextToLast = systemIndependentPath.lastIndexOf(SEPARATOR, lastSegmentStart - 1);
    // With a single inner separator such as "a/b", nextToLast is -1 and the whole path is
    // returned.
    String s = nextToLast < 0 ? systemIndependentPath : systemIndependentPath.substring(nextToLast + SEPARATOR.length());
    return s;
  }

  /**
   * Allows editing this source while the IDE is indexing.
   */
  @Override
  public boolean isEditableInDumbMode() {
    return true;
  }
}
