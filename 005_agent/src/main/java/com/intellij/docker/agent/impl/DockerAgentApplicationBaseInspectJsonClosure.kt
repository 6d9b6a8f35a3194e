/*
 * Runs an inspection through the base application and returns the response as pretty-printed JSON
 * from its object mapper.
 */
package com.intellij.docker.agent.impl

import com.github.dockerjava.api.exception.NotFoundException
import com.intellij.docker.agent.ApiTaskException

internal class DockerAgentApplicationBaseInspectJsonClosure<T>(private val base: DockerAgentApplicationBase): ApiTask.Computation<String> {
  override suspend fun run(): String {
    val response = try {
      base.callDockerJavaInspection()
    } catch (e: NotFoundException) {
      throw ApiTaskException(e)
    }
    return base.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(response)
  }
}
