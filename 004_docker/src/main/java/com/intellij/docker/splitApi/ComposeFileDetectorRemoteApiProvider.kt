/*
 * Exposes the compose-file check over RPC by binding its descriptor to a factory that builds a
 * BackendComposeFileDetectorRpc.
 */
package com.intellij.docker.splitApi

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.remoteApiDescriptor

/**
 * Registers the back end of [ComposeFileDetectorRpc].
 */
class ComposeFileDetectorRemoteApiProvider : RemoteApiProvider {
  override fun RemoteApiProvider.Sink.remoteApis() {
    remoteApi(remoteApiDescriptor<ComposeFileDetectorRpc>()) { BackendComposeFileDetectorRpc() }
  }
}
