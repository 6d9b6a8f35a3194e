package com.intellij.docker.agent.devcontainers

import java.nio.file.Path

/**
 * Locates the host folder that holds the dev container sources.
 */
object DevcontainerPaths {
  /**
   * The sources folder of a devcontainer.json: the folder holding `.devcontainer/` (also for
   * `.devcontainer/<name>/devcontainer.json`) or `.devcontainer.json`; null when there is none above it.
   */
  fun computeSourcesMountPath(modelFile: Path): Path? {
    // A file with no parent folder has no sources folder.
    val parent = modelFile.parent ?: return null
    if (modelFile.fileName.toString() == ".devcontainer.json") return parent
    var folder: Path? = parent
    // For example, /p/.devcontainer/py/devcontainer.json walks up to /p/.devcontainer and gives
    // /p.
    while (folder != null && folder.fileName?.toString() != ".devcontainer") folder = folder.parent
    return folder?.parent
  }
}
