/*
 * Makes a sources volume for a git repository in three steps: clone into a temporary folder,
 * create the volume, then copy the clone into it through a helper container. A failed upload
 * removes the volume again. The temporary folder is deleted on every outcome.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.asMount
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy.GitData
import com.intellij.docker.agent.util.createVolume
import com.intellij.docker.agent.util.toClientMount
import com.intellij.docker.agent.util.withTemporaryContainer
import java.nio.file.Files
import kotlinx.coroutines.future.await

/**
 * Clones the repository with the git CLI of the IDE's machine and uploads the clone into a new volume through a
 * helper container of [helperContainerTag]; the volume holds the sources under `/<projectName>`.
 */
class GitCloneSourcesProvider(
  private val agent: DockerAgent,
  private val gitData: GitData,
  private val helperContainerTag: String,
) : BuildDevcontainerWithSourcesFromGit.GitRepoSourcesProvider {
  override suspend fun provideSourcesVolume(volumeName: String): DockerAgentVolume {
    val projectName = GitData.computeProjectName(gitData)
    val tempDir = Files.createTempDirectory("devcontainer-clone-")
    try {
      val clone = tempDir.resolve(projectName)
      val git = agent.cliFacade.general("git")
      // Each entry of gitConfig becomes a `-c key=value` option before the url and the target
      // folder.
      val args = listOf("clone", "--branch", gitData.branch) + gitData.gitConfig.flatMap { (k, v) -> listOf("-c", "$k=$v") } + listOf(gitData.url, clone.toString())
      val result = git.execAsyncWithResult(args).await()
      // A failed clone stops before any volume exists.
      check(result.exitCode == 0) { "git clone of ${gitData.url} failed: ${result.stdErr.joinToString("\n")}" }
      val volume = agent.createVolume(volumeName)
      try {
        // The archive's top folder is the project name, so copying it to `/` lands it on the
        // volume mounted at `/<projectName>`.
        agent.withTemporaryContainer(helperContainerTag, { withMounts(listOf(volume.asMount("/$projectName", true).toClientMount())) }) { container ->
          container.copyArchiveToContainerAsync("/", clone.toString()).await()
        }
      }
      catch (e: Throwable) {
        // A half-filled volume is removed before the error is rethrown.
        agent.dockerClient.removeVolumeCmd(volumeName).exec()
        throw e
      }
      return volume
    }
    finally {
      // Runs on success and failure; by now the volume holds its own copy of the sources.
      tempDir.toFile().deleteRecursively()
    }
  }
}
