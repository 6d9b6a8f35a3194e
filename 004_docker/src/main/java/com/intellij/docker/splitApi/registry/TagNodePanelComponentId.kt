/*
 * Suspends while the tag node creates its content binding, then returns the resulting transfer id.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.docker.view.registry.node.DockerRegistryTagNode
import com.intellij.ide.rpc.ComponentDirectTransferId

internal suspend fun tagNodePanelComponentId(tagNode: DockerRegistryTagNode): ComponentDirectTransferId {
  return tagNode.createContentBinding()
}
