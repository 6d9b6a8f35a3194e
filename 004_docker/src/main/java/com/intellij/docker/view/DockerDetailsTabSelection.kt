package com.intellij.docker.view

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.select

/** Selects the runtime's node and, among its detail tabs, the one with the given title. */
fun selectDetailsTab(runtime: DockerRuntime, title: String) {
  runtime.select()
  val manager = runtime.tabManager
  // When no tab has the title, the node is still selected and keeps its current tab.
  manager.findTab { it.title.get() == title }?.let { manager.selectContent(it.content) }
}
