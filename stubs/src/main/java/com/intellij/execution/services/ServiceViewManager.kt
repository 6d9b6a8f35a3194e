// Stand-in for the IDE platform's Services view manager of a project (the console host shows the tree as text).
package com.intellij.execution.services

import com.intellij.openapi.project.Project
import java.util.concurrent.CompletableFuture

open class ServiceViewManager {
  open fun getToolWindowId(contributorClass: Class<*>): String? = "Services"
  open fun select(service: Any, contributorClass: Class<*>, activate: Boolean, focus: Boolean): CompletableFuture<*> = CompletableFuture.completedFuture(null)
  open fun expand(service: Any, contributorClass: Class<*>): CompletableFuture<*> = CompletableFuture.completedFuture(null)

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ServiceViewManager = project.getService(ServiceViewManager::class.java)
  }
}
