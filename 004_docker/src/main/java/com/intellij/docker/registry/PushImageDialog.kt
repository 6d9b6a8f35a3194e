/*
 * Asks the user where to push a local Docker image and writes the chosen registry, namespace,
 * repository and tag into a DockerRepositoryModel. showPushImageDialog splits the repo tag into a
 * tag, an optional registry host and an image body, picks a starting registry and opens
 * PushImageDialog. Inside the dialog, choosing a registry clears both lists and requests that
 * registry's namespaces, and choosing a namespace node requests its repositories; both results are
 * handled on the EDT. Editing the repository cuts the tag list down to the selected tag. The model
 * is written only when OK passes the repository check.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.registry.model.getFullPath
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.utils.exceptionallyAsyncOnEdt
import com.intellij.docker.utils.thenApplyAsyncOnEdt
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.ClientProperty
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.ComboboxSpeedSearch
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.MutableCollectionComboBoxModel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.text.nullize
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Function
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.event.DocumentEvent
import javax.swing.text.JTextComponent

/**
 * Address used to look up a registry when the repo tag carries no registry host part.
 */
private const val DOCKER_HUB_DEFAULT_REGISTRY = "registry-1.docker.io"

internal class PushImageDialog(
  registry: DockerRegistryConfiguration?,
  internal val imageBody: String,
  imageTag: String,
  private val model: DockerRepositoryModel,
  private val project: Project
) : DialogWrapper(project, false) {

  /**
   * Typed as Any because entries can be DockerNamespaceNode values or other objects, which the
   * renderer and doOKAction turn into text in different ways.
   */
  internal val myNamespacesModel = MutableCollectionComboBoxModel<Any>()
  internal val myImagesModel = UniqueElementsComboBoxModel<String>()
  private val myTagsModel = UniqueElementsComboBoxModel<String>()
  private val myPushableRegistries = DockerRegistryManager.getInstance().registries

  private val myRegistrySelectionEditor = RegistrySelectionEditor(myPushableRegistries, registry)

  /**
   * init() builds the UI through createCenterPanel, which already runs onRegistryChanged; that
   * call clears namespaces and repositories but never tags, so the tag added afterwards stays.
   */
  init {
    init()
    title = DockerBundle.message("configurable.PushImageConfigurable.display.name")
    myTagsModel.addItem(imageTag) // set tag beforehand
    // The image body is seeded as the repository only when no registry was passed in.
    if (registry == null) {
      myImagesModel.addItem(imageBody)
    }
  }


  /**
   * Read by the namespace renderer on every paint; onRegistryChanged sets it before the request
   * starts, so the list shows a spinner while it is set.
   */
  @Volatile
  internal var myWaitForNamespaces: Boolean = false

  /**
   * Draws the text produced by the given function and adds an animated icon while the supplier
   * reports that data is still pending.
   */
  private class MyListCellRenderer<V>(private val waitingForData: Supplier<Boolean>, private val toString: Function<V, String>) : ColoredListCellRenderer<V>() {
    override fun customizeCellRenderer(list: JList<out V>, value: V?, index: Int, selected: Boolean, hasFocus: Boolean) {
      if (value != null) {
        append(toString.apply(value))
      }
      icon = if (waitingForData.get() ) AnimatedIcon.Default.INSTANCE else null
    }
  }

  override fun createCenterPanel(): JComponent {

    // Held in references because onRegistryChanged and the listeners are declared before the combo
    // boxes exist; the rows fill them in later.
    val namespacesComboBox = AtomicReference<ComboBox<Any>?>()
    val imageComboBox = AtomicReference<ComboBox<String>?>()

    // Does nothing when no account is selected; otherwise it empties both lists and disables
    // typing in the namespace box before asking the provider for namespaces.
    fun onRegistryChanged() {
      val registryConfiguration = myRegistrySelectionEditor.selectedAccount ?: return
      myNamespacesModel.removeAll()
      myImagesModel.removeAll()

      val provider = DockerRegistryProvider.getProvider(registryConfiguration)
      namespacesComboBox.get()?.isEditable = false
      myWaitForNamespaces = true
      provider.getNamespacesFor(registryConfiguration)
        .thenApplyAsyncOnEdt(PushImageDialogCreateCenterPanelOnRegistryChangedClosure1x1(namespacesComboBox, this))
        .exceptionallyAsyncOnEdt(PushImageDialogCreateCenterPanelOnRegistryChangedClosure1x2(this, namespacesComboBox))
    }

    val localPanel = panel {
      // The listener is registered before the editor is added, so registry changes from then on
      // reload the namespaces.
      myRegistrySelectionEditor.setAccountSelectionListener { onRegistryChanged() }
      with(myRegistrySelectionEditor) { addRegistrySelectionEditor(project) }

      row(DockerBundle.message("configurable.PushImageConfigurable.namespace.text")) {
        namespacesComboBox.set(comboBox(myNamespacesModel,
                                        MyListCellRenderer<Any>({ myWaitForNamespaces }, { (it as? DockerNamespaceNode)?.namespace?.let { getFullPath(it) } ?: it.toString() }))
          .align(Align.FILL)
          .applyToComponent {
            isEditable = true
            // Speed search uses the same text as the renderer, so typing matches what the user
            // sees.
            ComboboxSpeedSearch.installSpeedSearch(this, { value -> (value as? DockerNamespaceNode)?.namespace?.let { getFullPath(it) } ?: value.toString() })
            // Lets the AnimatedIcon repaint itself while it is drawn inside the renderer.
            ClientProperty.put(this, AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
            addActionListener {
              val selectedItem = myNamespacesModel.selectedItem
              val namespaceNode = selectedItem as? DockerNamespaceNode
              // Text typed into the box is not a DockerNamespaceNode and starts no repository
              // load.
              if (namespaceNode != null) {

                // The current repository is kept as the only entry, so reloading keeps the user's
                // choice; with "app" selected the list becomes just ["app"], still selected.
                val lastSelected = myImagesModel.selected
                myImagesModel.removeAll()
                if (lastSelected != null) {
                  myImagesModel.addItem(lastSelected)
                  myImagesModel.selectedItem = lastSelected
                }
                // Typing in the repository box is disabled while the repository request is
                // pending.
                imageComboBox.get()?.isEditable = false
                myWaitForImages = true

                val future = namespaceNode.getRepositoryNodesPromise().thenApplyAsyncOnEdt(
                  PushImageDialogCreateCenterPanelClosure1x2x3x2x1(imageComboBox, this@PushImageDialog))
                future.exceptionallyAsyncOnEdt(
                  PushImageDialogCreateCenterPanelClosure1x2x3x2x2(imageComboBox, this@PushImageDialog))
              }
            }
          }
          .component)
      }

      row(DockerBundle.message("configurable.PushImageConfigurable.repository.text")) {
        imageComboBox.set(comboBox(myImagesModel, MyListCellRenderer<String>({ myWaitForImages }) { it })
                            .align(Align.FILL)
                            .applyToComponent {
                              isEditable = true
                              ClientProperty.put(this, AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)

                              // If the editor is not a text component, only selection changes call
                              // onImageChanged.
                              val textEditor = editor.editorComponent as? JTextComponent
                              addActionListener {
                                onImageChanged()
                              }

                              textEditor?.document?.addDocumentListener(object : DocumentAdapter() {
                                override fun textChanged(e: DocumentEvent) {
                                  onImageChanged()
                                }
                              })
                            }
                            .component)
      }

      row(DockerBundle.message("configurable.PushImageConfigurable.tag.text")) {
        comboBox(myTagsModel)
          .align(Align.FILL)
          .applyToComponent {
            isEditable = true
          }
      }

      // The first load runs after all rows exist, so both combo box references are already set.
      onRegistryChanged()
    }
    return localPanel
  }


  @Volatile
  internal var myWaitForImages = false

  // keeps only the currently selected tag
  private fun onImageChanged() {
    // For example, tags ["latest", "v1"] with "v1" selected become just ["v1"].
    val lastSelected = myTagsModel.selected
    myTagsModel.removeAll()
    if (lastSelected != null) {
      myTagsModel.addItem(lastSelected)
    }
  }

  override fun doOKAction() {
    val registryConfig = myRegistrySelectionEditor.selectedAccount
    val namespaceToken = myNamespacesModel.selected

    // A node with a namespace gives its full path; a node without one, or typed text, gives
    // toString(); no selection leaves the namespace null.
    val namespacePath = namespaceToken?.let {
      val node = it as? DockerNamespaceNode
      if (node != null) {
        node.namespace?.let { getFullPath(it) } ?: namespaceToken.toString()
      }
      else namespaceToken.toString()
    }
    val repository = myImagesModel.selected

    // The message keeps the dialog open, so the model is never filled without a repository.
    if (StringUtil.isEmpty(repository)) {
      Messages.showErrorDialog(project, DockerBundle.message("PushImageConfigurable.error.repository.required"), title)
      return
    }
    // May be null if no tag is selected; it is stored as it is.
    val tag = myTagsModel.selected as String?

    model.namespace = namespacePath
    model.registry = registryConfig
    model.repository = repository
    model.tag = tag

    // Remembered per project so the next call to showPushImageDialog starts with this registry if
    // it is still registered.
    project.putUserData(LAST_SELECTED_REGISTRY_CONFIG_KEY, registryConfig)
    super.doOKAction()
  }
}

private val LAST_SELECTED_REGISTRY_CONFIG_KEY = Key.create<DockerRegistryConfiguration>("docker registry last selected config")

fun showPushImageDialog(repoTag: String, project: Project): DockerRepositoryModel? {
  // Text after the last ':' is the tag, and "latest" is used when it is blank;
  // "localhost:5000/team/app:1.2" gives "1.2", and "app" gives "latest".
  val tag = repoTag.substringAfterLast(":", "").nullize(true) ?: "latest"
  // The first path segment counts as a registry only if it is "localhost" or contains '.' or ':';
  // "localhost:5000/team/app" keeps "localhost:5000", "team/app" gives null, and a name without
  // '/' gives null.
  val registryName = repoTag.removeSuffix(":$tag")
    .substringBefore("/", "").nullize(true)
    ?.takeIf { it == "localhost" || it.contains(".") || it.contains(":") }

  val registryManager = DockerRegistryManager.getInstance()
  // previous selected
  val lastSelectedRegistry = project.getUserData(LAST_SELECTED_REGISTRY_CONFIG_KEY)
    .takeIf { it != null && it in registryManager.getRegistries() }

  // Order of preference: the remembered registry, then a registry matching the parsed host or
  // Docker Hub, then the first configured one, otherwise null.
  val registryConfig = lastSelectedRegistry
                         ?: (DockerRegistryProvider.getFirstRegistryByAddress(
    registryName ?: DOCKER_HUB_DEFAULT_REGISTRY))
                       ?: registryManager.getRegistries().firstOrNull()

  // gets an image name using its tag name and registry name
  val imageBody = repoTag.removeSuffix(":$tag").removePrefix(if (registryName == null) "" else ("$registryName/"))

  // Fresh model that only doOKAction fills.
  val localModel = DockerRepositoryModel()

  // The image body has the tag and registry prefix removed ("localhost:5000/team/app:1.2" becomes
  // "team/app"); the filled model is returned on OK and null on cancel.
  return if (PushImageDialog(registryConfig, imageBody,
                             tag,
                             localModel,
                             project).showAndGet()) {
    localModel
  }
  else null
}
