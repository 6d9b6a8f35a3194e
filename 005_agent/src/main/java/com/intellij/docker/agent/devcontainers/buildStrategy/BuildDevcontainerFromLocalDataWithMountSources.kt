/*
 * Builds the starting build context for a dev container whose local sources directory is
 * bind-mounted into it. provideInitialBuildContext reads the local devcontainer.json and hashes
 * the model file's path into the container id. It then works out a default bind mount for the
 * sources, normalizes the model, and fills in the workspace mount and folder when they are absent.
 * It runs any initializeCommand on the host and returns the id together with a BuildContext whose
 * labels record the sources and the original model. gitConfig comes from the optional gitData.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.devcontainers.DevcontainerBuildConfig
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.execute
import com.intellij.docker.agent.devcontainers.specifyWorkspaceFolderIfNull
import com.intellij.docker.agent.devcontainers.specifyWorkspaceMountIfNull
import com.intellij.docker.agent.settings.DockerMount
import com.intellij.docker.agent.util.MD5
import com.intellij.docker.agent.util.getSystemIndependentPathString
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.toJson
import java.nio.file.Paths
import kotlin.io.path.name
import kotlin.io.path.readText

class BuildDevcontainerFromLocalDataWithMountSources(
  private val agent: DockerAgent,
  val localBuildData: DevcontainerBuildStrategy.LocalBuildData,
  defaultRemoteDir: String,
  val gitData: DevcontainerBuildStrategy.GitData? = null,
) : DevcontainerBuildStrategy(agent, defaultRemoteDir) {

  override suspend fun provideInitialBuildContext(): Pair<String, BuildContext> {
    // Throws IllegalStateException unless the local data asks for mounting, since this strategy
    // only supports bind-mounted sources.
    check(localBuildData.mount)
    val modelFile = localBuildData.modelFile
    val mount = localBuildData.sourcesDir

    val initialModel = DevcontainerJsonModel.fromString(modelFile.readText())
    // The id comes from the model file's path string, not its contents, so editing the file keeps
    // the same id.
    val devcontainerId = MD5.getHash(modelFile.toString())
    // The target is workspaceFolder when it is non-empty; otherwise it is built from the sources
    // directory name, e.g. defaultRemoteDir "/workspaces" and sources "/home/u/proj" give
    // "/workspaces/proj".
    val defaultMount = DockerMount(
      mount.toAbsolutePath().getSystemIndependentPathString(),
      initialModel.workspaceFolder.nullize() ?: "$defaultRemoteDir/${mount.name}",
      "bind",
    )

    // The name falls back to the sources directory name. The mount must be filled in before the
    // folder, because the folder defaults to the mount target; the !! throws if no mount is set by
    // then.
    val transformedModel = initialModel.copy(name = initialModel.name.nullize() ?: mount.name)
      .let { model ->
        DevcontainerJsonModel.ModelNormalizer(
          devcontainerId = devcontainerId,
          localEnvs = agent.cliFacade.fetchHostEnvs(),
          localSource = defaultMount.source?.let { Paths.get(it) },
          defaultTarget = defaultMount.target,
        ).normalizeModel(model)
      }
      .let { model ->
        specifyWorkspaceMountIfNull(model, defaultMount)
      }
      .let { model ->
        specifyWorkspaceFolderIfNull(model, model.workspaceMount!!.target)
      }

    // The command runs after normalization, so it sees the final model, and receives the local
    // sources path.
    transformedModel.initializeCommand?.let { initializeCommand ->
      initializeCommand.execute(agent, mount.toString())
    }

    return devcontainerId to BuildContext(
      effectiveSourcesDir = localBuildData.sourcesDir,
      modelPath = modelFile.parent,
      config = DevcontainerBuildConfig(
        devcontainerJsonModel = transformedModel,
        labels = mapOf(
          "com.intellij.devcontainer.workspace.path" to transformedModel.workspaceFolder!!,
          "com.intellij.devcontainer.sources.path" to transformedModel.workspaceMount?.source!!,
          "com.intellij.devcontainer.local.source" to localBuildData.toJson(),
          "com.intellij.devcontainer.initial.model" to initialModel.toJson(),
          "com.intellij.devcontainer.json.path" to localBuildData.modelFile.resolveRemoteModelPath(transformedModel.workspaceFolder)
        )),
    )
  }

  /**
   * Returns an empty map when no gitData was given.
   */
  override val gitConfig: Map<String, String> get() {
    return gitData?.gitConfig ?: emptyMap()
  }
}
