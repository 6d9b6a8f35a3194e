package com.intellij.docker.runtimes

import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.pom.Navigatable

/** A node that shows details: its detail tabs and the header line above them. */
interface Presentable {
  val tabManager: DockerTabManager
  fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment

  /** What the node opens on navigation (its source), if anything. */
  fun computeNavigatable(): Navigatable? = null
}
