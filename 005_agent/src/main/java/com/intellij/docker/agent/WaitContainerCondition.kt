package com.intellij.docker.agent

/** The `condition` of the engine's wait endpoint. */
enum class WaitContainerCondition {
  NOT_RUNNING, NEXT_EXIT, REMOVED;

  /**
   * NOT_RUNNING gives "not-running" and NEXT_EXIT gives "next-exit".
   */
  fun toParamValue(): String = name.lowercase().replace('_', '-')
}
