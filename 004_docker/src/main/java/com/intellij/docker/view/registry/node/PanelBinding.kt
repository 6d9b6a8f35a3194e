package com.intellij.docker.view.registry.node

import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.ide.rpc.setupTransfer
import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

/** The one transfer of a node's panel to the front-end: binding it again ends the previous transfer. */
internal class PanelBinding {
  private var current: Disposable? = null

  /**
   * Synchronized so that two concurrent binds cannot both leave a transfer alive.
   */
  @Synchronized
  fun bind(component: JComponent): ComponentDirectTransferId {
    // The previous transfer is disposed before the next one is set up, so at most one transfer of
    // the panel exists.
    current?.let { Disposer.dispose(it) }
    val disposable = Disposer.newDisposable()
    current = disposable
    return component.setupTransfer(disposable)
  }
}
