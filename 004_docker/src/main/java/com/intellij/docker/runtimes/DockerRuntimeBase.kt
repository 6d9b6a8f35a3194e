/*
 * Base class for Docker runtimes: each instance gets a random unique id and registers itself with
 * the project's backend runtime registry while it is constructed. Subclasses wrap long operations
 * in runStatusTransition, which shows a temporary status in the service view while a suspend block
 * or a future runs, then restores the earlier status. Navigation and file lookup both come from
 * the optional runtimeNavigatable.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerStatus
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable
import java.util.UUID
import java.util.concurrent.CompletableFuture

abstract class DockerRuntimeBase(val context: DockerRuntimeContext, project: Project) : DockerRuntime(project),
                                                                                        DockerRuntimePresentationInterface {

  override val uniqueId: UUID = UUID.randomUUID()

  init {
    val registry = BackendDockerRuntimeRegistry.getInstance(project) as DockerRuntimeRegistry<DockerRuntime>
    registry.registerRuntime(this)
  }

  /**
   * Null by default, which makes both computeNavigatable and computeVirtualFile return null;
   * subclasses override it to enable navigation.
   */
  protected open val runtimeNavigatable: DockerRuntimeNavigatable? get() = null

  private fun refreshView(transitionStatus: DockerStatus?) {
    DockerMainServiceViewContributor.refresh(serviceViewContributor, project) {
      "refresh on server runtime ($presentableName) transition status changed to $transitionStatus"
    }
  }

  /**
   * Sets [transitionStatus] for a runtime and executes the [block].
   * After [block] is executed (normally or exceptionally) sets back old status.
   */
  protected suspend fun <T> runStatusTransition(transitionStatus: DockerStatus, block: suspend () -> T): T {
    val oldStatus = runtimeStatusState.value
    runtimeStatusState.value = transitionStatus
    refreshView(transitionStatus)
    try {
      return block()
    }
    finally {
      // Restores the old status only if nothing changed it during the block; if another status was
      // set meanwhile, that one is kept.
      runtimeStatusState.compareAndSet(transitionStatus, oldStatus)
      refreshView(null)
    }
  }

  /**
   * Sets [transitionStatus] for a runtime and executes the [promise].
   * After [promise] is completed (normally or exceptionally) sets back old status.
   */
  protected fun <T> runStatusTransition(transitionStatus: DockerStatus, promise: CompletableFuture<T>): CompletableFuture<T> {
    val oldStatus = runtimeStatusState.value
    runtimeStatusState.value = transitionStatus
    refreshView(transitionStatus)
    // handle runs on both normal and exceptional completion, so the status is restored either way
    // before the result reaches callers.
    val res: CompletableFuture<T> = promise.handle { r, c ->
      runtimeStatusState.compareAndSet(transitionStatus, oldStatus)
      refreshView(null)
      // Rethrows the underlying cause when there is one, so the returned future fails with it
      // rather than with its wrapper.
      if (c != null) throw c.cause ?: c
      else r
    }
    return res
  }

  override fun computeNavigatable(): Navigatable? {
    return runtimeNavigatable?.navigatable
  }

  fun computeVirtualFile(): VirtualFile? {
    return runtimeNavigatable?.virtualFile
  }

  companion object {
    @JvmStatic
    val LOG: Logger = Logger.getInstance(DockerRuntimeBase::class.java)
  }
}
