package com.intellij.docker.view.details

import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.openapi.Disposable
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** A details tab's component under its header: the segment that [header] builds (the runtime's name, state, buttons). */
class DockerComponentWithHeader(mainComponent: JComponent, header: Scaffold.() -> Scaffold.SimpleSegment) : Disposable {
  private val myHeader = Scaffold { header() }

  val component: JComponent = JPanel(BorderLayout()).apply {
    add(myHeader.component, BorderLayout.NORTH)
    add(mainComponent, BorderLayout.CENTER)
  }

  /**
   * Rebuilds only the header segment; the main component is left as it is.
   */
  fun refresh() = myHeader.refresh()

  /**
   * Holds nothing of its own to release.
   */
  override fun dispose() {}
}
