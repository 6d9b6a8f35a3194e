/*
 * Pulls a Docker repository or tag chosen in a registry tree. The project and registry root are
 * found by id, and the selected node is resolved to a repository and an optional tag. A TTY
 * terminal is created and handed to the node's logs panel. A server is chosen on the EDT, and once
 * its connection future completes, a pull task runs in the main Docker scope and writes its output
 * to that terminal. A DockerClient extension builds the image reference and starts the pull,
 * returning a future of a queue of byte arrays.
 */
package com.intellij.docker.action.registry

import com.github.dockerjava.api.DockerClient
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.DockerServerRuntimesManager
import com.intellij.docker.agent.progress.PromisingSerializedItemsCallback
import com.intellij.docker.agent.registry.model.DockerRegistry
import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.splitApi.registry.DockerRegistryLookup
import com.intellij.docker.ui.utils.createTerminal
import com.intellij.docker.utils.getDockerServersVisibleInProject
import com.intellij.docker.view.details.DockerLogsPanel
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsSafe
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import com.intellij.util.text.nullize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CompletableFuture

object DockerRegistryPullActionUtils {
  suspend fun executeDockerRegistryPullAction(projectId: ProjectId, selectedNodeId: String, registryId: String){
    val project = projectId.findProjectOrNull() ?: return

    val root = DockerRegistryLookup.findDockerRegistryRootById(registryId) ?: return
    // The same selected id is tried both as a tag node and as a repository node, and the method
    // returns quietly if neither matches.
    val tagNode = DockerRegistryLookup.findTagNodeById(root, selectedNodeId)
    val repositoryNode = DockerRegistryLookup.findRepositoryNodeById(root, selectedNodeId)
    if (tagNode == null && repositoryNode == null) return

    val registryConfig = root.configuration

    // Name of repository or tag to pull
    val repositoryToPull: DockerRegistry.Repository =
      repositoryNode?.repository ?: tagNode?.tag?.repository ?: return
    // When both nodes exist, the tag's panel wins over the repository's panel.
    val loggable: DockerLogsPanel? = tagNode?.panel ?: repositoryNode?.panel
    val tagToPull: String? = tagNode?.tag?.name

    // Prepare event handler: contruct id object and associated terminal view
    val addresses = repositoryToPull.namespace.registry.addresses
    val namespace = repositoryToPull.namespace.name
    val registry = repositoryToPull.namespace.registry.addresses.registryAddress.address

    // The id keeps repository and tag pulls apart: a tag pull gets the RegistryTag prefix and an
    // extra trailing tag segment, such as ":1.0".
    @NlsSafe val eventId = if (tagToPull == null)
      "RegistryRepo:${addresses.registryAddress}:${namespace}:${repositoryToPull}"
    else
      "RegistryTag:${addresses.registryAddress}:${namespace}:${repositoryToPull}:${tagToPull}"

    // Get the server object we are going to pull from
    val dockerVisibleServers = getDockerServersVisibleInProject(project)
    val edt = Dispatchers.EDT
    // Server selection runs on the EDT, and a null result aborts before any terminal or connection
    // is created.
    val server = withContext(edt) {
      selectRegistryServer(dockerVisibleServers, project)
    } ?: return

    val terminalPipe = DockerTerminalPipe.WithTty(DockerMainCoroutineScopeHolder.getInstance().scope)
      .setShowCursor(false)
    val eventHandler = terminalPipe.createTerminal(eventId, project)
    // Reveal the terminal tab associated with the image/tag
    withContext(edt) { loggable?.setLoggingHandler(eventHandler) }

    val connection = DockerServerRuntimesManager.getInstance(project).getOrCreateConnection(server)
    // The connection is a future, so the connecting message is printed only while it is still
    // pending.
    if (!connection.isDone) {
      terminalPipe.printInfo(DockerBundle.message("DockerRegistryServiceViewContributor.connecting.message"))
    }

    val pullTaskName =
      if (tagToPull == null) DockerBundle.message("DockerRegistryServiceViewContributor.pull.repository.task")
      else DockerBundle.message("DockerTargetPullImageStep.description")

    // The pull is launched in a long-lived scope, so this suspend function returns without waiting
    // for the pull to finish.
    DockerMainCoroutineScopeHolder.getInstance().launch {
      val instance = connection.await()
      instance.withDockerApiHost { dockerHost ->
        dockerHost.pullImageTask(pullTaskName)
          .withIconRegistry()
          .handle(terminalPipe)
          .withPipeSchemaProtocolStripResult()
          .pullImage(addresses, registry, namespace, registryConfig, tagToPull, repositoryToPull)
      }
    }
  }
}

suspend fun DockerClient.asyncPullImage(registry: String,
                                        namespace: String?,
                                        repository: String,
                                        tag: String?)
: CompletableFuture<BlockingQueue<ByteArray>> {
  val future = CompletableFuture<BlockingQueue<ByteArray>>()
  try {
    // With a blank or null namespace, registry "r" and repository "app" give "r/app". With
    // namespace "ns" they give "r/ns/app".
    val ns = if (namespace.nullize(nullizeSpaces = true) == null) "" else """$namespace/"""
    pullImageCmd("$registry/$ns$repository").also { cmd ->
      if (tag != null) {
        // A tag is set on the command only when one is given.
        cmd.withTag(tag)
      }
    }.use { pullImageCmd ->
      pullImageCmd.execOnIO(PromisingSerializedItemsCallback(future))
    }
  }
  catch(e: Exception) {
    // Failures while building or starting the command complete the future exceptionally rather
    // than being thrown, so callers see every error through the returned future.
    future.completeExceptionally(e)
  }
  return future
}
