/*
 * Runs `git remote get-url origin` in the given directory and returns its stdout decoded as UTF-8,
 * wrapped in a Result.
 */
package com.intellij.clouds.docker.gateway.actions

import com.intellij.clouds.docker.gateway.git.GitConfigHelper
import com.intellij.execution.processTools.getResultStdout
import com.intellij.platform.eel.ExecuteProcessException

import java.nio.charset.StandardCharsets
import java.nio.file.Path

private suspend fun getGitRemoteUrl(workDir: Path): Result<String> {
  try {
    return GitConfigHelper
      .createGitProcess(workDir, "remote", "get-url", "origin")
      .getResultStdout().map { String(it, StandardCharsets.UTF_8) }
  }
  catch (e: ExecuteProcessException) {
    // A process that cannot be launched escapes as an exception instead of a failed Result, so
    // callers must handle both outcomes.
    throw IllegalStateException("Failed to execute Gir process: ${e.message}")
  }
}
