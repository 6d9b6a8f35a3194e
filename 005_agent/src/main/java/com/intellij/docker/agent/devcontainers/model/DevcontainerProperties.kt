package com.intellij.docker.agent.devcontainers.model

/**
 * Value sets of devcontainer.json properties shared by the full model and its dynamic part.
 */
interface DevcontainerProperties {
  /** The lifecycle command after which the container counts as ready. */
  @Suppress("EnumEntryName")
  enum class WaitFor { initializeCommand, onCreateCommand, updateContentCommand, postCreateCommand, postStartCommand }

  /** What happens to the container when the last client disconnects. */
  @Suppress("EnumEntryName")
  enum class ShutdownAction { none, stopContainer, stopCompose }
}
