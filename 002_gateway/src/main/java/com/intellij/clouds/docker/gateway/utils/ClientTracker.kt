/*
 * Keeps a list of thin-client handles: registerClient adds one and subscribes to its close signal
 * to drop it again, and openClients hands out a copy.
 */
package com.intellij.clouds.docker.gateway.utils

import com.jetbrains.gateway.thinClientLink.ThinClientHandle
import java.util.concurrent.CopyOnWriteArrayList

/** The thin clients started for dev containers, each kept until it closes. */
class ClientTracker {
  private val clients = CopyOnWriteArrayList<ThinClientHandle>()

  val openClients: List<ThinClientHandle> get() = clients.toList()

  fun registerClient(handle: ThinClientHandle) {
    clients += handle
    // The eternal lifetime keeps the subscription for good; the handle leaves the list only when
    // clientClosed fires.
    handle.clientClosed.advise(com.jetbrains.rd.util.lifetime.Lifetime.Eternal) { clients -= handle }
  }

  companion object {
    private val instance = ClientTracker()
    @JvmStatic fun getInstance(): ClientTracker = instance
  }
}
