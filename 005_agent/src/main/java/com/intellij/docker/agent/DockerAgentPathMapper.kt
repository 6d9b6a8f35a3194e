package com.intellij.docker.agent

/**
 * Maps local paths of a deployment to the paths the engine sees.
 */
fun interface DockerAgentPathMapper {
  /**
   * This is a fun interface, so a lambda can serve; { it } leaves every path unchanged.
   */
  fun mapPath(path: String): String
}
