package com.intellij.docker.agent.impl

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.github.dockerjava.api.DockerClient
import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.agent.DockerAgentContext
import java.util.concurrent.CompletableFuture

/** What every engine object shares: its agent context, client and JSON inspection. */
abstract class DockerAgentApplicationBase(val context: DockerAgentContext) : DockerAgentApplication {
  /**
   * Getters rather than stored values, so they always follow the context.
   */
  override val agent: DockerAgent get() = context.agent
  val client: DockerClient get() = context.client
  /**
   * With this disabled, inspection objects that have no serializable properties come out as {}
   * instead of failing the whole JSON.
   */
  internal val objectMapper: ObjectMapper = ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)

  override fun inspectJson(): CompletableFuture<String> =
    context.promiseApiTask(DockerAgentApplicationBaseInspectJsonClosure<Any>(this))
}

/** Names joined for display, without the leading '/' the engine puts before container names. */
internal fun joinForPresentableName(names: Array<String>?): String =
  names.orEmpty().joinToString(", ") { it.removePrefix("/") }
