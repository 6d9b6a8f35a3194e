package com.intellij.docker.agent.devcontainers

import java.nio.file.Files
import java.nio.file.Path

internal class DockerDevcontainerModelExtractorExtractModelClosure3x1x1x1(
  private val workingDir: Path,
  private val extractor: DockerDevcontainerModelExtractor,
  private val tempDir: Path?,
) : suspend (String) -> Path? {
  /**
   * Working-directory copy takes precedence; the git checkout is consulted only when no file
   * exists at the resolved path.
   */
  override suspend fun invoke(file: String): Path? {
    val result = workingDir.resolve(file)
    if (Files.exists(result)) return result

    // Not present in the working directory: fetch it from the git repository checkout
    return extractor.extractFileFromGitRepo(tempDir!!, file)
  }
}
