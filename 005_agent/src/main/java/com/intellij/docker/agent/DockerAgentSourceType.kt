package com.intellij.docker.agent

/** Where a deployment's image comes from; the name is what [DockerAgentDeploymentConfig.sourceType] gives. */
enum class DockerAgentSourceType {
  /** Built from a Dockerfile. */
  DOCKERFILE,
  /** An existing image, found (or pulled) by name. */
  IMAGE,
}
