// Stand-in for the IDE platform's execution manager: starts a run in the calling thread, then its process.
package com.intellij.execution

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import org.jetbrains.concurrency.Promise

@Service(Service.Level.PROJECT)
class ExecutionManager(private val project: Project) {
  fun startRunProfile(environment: ExecutionEnvironment, starter: () -> Promise<RunContentDescriptor?>) {
    // Blocks until the descriptor is ready; the platform starts the run asynchronously.
    val descriptor = starter().blockingGet(Int.MAX_VALUE)
    descriptor?.let { environment.callback?.processStarted(it) }
    descriptor?.processHandler?.startNotify()
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ExecutionManager = project.getService(ExecutionManager::class.java)
  }
}
