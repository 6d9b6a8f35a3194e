/*
 * Registers the back-end implementation of the registry RPC interface, mapping its descriptor to a
 * factory that creates DockerRegistryBackendApi.
 */
package com.intellij.docker.splitApi.registry

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

/** Registers the back end of [DockerRegistryApi]. */
internal class DockerRegistryRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<DockerRegistryApi>()) { DockerRegistryBackendApi() }
  }
}
