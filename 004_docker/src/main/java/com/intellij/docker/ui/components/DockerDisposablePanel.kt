package com.intellij.docker.ui.components

import com.intellij.openapi.Disposable
import java.awt.LayoutManager
import javax.swing.JPanel

/** A panel that is a disposable: what is registered under it is disposed with it (detail tabs dispose their content). */
open class DockerDisposablePanel(layout: LayoutManager) : JPanel(layout), Disposable {
  /**
   * Has nothing of its own to free. What is registered under it is disposed through Disposer.
   */
  override fun dispose() {}
}
