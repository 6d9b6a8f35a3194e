package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.devcontainers.buildStrategy.DevcontainerBuildStrategy.GitData
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

/** Reads devcontainer.json of a git repository: from the working folder when it holds the file, else from a shallow clone. */
class DockerDevcontainerModelExtractor(private val agent: DockerAgent) {
  suspend fun extractModel(gitData: GitData, workingDir: Path): DevcontainerJsonModel {
    var tempDir: Path? = null
    try {
      val modelPath = gitData.modelPath ?: ".devcontainer/devcontainer.json"
      // The repository is cloned only when the working folder lacks the file.
      if (!Files.exists(workingDir.resolve(modelPath))) {
        // This is set only on the clone path. Otherwise it stays null and the cleanup below
        // removes nothing.
        tempDir = Files.createTempDirectory("devcontainer-model-")
        val result = agent.cliFacade.general("git")
          .execAsyncWithResult(listOf("clone", "--depth", "1", "--branch", gitData.branch, gitData.url, tempDir.toString())).await()
        check(result.exitCode == 0) { "git clone of ${gitData.url} failed: ${result.stdErr.joinToString("\n")}" }
      }
      val file = DockerDevcontainerModelExtractorExtractModelClosure3x1x1x1(workingDir, this, tempDir)(modelPath)
                 ?: error("${gitData.url} has no $modelPath")
      return DevcontainerJsonModel.fromString(file.readText())
    }
    finally {
      // This runs on success and on failure, after the file text has been read.
      tempDir?.toFile()?.deleteRecursively()
    }
  }

  /** The file of the clone in [tempDir], or null when the repository has none. */
  fun extractFileFromGitRepo(tempDir: Path, file: String): Path? = tempDir.resolve(file).normalize().takeIf { Files.exists(it) }
}
