package com.intellij.docker.agent

/** Progress of a pull, push or build, as the engine reports it. */
interface DockerAgentProgressCallback {
  /**
   * Current and total are the engine's progress numbers; status may be null.
   */
  fun step(status: String?, current: Long, total: Long)
  fun succeeded(message: String?)
  fun failed(message: String)
}
