package com.intellij.docker.agent.cli

import com.intellij.docker.agent.util.safeCatching

/** The colima CLI. */
interface ColimaCli : Cli {
  /** `colima status` output, or null when colima can't be run. */
  suspend fun status(): String? = safeCatching { run("status") { it.joinToString("\n") } }.getOrNull()

  /**
   * The socket path is built from user.home once, when the companion is first used, and only for
   * the default instance.
   */
  companion object {
    /** The engine socket of colima's default instance. */
    val API_URL: String = "unix://" + System.getProperty("user.home") + "/.colima/default/docker.sock"
  }
}
