/*
 * Builds the starting build context for a dev container whose sources come from a git repository
 * while its devcontainer.json is local. provideInitialBuildContext copies the local model into the
 * sources volume when one exists. It then runs the parent's git-aware preparation on the parsed
 * model and appends labels for the local and remote sources and the in-container model path. Any
 * initializeCommand runs next, and the result pairs an MD5 of the model path with the
 * BuildContext.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.devcontainers.execute
import com.intellij.docker.agent.util.MD5
import com.intellij.docker.agent.util.toJson
import kotlin.io.path.readText

class BuildDevcontainerFromLocalDataWithSourcesFromGit(
  private val agent: DockerAgent,
  gitData: GitData,
  sourcesProvider: GitRepoSourcesProvider,
  val localBuildData: LocalBuildData,
  helperContainerTag: String,
  defaultRemoteDir: String,
) :
  BuildDevcontainerWithSourcesFromGit(agent, gitData, sourcesProvider, helperContainerTag, defaultRemoteDir) {

  override suspend fun provideInitialBuildContext(): Pair<String, BuildContext> {
    val modelFile = localBuildData.modelFile
    val localSourcesDir = localBuildData.sourcesDir

    // When getSourcesVolume returns null, the copy step is skipped and preparation receives a null
    // volume.
    val sourcesVolume = getSourcesVolume()
    // The local devcontainer.json is placed into the sources volume next to the cloned sources
    sourcesVolume?.let {
      copyFileToVolume(
        sourcesVolume = it,
        localPath = localBuildData.modelFile,
        remotePath = localBuildData.modelFile.computeRelativeModelPath(),
      )
    }

    val preparedConfig = gitAwareConfigPreparation(
      rootBuildFolder = localBuildData.sourcesDir,
      from = DevcontainerJsonModel.fromString(modelFile.readText()),
      sourcesVolume = sourcesVolume,
    )
    // The json.path label uses the workspaceFolder set by preparation; the !! throws if it is
    // still null.
    val config = preparedConfig
      .appendLabels(
        Pair("com.intellij.devcontainer.local.source", localBuildData.toJson()),
        Pair("com.intellij.devcontainer.remote.source", gitData.toJson()),
        Pair("com.intellij.devcontainer.json.path", localBuildData.modelFile.resolveRemoteModelPath(preparedConfig.devcontainerJsonModel.workspaceFolder!!))
      )

    // The command runs after labelling, uses the prepared model, and receives the local sources
    // path rather than the volume.
    config.devcontainerJsonModel.initializeCommand?.let { initializeCommand ->
      initializeCommand.execute(agent, localSourcesDir.toString())
    }

    // The id uses the same path hash as the mount strategy, so both give one id for one model
    // file.
    return MD5.getHash(modelFile.toString()) to BuildContext(
      effectiveSourcesDir = localBuildData.sourcesDir,
      modelPath = modelFile.parent,
      config = config,
    )
  }
}
