// Stand-in for the IDE platform's modal progress: the title is printed on the console and the action runs to its end
// on the calling thread, blocking it.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

/** What a modal progress belongs to: a project, or whatever the host guesses. */
class ModalTaskOwner private constructor(val project: Project?) {
  companion object {
    @JvmStatic
    fun guess(): ModalTaskOwner = ModalTaskOwner(null)

    @JvmStatic
    fun project(project: Project): ModalTaskOwner = ModalTaskOwner(project)
  }
}

/**
 * owner is not used here, and no dialog is shown, unlike the platform's version.
 */
fun <T> runWithModalProgressBlocking(owner: ModalTaskOwner, title: String, action: suspend CoroutineScope.() -> T): T {
  println("[progress] $title")
  return runBlocking { action() }
}

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T =
  runWithModalProgressBlocking(ModalTaskOwner.project(project), title, action)
