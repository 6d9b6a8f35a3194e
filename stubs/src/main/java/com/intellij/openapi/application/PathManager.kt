// Stand-in for the IDE platform's PathManager: the home path is the folder the console host runs in.
package com.intellij.openapi.application

object PathManager {
  /** Scratch files and downloads: `idea.scratch.path`, else under the console host's configuration folder. */
  @JvmStatic fun getScratchPath(): String =
    System.getProperty("idea.scratch.path") ?: "${System.getProperty("user.home")}/.config/docker-plugin-host/scratches"
  /**
   * Falls back to the working directory, not the platform's installation folder.
   */
  @JvmStatic fun getHomePath(): String = System.getProperty("idea.home.path") ?: System.getProperty("user.dir")
}
