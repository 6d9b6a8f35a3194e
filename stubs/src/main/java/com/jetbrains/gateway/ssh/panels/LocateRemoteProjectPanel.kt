// Stand-in for the connector's stage that locates the project on the remote host: a path field and the backend to run it,
// chosen among those installed on the host (the deployed worker lists them), skipped when the connector says so. Going
// forward hands on the fully specified deploy inputs (path, backend, worker). Downloading a backend from here is the
// connector's and is not here.
package com.jetbrains.gateway.ssh.panels

import com.intellij.openapi.Disposable
import com.intellij.ui.components.JBTextField
import com.jetbrains.gateway.ssh.HostDeployContext
import com.jetbrains.gateway.ssh.HostDeployInputs
import com.jetbrains.gateway.ssh.InstalledIdeInfo
import com.jetbrains.gateway.ssh.deploy.DeployTargetInfo
import com.jetbrains.gateway.ssh.getBuildNumberWithProductCode
import com.jetbrains.gateway.welcomeScreen.MultistagePanel
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.runBlocking

abstract class LocateRemoteProjectPanel<T : HostDeployContext<*>>(protected val disposable: Disposable) : MultistagePanel<T> {
  private val pathField = JBTextField()
  private var installed = emptyList<InstalledIdeInfo>()
  private val backendBox = JComboBox<String>()
  private val panel = JPanel().apply { add(JLabel("Project directory:")); add(pathField); add(JLabel("IDE:")); add(backendBox) }

  /** The name of the remote host shown above the path. */
  abstract fun extractName(context: T): String?

  override fun init(context: T, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit) {}

  override fun getComponent(context: T): JComponent = panel

  override fun onEnter(context: T, isForward: Boolean) {
    pathField.text = context.remoteProjectPath ?: ""
    installed = context.hostAccessor?.let { runBlocking { it.getInstalledIDEs() } }.orEmpty()
    backendBox.removeAllItems()
    installed.forEach { backendBox.addItem("${it.getBuildNumberWithProductCode()} (${it.pathToIde})") }
  }

  override suspend fun onGoingToLeave(context: T, isForward: Boolean): Boolean {
    if (!isForward) return true
    val worker = context.deployData as? HostDeployInputs.WithDeployedWorker ?: return false
    val ide = installed.getOrNull(backendBox.selectedIndex) ?: return false.also { host.ConsoleIO.out.println("No IDE is installed on ${extractName(context)}") }
    val inputs = HostDeployInputs.FullySpecified(pathField.text.trim(), DeployTargetInfo.NoDeploy(ide.pathToIde, ide), worker)
    // the connector's own contexts take their inputs through their setter
    context.javaClass.getMethod("setDeployData", HostDeployInputs::class.java).invoke(context, inputs)
    return true
  }
}
