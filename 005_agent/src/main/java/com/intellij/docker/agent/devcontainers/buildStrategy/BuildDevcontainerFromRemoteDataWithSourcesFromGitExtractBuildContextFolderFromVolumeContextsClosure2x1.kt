/*
 * Resolves the env files named by the local compose files against the model file to remote paths,
 * then copies each path from the container through the git strategy.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.cli.DockerCli

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope

internal class BuildDevcontainerFromRemoteDataWithSourcesFromGitExtractBuildContextFolderFromVolumeContextsClosure2x1(
  private val dockerCli: DockerCli,
  private val localComposeFiles: List<Path>,
  private val git: BuildDevcontainerFromRemoteDataWithSourcesFromGit,
  private val modelFile: Path,
  private val container: DockerAgentContainer,
) : suspend (CoroutineScope) -> Unit {
  // Copies each distinct env file referenced by the compose files out of the container
  override suspend fun invoke(scope: CoroutineScope) {
    // Paths are gathered before any copy so that duplicates can be removed first.
    buildList {
      computeComposeEnvFiles(dockerCli, localComposeFiles).forEach { envFile ->
        git.resolveRemotePath(modelFile, envFile).also {
          add(it)
        }
      }
    }.distinct().forEach {
      // If two env files resolve to the same remote path, that path is copied only once.
      git.copyFile(container, it)
    }
  }
}
