package com.intellij.docker.agent.compose.cli

import com.intellij.docker.agent.cli.compose.AbstractDockerComposeCmdCliBuilder

/** `down`: removes the project's containers and networks, and on request its volumes, orphans and images. */
class DockerComposeDownCliBuilder : AbstractDockerComposeCmdCliBuilder<DockerComposeDownCliBuilder>("down") {
  /** Values of `--rmi`; [none] leaves the option out. */
  @Suppress("EnumEntryName")
  enum class ImageKind { all, local, none }

  private var removeVolumes = false
  private var removeOrphans = false
  /**
   * With none as the default, --rmi is added only when asked for.
   */
  private var removeImages = ImageKind.none

  fun withRemoveVolumes(on: Boolean) = self.also { removeVolumes = on }
  fun withRemoveOrphans(on: Boolean) = self.also { removeOrphans = on }
  fun withRemoveImages(kind: ImageKind) = self.also { removeImages = kind }

  override fun addCommandOptions(args: MutableList<String>) {
    if (removeVolumes) args += "--volumes"
    if (removeOrphans) args += "--remove-orphans"
    // The enum name is the CLI value, so local gives "--rmi local"; renaming entries changes the
    // command.
    if (removeImages != ImageKind.none) args += listOf("--rmi", removeImages.name)
  }
}
