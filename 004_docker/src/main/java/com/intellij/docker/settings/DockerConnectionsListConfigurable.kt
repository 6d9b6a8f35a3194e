/*
 * Shows Docker connections as a master-details settings tree, where each node wraps a
 * DockerNamedConnectionConfigurable that edits one RemoteServer. The tree is filled from
 * RemoteServersManager in initUi and reset. An application message-bus listener keeps it in step
 * with servers added or removed elsewhere. apply first deletes servers whose nodes were removed,
 * then applies edited configurables. The add actions create a server through the manager under a
 * unique name and select its new node; under the registry flag there is one add action per
 * ContainerManagementTool extension.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.docker.i18n.DockerBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.SearchableConfigurable
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MasterDetailsComponent
import com.intellij.openapi.ui.NamedConfigurable
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.remoteServer.CloudBundle
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServerListener
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.intellij.ui.TreeSpeedSearch
import com.intellij.util.IconUtil
import com.intellij.util.text.UniqueNameGenerator

import java.util.Collections

import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.tree.DefaultTreeModel

/**
 * The primary constructor takes an optional project and an optional server; that server is
 * selected by name after each reset. The project is passed to isVisibleInProject to decide which
 * servers are listed.
 */
internal class DockerConnectionsListConfigurable(val project: Project? = null,
                                                 private val serverToSelect: RemoteServer<DockerCloudConfiguration>? = null) :
  MasterDetailsComponent(), SearchableConfigurable, CheckedDisposable {
  private val myType: DockerCloudType
  /**
   * Read once at construction; it decides both the shape of the add action and whether nodes get
   * the server's container management tool.
   */
  private val isNewUI = Registry.`is`("use.new.container.management.tools.ui")

  /**
   * Written only by dispose and read through isDisposed, so the flag is volatile to make the write
   * visible across threads.
   */
  @Volatile
  private var myIsDisposed = false
  /**
   * The init block already runs initTree, so the first createComponent call runs it a second time;
   * later calls skip it.
   */
  private var myIsTreeInitialized = false

  /**
   * Captured in disposeUIResources so the selection can still be read after the page's UI is gone.
   */
  var lastSelectedServer: RemoteServer<DockerCloudConfiguration>? = null
    private set

  init {
    myType = DockerCloudType.getInstance()
    initTree()
  }

  constructor(project: Project) : this(project, null)

  override fun initUi() {
    // The connection is bound to this disposable, so the listener is dropped when
    // Disposer.dispose(this) runs.
    val messageBusConnection = ApplicationManager.getApplication().messageBus.connect(this)
    messageBusConnection.subscribe<RemoteServerListener>(
      RemoteServerListener.TOPIC,
      object : RemoteServerListener {
        override fun serverAdded(server: RemoteServer<*>) {
          // Skips servers that already have a node, so an add event for a listed server does not
          // create a duplicate node.
          if (server.configuration is DockerCloudConfiguration &&
              !configuredServers.map { it.editableObject }.contains(server)) {
            addNodeForExistingConfiguration(server as RemoteServer<DockerCloudConfiguration>)
          }
        }

        override fun serverRemoved(server: RemoteServer<*>) {
          if (server.configuration is DockerCloudConfiguration) {
            removeNode(server as RemoteServer<DockerCloudConfiguration>)
          }
        }
      }
    )
    // Initial fill of the tree; servers hidden from this project by isVisibleInProject are left
    // out.
    RemoteServersManager.getInstance().getServers(myType)
      .filter { it.configuration.isVisibleInProject(project) }
      .forEach { addNodeForExistingConfiguration(it as RemoteServer<DockerCloudConfiguration>) }
    super.initUi()
  }

  override fun getId(): String = ID

  override fun isDisposed(): Boolean {
    return myIsDisposed
  }

  override fun dispose() {
    myIsDisposed = true
  }

  override fun disposeUIResources() {
    // Read before the super call tears down the UI and its selection.
    lastSelectedServer = selectedObject as RemoteServer<DockerCloudConfiguration>?
    super<MasterDetailsComponent>.disposeUIResources()
    // Skips disposal if this object has already been disposed.
    if (!isDisposed) {
      Disposer.dispose(this)
    }
  }

  override fun createComponent(): JComponent {
    if (!myIsTreeInitialized) {
      initTree()
      myIsTreeInitialized = true
    }
    return super.createComponent()
  }

  override fun initTree() {
    super.initTree()
    // Speed search matches the typed text against each node's display name.
    TreeSpeedSearch.installOn(myTree, true) { path -> ((path.lastPathComponent) as MyNode).displayName }
  }

  override fun getEmptySelectionString(): String {
    return CloudBundle.message("clouds.configure.empty.selection.string", displayName)
  }

  override fun getHelpTopic(): String = DockerCloudType.getInstance().helpTopic

  override fun getDisplayName() = DockerCloudType.getInstance().presentableName

  /**
   * Removes from the manager every server of this type that has no node, but only if it is visible
   * in this project. For example, with A, B and a hidden C in the manager and only A in the tree,
   * B is removed and C is kept.
   */
  override fun processRemovedItems() {
    val currentServers = configuredServers.map { it.editableObject }.toSet()
    val actualServers = RemoteServersManager.getInstance().getServers(myType).toSet()
    actualServers.filter {
      !currentServers.contains(it) && it.configuration.isVisibleInProject(project)
    }.forEach(RemoteServersManager.getInstance()::removeServer)
  }

  override fun reset() {
    // Rebuilding from the manager drops unsaved nodes and edits before the superclass reset runs.
    myRoot.removeAllChildren()
    RemoteServersManager.getInstance().getServers(myType)
      .filter { it.configuration.isVisibleInProject(project) }
      .forEach { addNodeForExistingConfiguration(it as RemoteServer<DockerCloudConfiguration>) }
    super<MasterDetailsComponent>.reset()
    serverToSelect?.let { selectNodeInTree(it.name) }
  }

  override fun apply() {
    processRemovedItems()
    // Removals run first; only configurables that were initialized, and so could hold edits, are
    // checked and applied.
    configuredServers.asSequence().filter { isInitialized(it) }.filter { it.isModified }.forEach { it.apply() }
  }

  override fun isModified(): Boolean {
    // Both lists are sorted by name and compared element by element. For example, a manager
    // holding {A, B} against a tree holding {A} reports a change.
    val actualServers =
      RemoteServersManager.getInstance().getServers(myType).sortedBy { it.name }.toTypedArray()
    val currentServers = configuredServers.map { it.editableObject }.sortedBy { it.name }.toList().toTypedArray()
    if (!actualServers.contentEquals(currentServers)) return true

    val initializedServers = configuredServers.filter { isInitialized(it) }.toList()
    if (initializedServers.isNotEmpty()) {
      if (initializedServers.any { it.isModified }) return true
    }

    return false
  }

  /**
   * Recomputed from myRoot's children on every access, so it always matches the current tree;
   * every child must be a MyNode.
   */
  private val configuredServers: Sequence<NamedConfigurable<RemoteServer<DockerCloudConfiguration>>>
    get() {
      return sequence {
        for (i in 0 until myRoot.childCount) {
          val node = myRoot.getChildAt(i) as MyNode
          @Suppress("UNCHECKED_CAST")
          yield(node.configurable as NamedConfigurable<RemoteServer<DockerCloudConfiguration>>)
        }
      }
    }

  /**
   * The delete action is always present; the add entry is either a single action or a group,
   * depending on isNewUI.
   */
  override fun createActions(fromPopup: Boolean): List<AnAction> = buildList {
    add(if (isNewUI) AddActionGroup() else AddAction())
    add(MyDeleteAction(this@DockerConnectionsListConfigurable))
  }

  /**
   * In the old UI the node gets no container management tool.
   */
  private fun addNodeForExistingConfiguration(server: RemoteServer<DockerCloudConfiguration>): MyNode {
    return if (isNewUI) {
      addNode(server, server.configuration.getContainerManagementTool(), false)
    }
    else {
      addNode(server, null, false)
    }
  }

  /**
   * newlyCreated marks servers made by an add action rather than loaded from the manager.
   */
  private fun addNode(
    server: RemoteServer<DockerCloudConfiguration>,
    containerManagementTool: ContainerManagementTool?,
    newlyCreated: Boolean
  ): MyNode {
    val namedConfigurable = DockerNamedConnectionConfigurable(server, project, containerManagementTool, newlyCreated)
    val node = MyNode(namedConfigurable)
    // Registering the configurable as a child disposable ties its lifetime to this page.
    Disposer.register(this, namedConfigurable)
    // A rename refreshes the node so the tree label follows the edited name.
    namedConfigurable.withNameChangeListener { (myTree.model as DefaultTreeModel).nodeChanged(node) }
    addNode(node, myRoot)
    return node
  }

  /**
   * Removes every node whose configurable wraps a server equal to the given one.
   */
  private fun removeNode(server: RemoteServer<DockerCloudConfiguration>) {
    removeNodes(Collections.list(myRoot.children())
                  .map { it as MyNode }
                  .filter { (it.userObject as DockerNamedConnectionConfigurable).server == server }
                  .toMutableList())
  }

  private abstract inner class AbstractAddAction(val name: String, icon: Icon) : DumbAwareAction(name, null, icon) {
    override fun actionPerformed(e: AnActionEvent) {
      // The action name is the base for the new name, which is changed until it differs from every
      // node's display name.
      val newServerName = UniqueNameGenerator
        .generateUniqueName(name) { s -> !configuredServers.any { it.displayName == s } }
      val newNode = createNode(newServerName)
      selectNodeInTree(newNode)
    }

    abstract fun createNode(name: String): MyNode
  }

  private inner class AddAction : AbstractAddAction(myType.presentableName, AllIcons.General.Add) {
    override fun createNode(name: String): MyNode {
      @Suppress("UNCHECKED_CAST")
      val newServer = RemoteServersManager.getInstance().createServer(myType, name) as RemoteServer<DockerCloudConfiguration>
      return addNode(newServer, null, true)
    }
  }

  /**
   * A popup group offering one add action per container management tool.
   */
  private inner class AddActionGroup : ActionGroup(DockerBundle.message("DockerConnectionsListConfigurable.AddActionGroup.text"), true),
                                       ActionGroupWithPreselection {
    init {
      templatePresentation.icon = IconUtil.getAddIcon()
    }

    /**
     * Rebuilt from the extension list on each call, so the actions follow the tools registered at
     * that moment.
     */
    override fun getChildren(e: AnActionEvent?): Array<out AnAction> =
      ContainerManagementTool.EP_NAME.extensionList.map { AddContainerManagementToolAction(it) }.toTypedArray()

    override fun getActionGroup() = this
  }

  private inner class AddContainerManagementToolAction(val containerManagementTool: ContainerManagementTool) :
    AbstractAddAction(containerManagementTool.name, containerManagementTool.icon) {
    init {
      // Beta tools get a secondary beta icon next to their own icon.
      if (containerManagementTool is ContainerManagementTool.Beta) {
        templatePresentation.putClientProperty(ActionUtil.SECONDARY_ICON, AllIcons.General.Beta)
      }
    }

    override fun createNode(name: String): MyNode {
      @Suppress("UNCHECKED_CAST")
      val newServer = RemoteServersManager.getInstance().createServer(myType, name) as RemoteServer<DockerCloudConfiguration>
      return addNode(newServer, containerManagementTool, true)
    }
  }

  companion object {
    /**
     * The page identifier returned by getId.
     */
    const val ID = "Docker"
  }
}
