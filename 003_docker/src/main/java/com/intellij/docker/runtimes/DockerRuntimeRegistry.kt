/*
 * Keeps a concurrent map of runtimes by unique id, storing each only if its disposal hook
 * registers and dropping it once disposed.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.jetbrains.annotations.ApiStatus

abstract class DockerRuntimeRegistry<T : DockerRuntimePresentationInterface> {

  private val runtimes: ConcurrentHashMap<UUID, T> = ConcurrentHashMap()

  @ApiStatus.Internal
  fun registerRuntime(runtime: T) {
    val id = runtime.uniqueId
    // The runtime must implement Disposable or this cast throws; if tryRegister returns false, the
    // runtime is never stored.
    if (Disposer.tryRegister(runtime as Disposable) {
        runtimes.remove(id)
      }) {
      runtimes[id] = runtime
    }
  }

  fun getRuntime(id: UUID): T? {
    return runtimes[id]
  }
}
