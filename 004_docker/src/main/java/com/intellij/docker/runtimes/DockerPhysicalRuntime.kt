/*
 * Base for runtimes backed by one agent object of type APP, whose display name, inspect JSON and
 * id come from that object. Subclasses provide the object and the id.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.DockerAgentApplication
import com.intellij.docker.runtimes.presentation.DockerPhysicalRuntimePresentationInterface
import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

abstract class DockerPhysicalRuntime<APP : DockerAgentApplication>(context: DockerRuntimeContext, project: Project) :
  DockerRuntimeBase(context, project), DockerPhysicalRuntimePresentationInterface {

  abstract val id: String
  abstract val agentApplication: APP

  /**
   * Drops one leading slash, so "/web" shows as "web", and falls back to uniqueName when
   * presentableName is null.
   */
  final override val presentableName: String
    get() = agentApplication.presentableName?.removePrefix("/") ?: agentApplication.uniqueName

  fun inspectJson(): CompletableFuture<String> = agentApplication.inspectJson()
}
