// Stand-in for the IDE platform's tool window (the console host has a "Services" one).
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindow {
  val id: String
  val project: Project
  val isVisible: Boolean get() = true
  /** Shows the tool window, then runs [runnable]. */
  fun activate(runnable: Runnable?) { runnable?.run() }
}
