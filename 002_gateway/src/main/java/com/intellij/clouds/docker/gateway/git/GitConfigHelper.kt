package com.intellij.clouds.docker.gateway.git

import java.nio.file.Path

/** Runs the local git on the sources of a dev container. */
object GitConfigHelper {
  /** Starts `git <args>` in [workDir]. */
  fun createGitProcess(workDir: Path, vararg args: String): Process =
    ProcessBuilder("git", *args).directory(workDir.toFile()).start()
}
