package com.intellij.docker.splitApi.registry

import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.ide.rpc.ComponentDirectTransferId
import kotlinx.coroutines.CoroutineScope

/** On the EDT: hands the tag node's panel over to the front-end. */
internal class DockerRegistryBackendApiGetTagNodePanelIdComponentIdClosure(
  private val tagNode: DockerRegistryTagNode,
) : suspend (CoroutineScope) -> ComponentDirectTransferId {
  /**
   * Delegates to tagNodePanelComponentId for the node given at construction. The result is never
   * null.
   */
  override suspend fun invoke(scope: CoroutineScope): ComponentDirectTransferId = tagNodePanelComponentId(tagNode)
}
