package com.intellij.docker.agent.fix

import com.github.dockerjava.api.DockerClient
import com.github.dockerjava.api.command.WaitContainerCmd
import com.intellij.docker.agent.WaitContainerCondition

private const val CONDITION_SEPARATOR = "#condition="

/**
 * A wait command whose container id also carries [condition]; [HackedWaitContainerCmdExec] splits
 * it again and sends the condition as a query parameter.
 */
fun waitContainerCmdHack(client: DockerClient, containerId: String, condition: WaitContainerCondition): WaitContainerCmd =
  client.waitContainerCmd(containerId + CONDITION_SEPARATOR + condition.name)

/** "abc#condition=NEXT_EXIT" gives ("abc", NEXT_EXIT); an id without a condition gives (id, null). */
fun decodeContainerIdWithOptionalCondition(value: String): Pair<String, WaitContainerCondition?> {
  // The condition is always appended last, so the split takes the final separator.
  val index = value.lastIndexOf(CONDITION_SEPARATOR)
  if (index < 0) return value to null
  // An unknown condition name gives null, but the id is still cut off before the separator.
  val condition = WaitContainerCondition.entries.firstOrNull { it.name == value.substring(index + CONDITION_SEPARATOR.length) }
  return value.substring(0, index) to condition
}
