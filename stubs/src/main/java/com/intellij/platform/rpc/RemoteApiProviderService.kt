// Stand-in for the IDE platform's front-end RPC resolver: in this single-process host a remote API resolves to the
// implementation that a backend RemoteApiProvider (plugin.xml) registered for it.
package com.intellij.platform.rpc

import com.intellij.platform.rpc.backend.RemoteApiProvider
import fleet.rpc.RemoteApi
import fleet.rpc.RemoteApiDescriptor
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object RemoteApiProviderService {
  private val implementations = ConcurrentHashMap<KClass<*>, Any>()

  suspend fun <T : RemoteApi<*>> resolve(descriptor: RemoteApiDescriptor<T>): T = resolveNow(descriptor)

  @Suppress("UNCHECKED_CAST")
  fun <T : RemoteApi<*>> resolveNow(descriptor: RemoteApiDescriptor<T>): T {
    implementations[descriptor.apiClass]?.let { return it as T }
    var found: Any? = null
    val sink = object : RemoteApiProvider.Sink {
      override fun <A : RemoteApi<Unit>> remoteApi(registered: RemoteApiDescriptor<A>, implementation: () -> A) {
        if (found == null && registered.apiClass == descriptor.apiClass) found = implementation()
      }
    }
    for (provider in RemoteApiProvider.EP_NAME.extensionList) {
      with(provider) { sink.remoteApis() }
      if (found != null) break
    }
    val impl = found ?: error("No implementation of ${descriptor.apiClass.qualifiedName} is registered")
    return (implementations.putIfAbsent(descriptor.apiClass, impl) ?: impl) as T
  }
}
