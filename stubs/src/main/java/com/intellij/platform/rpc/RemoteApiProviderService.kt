// Stand-in for the IDE platform's RPC: back ends register through RemoteApiProvider extensions
// (com.intellij.platform.rpc.backend.remoteApiProvider); resolve returns the registered back end itself, so a
// "remote" call is an ordinary in-process call.
package com.intellij.platform.rpc

import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor

interface RemoteApiProvider {
  fun Sink.remoteApis()

  class Sink {
    internal val factories = HashMap<RemoteApiDescriptor<*>, () -> RemoteApi<*>>()

    fun <T : RemoteApi<Unit>> remoteApi(descriptor: RemoteApiDescriptor<T>, implementation: () -> T) {
      factories[descriptor] = implementation
    }
  }

  companion object {
    val EP_NAME = ExtensionPointName<RemoteApiProvider>("com.intellij.platform.rpc.backend.remoteApiProvider")
  }
}

object RemoteApiProviderService {
  suspend fun <T : RemoteApi<*>> resolve(descriptor: RemoteApiDescriptor<T>): T {
    for (provider in RemoteApiProvider.EP_NAME.extensionList) {
      val sink = RemoteApiProvider.Sink()
      with(provider) { sink.remoteApis() }
      val implementation = sink.factories.entries.firstOrNull { it.key.apiClass == descriptor.apiClass }?.value ?: continue
      return descriptor.apiClass.java.cast(implementation())
    }
    error("No back end is registered for ${descriptor.apiClass.qualifiedName}")
  }
}
