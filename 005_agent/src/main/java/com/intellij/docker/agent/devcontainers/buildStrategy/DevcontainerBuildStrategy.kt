package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.devcontainers.DevcontainerBuildConfig
import com.intellij.docker.agent.devcontainers.DevcontainerPaths
import java.nio.file.Path

/**
 * Where a dev container's devcontainer.json and sources come from; gives the id of the dev container and its
 * initial build context.
 */
abstract class DevcontainerBuildStrategy(
  private val agent: DockerAgent,
  val defaultRemoteDir: String,
) {
  /** The id of the dev container and what to build it from. */
  abstract suspend fun provideInitialBuildContext(): Pair<String, BuildContext>

  /**
   * This is empty unless a strategy overrides it.
   */
  open val gitConfig: Map<String, String> get() = emptyMap()

  /** The sources as seen by the build, the folder holding devcontainer.json, and the config to build. */
  class BuildContext(
    val effectiveSourcesDir: Path,
    val modelPath: Path,
    val config: DevcontainerBuildConfig,
  )

  /** A local devcontainer.json and the local sources it belongs to; [mount] asks to bind-mount them. */
  data class LocalBuildData(val modelFile: Path, val sourcesDir: Path, val mount: Boolean)

  /** A git repository to clone: its [url], [branch], the devcontainer.json inside it ([modelPath]) and git settings. */
  data class GitData(
    val url: String,
    val branch: String,
    val modelPath: String? = null,
    val gitConfig: Map<String, String> = emptyMap(),
  ) {
    companion object {
      /** The repository's name: the last segment of the url without `.git`. */
      fun computeProjectName(gitData: GitData): String =
        gitData.url.trimEnd('/').substringAfterLast('/').substringAfterLast(':').removeSuffix(".git")
    }
  }
}

/** devcontainer.json's path inside the container: the workspace folder plus its path relative to the sources. */
internal fun Path.resolveRemoteModelPath(workspaceFolder: String): String = "${workspaceFolder.trimEnd('/')}/${computeRelativeModelPath()}"

/** This devcontainer.json's path relative to its sources folder, with `/` separators. */
internal fun Path.computeRelativeModelPath(): String {
  // Without a sources mount path, only the file name is returned, e.g. `devcontainer.json`.
  val sources = DevcontainerPaths.computeSourcesMountPath(this) ?: return fileName.toString()
  // For example, sources `/src/app` and file `/src/app/.devcontainer/devcontainer.json` give
  // `.devcontainer/devcontainer.json`, joined with `/` on any OS.
  return sources.relativize(this).joinToString("/")
}
