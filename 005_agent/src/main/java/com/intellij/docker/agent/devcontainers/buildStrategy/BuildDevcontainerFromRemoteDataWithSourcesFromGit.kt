/*
 * Copies devcontainer.json's whole folder out of the sources volume into a temporary build root
 * through a helper container, and also copies any compose files it names. Those compose files go
 * to a second step that works on the same container. The model is then prepared with git-aware
 * settings and labelled with the git data and the model's path inside the container. The build
 * root mirrors the volume's `/<projectName>/` layout, so relative paths in the model still resolve
 * locally.
 */
package com.intellij.docker.agent.devcontainers.buildStrategy

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentContainer
import com.intellij.docker.agent.devcontainers.DevcontainerJsonModel
import com.intellij.docker.agent.devcontainers.appendLabels
import com.intellij.docker.agent.util.TarEntryWrapper
import kotlinx.coroutines.flow.flow
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import com.intellij.docker.agent.util.toJson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.io.path.readText
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await

/**
 * Builds from the devcontainer.json inside a git repository ([GitData.modelPath], `.devcontainer/devcontainer.json`
 * by default) whose sources are cloned into a volume: the folder of devcontainer.json is copied out of the volume
 * as the local build context.
 */
class BuildDevcontainerFromRemoteDataWithSourcesFromGit(
  private val agent: DockerAgent,
  gitData: GitData,
  sourcesProvider: GitRepoSourcesProvider,
  helperContainerTag: String,
  defaultRemoteDir: String,
) : BuildDevcontainerWithSourcesFromGit(agent, gitData, sourcesProvider, helperContainerTag, defaultRemoteDir) {
  /**
   * Created on first use and shared by every copy, so all copied files land in one mirror of the
   * volume.
   */
  private val buildRoot: Path by lazy { Files.createTempDirectory("devcontainer-git-context-") }

  override suspend fun provideInitialBuildContext(): Pair<String, BuildContext> = coroutineScope {
    // The volume comes from the parent class; without it nothing can be copied, so the build stops
    // here.
    val sourcesVolume = getSourcesVolume() ?: error("No sources volume for ${gitData.url}")
    val modelFile = buildRoot.resolve(gitData.modelPath ?: ".devcontainer/devcontainer.json")
    // Resolving the model's absolute parent against itself gives that parent, so the whole folder
    // is copied: `.devcontainer/devcontainer.json` gives `/<projectName>/.devcontainer`.
    withHelperContainer(sourcesVolume) { container -> copyFile(container, resolveRemotePath(modelFile, modelFile.parent)) }
    // The folder can exist without the file, so the file is checked after the copy.
    check(Files.exists(modelFile)) { "${gitData.url} has no ${buildRoot.relativize(modelFile)}" }
    val model = DevcontainerJsonModel.fromString(modelFile.readText())
    // Only compose-based models need files beyond the model's own folder.
    model.dockerComposeFile?.let { files ->
      val localComposeFiles = files.map { modelFile.parent.resolve(it).normalize() }
      withHelperContainer(sourcesVolume) { container ->
        localComposeFiles.forEach { copyFile(container, resolveRemotePath(modelFile, it)) }
        // The compose files are copied first because this step receives their local paths.
        BuildDevcontainerFromRemoteDataWithSourcesFromGitExtractBuildContextFolderFromVolumeContextsClosure2x1(
          agent.cliFacade.docker(), localComposeFiles, this@BuildDevcontainerFromRemoteDataWithSourcesFromGit, modelFile, container)(this@coroutineScope)
      }
    }

    val prepared = gitAwareConfigPreparation(buildRoot, model, sourcesVolume)
    // `!!` throws when the prepared model has no workspace mount.
    val mountPath = prepared.devcontainerJsonModel.workspaceMount!!.target
    // With mount target `/workspaces/app` and model `.devcontainer/devcontainer.json`, the path
    // label is `/workspaces/app/.devcontainer/devcontainer.json`; joining with `/` keeps forward
    // slashes on any OS.
    val config = prepared.appendLabels(
      "com.intellij.devcontainer.remote.source" to gitData.toJson(),
      "com.intellij.devcontainer.json.path" to "$mountPath/${buildRoot.relativize(modelFile).joinToString("/")}",
    )
    // The id depends only on the git data; modelPath is the model's folder, not the file.
    hashFrom(gitData) to BuildContext(effectiveSourcesDir = buildRoot, modelPath = modelFile.parent, config = config)
  }

  /** The path inside the helper container of a local path under the build root. */
  fun resolveRemotePath(modelFile: Path, local: Path): String =
    "/$projectName/" + buildRoot.relativize(modelFile.parent.resolve(local).normalize()).joinToString("/")

  /** Copies a file or folder of the sources volume, without git's own files, to the same place under the build root. */
  suspend fun copyFile(container: DockerAgentContainer, remotePath: String) {
    // The archive's entries start with the copied item's own name, so they are unpacked into its
    // parent: `/<projectName>/.devcontainer/a.yml` goes to `buildRoot/.devcontainer`, with entry
    // `a.yml`.
    val target = buildRoot.resolve(remotePath.removePrefix("/$projectName/")).parent
    container.copyArchiveFromContainer(remotePath).await().use { stream ->
      val tar = TarArchiveInputStream(stream)
      // The flow ends when `nextEntry` returns null.
      val entries = flow { while (true) emit(TarEntryWrapper(tar, tar.nextEntry ?: break)) }
      GitEntryFilterFlow(entries).collect { (_, entry) ->
        val file = target.resolve(entry.name).normalize()
        // After normalising, an entry such as `../../x` would leave the build root, so it is
        // refused.
        check(file.startsWith(buildRoot)) { "Entry ${entry.name} points outside the build folder" }
        // Entries that are neither folders nor files, such as links, are skipped; `Files.copy`
        // reads only the current entry's bytes from the tar stream.
        if (entry.isDirectory) Files.createDirectories(file)
        else if (entry.isFile) { Files.createDirectories(file.parent); Files.copy(tar, file, StandardCopyOption.REPLACE_EXISTING) }
      }
    }
  }
}
