// Stand-in for the connector's stage that locates the project on the remote host: a path field, skipped when the
// connector says so. Picking the path and the backend on the remote host is the connector's and is not here.
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBTextField
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

abstract class LocateRemoteProjectPanel<T : HostDeployContext<*>>(protected val disposable: Disposable) : MultistagePanel<T> {
  private val pathField = JBTextField()
  private val panel = JPanel().apply { add(JLabel("Project directory:")); add(pathField) }

  /** The name of the remote host shown above the path. */
  abstract fun extractName(context: T): String?

  override fun init(context: T, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) {}

  override fun getComponent(context: T): JComponent = panel

  override fun onEnter(context: T, isForward: Boolean) {
    pathField.text = context.remoteProjectPath ?: ""
  }
}
