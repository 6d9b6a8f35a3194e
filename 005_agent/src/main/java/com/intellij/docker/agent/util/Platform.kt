package com.intellij.docker.agent.util

/** The operating system the agent runs on. */
object Platform {
  /**
   * Read once at load. A missing property counts as neither Windows nor Mac.
   */
  private val osName: String = System.getProperty("os.name").orEmpty()

  @JvmStatic
  fun isWindows(): Boolean = osName.startsWith("Windows", ignoreCase = true)

  @JvmStatic
  fun isMac(): Boolean = osName.startsWith("Mac", ignoreCase = true)
}
