/*
 * Prepares dev container builds whose sources come from a git repository held in a Docker volume.
 * getSourcesVolume reuses a volume whose name is derived from the repository URL and branch, or
 * asks the GitRepoSourcesProvider to create one. copyFileToVolume writes into that volume through
 * a temporary helper container that mounts it at /projectName. gitAwareConfigPreparation then
 * normalizes the devcontainer model, points its workspace folder into the volume mount and returns
 * it with labels that record the original model.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.DockerAgentVolume
import com.intellij.docker.agent.asMount
import com.intellij.docker.agent.devcontainers.DevcontainerBuildConfig
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel.ModelNormalizer
import com.intellij.docker.agent.devcontainers.DevcontainerPaths
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy.GitData
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.terminal.pipe.DockerMessagesPrinter.Companion.messagesPrinter
import com.intellij.docker.agent.util.MD5
import com.intellij.docker.agent.util.findVolumeByName
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.toClientMount
import com.intellij.docker.agent.util.toJson
import com.intellij.docker.agent.util.toSystemIndependentName
import com.intellij.docker.agent.util.withStringBefore
import com.intellij.docker.agent.util.withTemporaryContainer
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.coroutines.coroutineContext

/**
 * Common implementation of the git-based build strategies.
 */
abstract class BuildDevcontainerWithSourcesFromGit(
  private val agent: DockerAgent,
  val gitData: GitData,
  private val sourcesProvider: GitRepoSourcesProvider,
  private val helperContainerTag: String,
  defaultRemoteDir: String,
) : DevcontainerBuildStrategy(agent, defaultRemoteDir) {
  override val gitConfig: Map<String, String>
    get() = gitData.gitConfig
  /**
   * Folder name under which the helper container mounts the sources volume.
   */
  protected val projectName = GitData.computeProjectName(gitData)


  /**
   * Called only when no volume with the given name exists yet; it must create the volume under
   * that name and fill it with the repository sources.
   */
  interface GitRepoSourcesProvider {
    suspend fun provideSourcesVolume(volumeName: String): DockerAgentVolume
  }

  /**
   * Starts a container from helperContainerTag with the sources volume mounted at /projectName and
   * passes it to block.
   */
  protected suspend fun <T : Any> withHelperContainer(
    sourcesVolume: DockerAgentVolume,
    block: suspend (DockerAgentContainer) -> T?,
  ): T? {
    return agent.withTemporaryContainer(helperContainerTag,
                                  { withMounts(listOf(sourcesVolume.asMount("/$projectName", true).toClientMount())) }, block)
  }


  /**
   * @param remotePath,  relative path *inside the sources' mount point*
   */
  protected suspend fun copyFileToVolume(sourcesVolume: DockerAgentVolume,
                                         localPath: Path,
                                         remotePath: String) {
    // remotePath is resolved under the mount, so "a/b.json" for project "proj" lands at
    // "/proj/a/b.json"; the block's result is discarded.
    withHelperContainer(sourcesVolume) { container ->
      container.copyFileToContainer(localPath, "/$projectName/$remotePath")
    }
  }

  protected suspend fun getSourcesVolume(): DockerAgentVolume? {
    // the sources volume is shared between all model paths of the same repository and branch
    val sourcesVolumeName = "jb_devcontainer_sources_${hashFrom(gitData.copy(modelPath = null))}"
    val previousSourcesVolume = agent.findVolumeByName(sourcesVolumeName)

    if (previousSourcesVolume !== null) {
      coroutineContext.messagesPrinter?.printSuccess(DockerAgentBundle.message("DevContainerPreparation.reuse.sources.volume.from.the.previous.dev.container"))
      return previousSourcesVolume
    }
    else {
      return sourcesProvider.provideSourcesVolume(sourcesVolumeName)
    }
  }

  protected suspend fun gitAwareConfigPreparation(rootBuildFolder: Path,
                                                  from: DevcontainerJsonModel,
                                                  sourcesVolume: DockerAgentVolume?): DevcontainerBuildConfig {
    //todo: Do not use `rootBuildFolder` here
    val defaultMountPath = from.workspaceFolder ?: "$defaultRemoteDir/${GitData.computeProjectName(gitData)}"

    var model = from.copy(
      name = from.name.nullize() ?: GitData.computeProjectName(gitData),
    )

    //expand all model content except workspace folder (compute fallback value)
    model = ModelNormalizer(
      localEnvs = agent.cliFacade.fetchHostEnvs(),
      localSource = rootBuildFolder,
      defaultTarget = defaultMountPath
    ).normalizeModel(model)

    // If normalization leaves a workspaceFolder, it replaces the default computed above.
    val mountPath = model.workspaceFolder ?:  defaultMountPath
    // The mount path is extended by the folder derived from modelPath; with no modelPath, or no
    // derived folder, workspacePath equals mountPath.
    val workspacePath = mountPath + (gitData.computeWorkspaceFolderFromModelPath()?.withStringBefore("/") ?: "")

    model = model.copy(workspaceFolder = workspacePath)

    // Without a volume, the model keeps its own workspaceMount.
    if (sourcesVolume !== null) {
      model = model.copy(workspaceMount = sourcesVolume.asMount(mountPath, true))
    }

    // The initial-model label serializes `from`, the model before renaming and normalization.
    return DevcontainerBuildConfig(
      model,
      mapOf(
        "com.intellij.devcontainer.initial.model" to from.toJson(),
        "com.intellij.devcontainer.workspace.path" to workspacePath
      )
    )
  }

  companion object {
    @JvmStatic
    protected fun hashFrom(gitData: GitData): String {
      //strip user credentials from the url
      val url = gitData.url.substringAfterLast("@").substringAfterLast("http://").substringAfterLast("https://")
      // Replacing ":" makes "host:org/repo" hash the same as "host/org/repo". The parts are joined
      // without separators.
      val hashInput = "${url.replace(":", "/")}${gitData.branch}${gitData.modelPath ?: ""}"
      return MD5.getHash(hashInput)
    }
  }
}

/**
 * Returns null when there is no modelPath or computeSourcesMountPath gives null; separators in the
 * result are normalized to "/".
 */
private fun GitData.computeWorkspaceFolderFromModelPath(): String? {
  val modelPath = modelPath ?: return null
  val path = Paths.get(modelPath)
  return DevcontainerPaths.computeSourcesMountPath(path)?.toString()?.toSystemIndependentName()
}
