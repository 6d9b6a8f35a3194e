/*
 * Binds each Services-tree RPC descriptor to a factory for its backend implementation. This is
 * what the interfaces' getInstance resolves against through RemoteApiProviderService. Every
 * factory constructs a new object rather than sharing one.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

/** Registers the back ends of the Services tree's split-mode RPC interfaces. */
class DockerRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<DockerServerRuntimeRpc>()) { BackendDockerServerRuntimeRpc() }
    // DockerMainServiceViewContributorRpc is served by the same BackendDockerServerRuntimeRpc
    // class, so that class must implement both interfaces. Each of the two registrations still
    // constructs its own instance.
    remoteApi(remoteApiDescriptor<DockerMainServiceViewContributorRpc>()) { BackendDockerServerRuntimeRpc() }
    remoteApi(remoteApiDescriptor<DockerRuntimeRpc>()) { BackendDockerRuntimeRpc() }
    remoteApi(remoteApiDescriptor<DockerServiceViewUiUpdatesRpc>()) { BackendDockerServiceViewUiUpdatesRpc() }
    remoteApi(remoteApiDescriptor<DockerTreeFilterRpc>()) { BackendDockerTreeFilterRpc() }
    remoteApi(remoteApiDescriptor<DockerVolumesGroupRpc>()) { BackendDockerVolumesGroupRpc() }
    remoteApi(remoteApiDescriptor<DockerNetworksGroupRpc>()) { BackendDockerNetworksGroupRpc() }
    remoteApi(remoteApiDescriptor<ComposeApplicationRuntimeRpc>()) { BackendComposeApplicationRuntimeRpc() }
    remoteApi(remoteApiDescriptor<DockerDeferredRuntimeRpc>()) { BackendDockerDeferredRuntimeRpc() }
  }
}
