// Stand-in for the IDE platform's background progress around a coroutine: the title is printed on the console.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * project and cancellable are not used here; the platform's version shows the progress in that
 * project's window and honours cancellable.
 */
suspend fun <T> withBackgroundProgress(project: Project, title: String, cancellable: Boolean = true, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return coroutineScope { action() }
}
