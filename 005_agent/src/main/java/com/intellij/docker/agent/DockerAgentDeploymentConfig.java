package com.intellij.docker.agent;

import com.intellij.docker.agent.settings.DockerEnvVar;
import com.intellij.docker.agent.settings.DockerLabel;
import com.intellij.docker.agent.settings.DockerLink;
import com.intellij.docker.agent.settings.DockerPortBinding;
import com.intellij.docker.agent.settings.DockerVolumeBinding;
import java.io.File;

/**
 * What a deployment makes: the image (from a Dockerfile or by name) and the container run from it.
 * Null arrays mean "not set".
 */
public interface DockerAgentDeploymentConfig {
  enum PullImage { ALWAYS, MISSING, NEVER }

  /** The Dockerfile (for a Dockerfile source), else the file the configuration came from. */
  File getFile();

  PullImage getPullImage();

  /** For a Dockerfile source the tags to build; for an image source the image name first. */
  String[] getImageTags();

  String getContainerName();

  String[] getCustomRunOptions();

  String[] getCustomBuildOptions();

  boolean withTty();

  DockerLabel[] getLabels();

  /** The name of the source type: "IMAGE" for an image by name, anything else builds the Dockerfile. */
  String sourceType();

  boolean isBuildImageOnly();

  boolean isKeepExistingContainer();

  File getCustomContextFolder();

  String[] getEntrypoint();

  String[] getCommand();

  DockerPortBinding[] getPortBindings();

  Boolean getPublishAllPorts();

  boolean isPublishAllPorts();

  DockerLink[] getLinks();

  DockerVolumeBinding[] getVolumeBindings();

  DockerEnvVar[] getEnvVars();

  DockerEnvVar[] getBuildArgs();

  String[] getImplicitlyRequiredImages();
}
