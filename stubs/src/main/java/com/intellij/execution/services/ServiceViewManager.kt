// Stand-in for the IDE platform's Services view manager of a project (the console host shows the tree as text): a
// service the plug-in selects is kept as the selected node, and the view is shown (the host prints which node).
package com.intellij.execution.services

import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

open class ServiceViewManager {
  /** The service whose node is selected. */
  @Volatile var selected: Any? = null

  /** Shows the view with a service's node selected (set by the console host). */
  @Volatile var show: ((Any) -> Unit)? = null

  open fun getToolWindowId(contributorClass: Class<*>): String? = "Services"
  open fun select(service: Any, contributorClass: Class<*>, activate: Boolean, focus: Boolean): CompletableFuture<*> {
    selected = service
    if (activate) show?.invoke(service)
    return CompletableFuture.completedFuture(null)
  }
  /**
   * This stub expands nothing, unlike the IDE's view.
   */
  open fun expand(service: Any, contributorClass: Class<*>): CompletableFuture<*> = CompletableFuture.completedFuture(null)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ServiceViewManager = project.getService(ServiceViewManager::class.java)
  }
}
