package com.intellij.docker.registry

import com.intellij.docker.agent.image.search.DockerSearch
import com.intellij.docker.agent.registry.model.getFullPath
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.image.DockerImageSearchResultProvider
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import com.intellij.openapi.diagnostic.logger
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.launch

internal val logger = logger<DockerRegistryImageSearchResultProvider>()

/** The repositories (and, after "name:", the tags) of the configured registries, asked through every registry provider at once. */
class DockerRegistryImageSearchResultProvider : DockerImageSearchResultProvider() {
  // flatMapMerge collects the providers' flows concurrently, so results arrive in completion
  // order, not in extension order.
  @OptIn(ExperimentalCoroutinesApi::class)
  override fun queryAsFlow(prefix: String): Flow<Result<List<DockerSearch.LookupElement>>> =
    DockerRegistryProvider.EP_NAME.extensionList.asFlow().flatMapMerge(transform = DockerRegistryImageSearchResultProviderQueryAsFlowClosure(prefix))
}

/**
 * The repositories whose path in their registry starts with [name], one result per configured registry of the
 * provider; a registry the provider can't browse gives none, one that fails gives a failure.
 */
internal fun repositoryNodes(registryProvider: DockerRegistryProvider, name: String): Flow<Result<List<DockerRepositoryNode>>> = channelFlow {
  // Only registries this provider applies to are asked; with none, the flow ends without sending
  // anything.
  for (registry in DockerRegistryManager.getInstance().registries.filter { registryProvider.isApplicableTo(it) }) {
    // Each registry gets its own child coroutine; channelFlow stays open until every one of them
    // has sent.
    launch {
      send(safeCatching {
        // A registry the provider has no root for gives an empty list, not a failure.
        val root = registryProvider.getRegistryRoot(registry) ?: return@safeCatching emptyList()
        // Every namespace's repositories are loaded before filtering. The match is a prefix of the
        // full path, so an empty name keeps every repository.
        root.getNamespaceNodes().flatMap { it.getRepositoryNodes() }.filter { getFullPath(it.repository).startsWith(name) }
      })
    }
  }
}
