/*
 * Settings page for one named Docker connection server. It wraps a DockerConnectionConfigurable
 * that edits server.configuration, while this class owns the editable display name. The delegate
 * is registered as a disposable child, so disposing this page also disposes the delegate. apply
 * saves the name and the delegate's settings, then either registers a new server with
 * RemoteServersManager or announces the change on the message bus.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.bindText
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServerListener
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel

import javax.swing.Icon
import javax.swing.JComponent

import org.jetbrains.annotations.Nls

/**
 * While pendingRegistration is true, the server has not been added yet, so isModified reports a
 * change until an apply succeeds.
 */
class DockerNamedConnectionConfigurable(val server: RemoteServer<DockerCloudConfiguration>,
                                        val project: Project? = null,
                                        private val containerManagementTool: ContainerManagementTool? = null,
                                        private var pendingRegistration: Boolean = false) : NamedConfigurable<RemoteServer<DockerCloudConfiguration>>(), CheckedDisposable {

  private val myDelegate = DockerConnectionConfigurable(containerManagementTool, server.configuration, project)
  /**
   * Filled through withNameChangeListener and emptied both by disposeUIResources and by dispose.
   */
  internal val myNameChangeListeners: MutableList<(() -> Unit)> = mutableListOf()

  /**
   * Volatile so that isDisposed sees the flag when it is called from another thread.
   */
  @Volatile
  private var myIsDisposed = false
  internal var myDisplayName: @NlsContexts.ConfigurableName String by DockerNamedConnectionConfigurableSpecialInlinedObservableClosure(server.name, this)

  init {
    Disposer.register(this, myDelegate)
  }

  /**
   * The isDisposed guard keeps Disposer.dispose from running twice when the page was already
   * disposed elsewhere.
   */
  override fun disposeUIResources() {
    super.disposeUIResources()
    myNameChangeListeners.clear()
    if (!isDisposed()) {
      Disposer.dispose(this)
    }
  }

  /**
   * The name is written first, so it stays saved even if the delegate throws. In that case
   * pendingRegistration remains true and the next apply retries addServer. Example: for a new
   * server, the first apply adds it without serverChanged, and a later apply publishes
   * serverChanged.
   */
  override fun apply() {
    server.name = myDisplayName
    // Captured before the try block, so the finally step skips serverChanged for a server that
    // this call is registering.
    val wasPendingRegistration = pendingRegistration
    try {
      myDelegate.apply()
      if (pendingRegistration) {
        RemoteServersManager.getInstance().addServer(server)
        pendingRegistration = false
      }
    }
    finally {
      if (!wasPendingRegistration) {
        ApplicationManager.getApplication().messageBus.syncPublisher(RemoteServerListener.TOPIC).serverChanged(server)
      }
    }
  }

  /**
   * A rename alone counts as a change, even when the delegate reports none.
   */
  override fun isModified(): Boolean {
    if (pendingRegistration) return true
    if (myDisplayName != server.name) return true
    return myDelegate.isModified
  }

  override fun reset() {
    myDelegate.reset()
  }

  /**
   * Returns this so that the call can be chained after the constructor.
   */
  fun withNameChangeListener(l:(()->Unit)): DockerNamedConnectionConfigurable {
    myNameChangeListeners.add(l)
    return this
  }

  override fun getDisplayName(): @Nls(capitalization = Nls.Capitalization.Title) String = myDisplayName

  override fun setDisplayName(name: @NlsContexts.ConfigurableName String) {
    myDisplayName = name
  }

  override fun getEditableObject(): RemoteServer<DockerCloudConfiguration> = server

  override fun getBannerSlogan(): String = server.name

  override fun getIcon(expanded: Boolean): Icon {
    // The tool's icon takes precedence, and the server type's icon is used when no tool was given.
    return containerManagementTool?.icon ?: server.type.icon
  }

  override fun createOptionsPanel(): JComponent {
    return panel {
      row {
        // The field is bound to this configurable through the closure, which passes it this page.
        textField()
          .label(DockerBundle.message("configurable.DockerEnvVarConfigurable.name.text"))
          .align(Align.FILL)
          .component
          .bindText(DockerNamedConnectionConfigurableCreateOptionsPanelClosure1x1x1(this@DockerNamedConnectionConfigurable),
                    this@DockerNamedConnectionConfigurable)
      }
      row {
        cell(myDelegate.createComponent())
          .align(Align.FILL)
      }.resizableRow()
    }
  }

  override fun dispose() {
    myIsDisposed = true
    myNameChangeListeners.clear()
  }

  override fun isDisposed(): Boolean {
    return myIsDisposed
  }

  override fun getHelpTopic(): String = server.type.helpTopic

  fun isVisibleInProject(): Boolean {
    return myDelegate.isVisibleInProject
  }


}
