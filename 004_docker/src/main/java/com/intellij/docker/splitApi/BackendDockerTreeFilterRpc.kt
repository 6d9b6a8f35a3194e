/*
 * Exposes the Docker tree filter over RPC: reads stream the filter's state as a flow, and each
 * setter forwards one hide flag to the DockerTreeFilter instance. No project is passed, so all
 * calls reach one shared filter.
 */
package com.intellij.docker.splitApi

import com.intellij.docker.view.DockerTreeFilter
import kotlinx.coroutines.flow.Flow

class BackendDockerTreeFilterRpc : DockerTreeFilterRpc {
  override fun getTreeFilterState(): Flow<DockerTreeFilterState> {
    return DockerTreeFilter.getInstance().getStateAsFlow()
  }

  override suspend fun setStoppedContainersHidden(value: Boolean) {
    DockerTreeFilter.getInstance().setStoppedContainersHidden(value)
  }

  override suspend fun setDevcontainersNodeHidden(value: Boolean) {
    DockerTreeFilter.getInstance().setDevcontainersNodeHidden(value)
  }

  override suspend fun setUntaggedImagesHidden(value: Boolean) {
    DockerTreeFilter.getInstance().setUntaggedImagesHidden(value)
  }
}
