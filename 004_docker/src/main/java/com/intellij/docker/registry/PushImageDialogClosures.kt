package com.intellij.docker.registry

import com.intellij.docker.view.registry.node.DockerNamespaceNode
import com.intellij.docker.view.registry.node.DockerRepositoryNode
import com.intellij.openapi.ui.ComboBox
import java.util.concurrent.atomic.AtomicReference

/** Namespaces of the chosen registry loaded: they fill the namespace box (the first gets selected, loading its repositories). */
internal class PushImageDialogCreateCenterPanelOnRegistryChangedClosure1x1(
  private val namespacesComboBox: AtomicReference<ComboBox<Any>?>,
  private val dialog: PushImageDialog,
) : (List<DockerNamespaceNode>) -> Unit {
  override fun invoke(namespaces: List<DockerNamespaceNode>) {
    // Loading is over, so the box leaves its waiting state and may be typed into.
    dialog.myWaitForNamespaces = false
    namespacesComboBox.get()?.isEditable = true
    // Namespaces are appended to what the model already holds; nothing is cleared here.
    namespaces.forEach { dialog.myNamespacesModel.add(it) }
  }
}

/** Namespaces could not be loaded: the box stops waiting and takes a typed namespace. */
internal class PushImageDialogCreateCenterPanelOnRegistryChangedClosure1x2(
  private val dialog: PushImageDialog,
  private val namespacesComboBox: AtomicReference<ComboBox<Any>?>,
) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    // On failure the box is released the same way, just with nothing added.
    dialog.myWaitForNamespaces = false
    namespacesComboBox.get()?.isEditable = true
  }
}

/** Repositories of the chosen namespace loaded: the image being pushed stays first and selected, the repositories follow. */
internal class PushImageDialogCreateCenterPanelClosure1x2x3x2x1(
  private val imageComboBox: AtomicReference<ComboBox<String>?>,
  private val dialog: PushImageDialog,
) : (List<DockerRepositoryNode>) -> Unit {
  override fun invoke(repositories: List<DockerRepositoryNode>) {
    dialog.myWaitForImages = false
    imageComboBox.get()?.isEditable = true
    // The image body is added only when nothing is selected, so a choice made while loading is
    // kept.
    if (dialog.myImagesModel.selected == null) dialog.myImagesModel.addItem(dialog.imageBody)
    // Repositories follow the image body, in the order they were loaded.
    repositories.forEach { dialog.myImagesModel.addItem(it.repository.name) }
  }
}

/**
 * Repositories could not be loaded: the box stops waiting, takes a typed name, and still offers
 * the image being pushed.
 */
internal class PushImageDialogCreateCenterPanelClosure1x2x3x2x2(
  private val imageComboBox: AtomicReference<ComboBox<String>?>,
  private val dialog: PushImageDialog,
) : (Throwable) -> Unit {
  override fun invoke(error: Throwable) {
    dialog.myWaitForImages = false
    imageComboBox.get()?.isEditable = true
    // Same rule as on success: a selection made while loading is not disturbed.
    if (dialog.myImagesModel.selected == null) dialog.myImagesModel.addItem(dialog.imageBody)
  }
}
