/*
 * Provides a text field for a list of services, with an add-style button in place of the usual
 * browse icon. The expandable editor converts between text and a list through parseServices and
 * joinServices, and the public helpers use the same pair. Callers report loading progress through
 * the onServices* methods: loading adds a spinner, and success or failure then removes it. Failure
 * also attaches an error icon that carries the message.
 */
package com.intellij.docker.deployment.ui.compose

import com.intellij.docker.i18n.DockerBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.components.fields.ExpandableTextField
import com.intellij.ui.components.fields.ExtendableTextComponent
import javax.swing.Icon

class DockerComposeServicesField : TextFieldWithBrowseButton(createField()) {

  /**
   * The cast holds because the constructor always passes the field made by createField.
   */
  val expandableTextField = childComponent as ExpandableTextField

  private var errorMessageExtension: ExtendableTextComponent.Extension? = null

  override fun getDefaultIcon(): Icon = AllIcons.General.InlineAdd

  override fun getHoveredIcon(): Icon = AllIcons.General.InlineAddHover

  /**
   * The field holds service names, not paths, so no file path completion is installed.
   */
  override fun installPathCompletion(fileChooserDescriptor: FileChooserDescriptor?, parent: Disposable?) {
    // do nothing
  }

  /**
   * Whitespace-only text gives an empty list without calling the parser, and the list returned is
   * new and can be changed by the caller.
   */
  fun parsedServices(): MutableList<String> {
    val result = mutableListOf<String>()
    val text = text.trim()
    if (text.isNotEmpty()) {
      result.addAll(parseServices(text))
    }
    return result
  }

  fun updateTextField(services: List<String>) {
    text = if (services.isEmpty()) "" else joinServices(services)
  }

  /**
   * Adds the service if it is missing and removes it if it is present, e.g. [web, db] toggled with
   * db becomes [web], and then with cache becomes [web, cache].
   */
  fun toggleService(service: String) {
    val services = parsedServices()
    if (services.contains(service)) {
      services.remove(service)
    }
    else {
      services.add(service)
    }
    updateTextField(services)
  }

  fun onServicesLoading() {
    removeErrorMessageExtension()
    expandableTextField.addExtension(LOADING_EXTENSION)
  }

  fun onServicesSuccessfullyLoaded() {
    removeErrorMessageExtension()
    removeLoadingExtension()
  }

  /**
   * Any earlier error and the spinner are cleared first, so at most one error extension is shown
   * at a time.
   */
  fun onServicesLoadFailure(message: String) {
    removeErrorMessageExtension()
    removeLoadingExtension()
    val extension = ExtendableTextComponent.Extension.create(AllIcons.General.BalloonError, message, null)
    expandableTextField.addExtension(extension)
    errorMessageExtension = extension
  }

  private fun removeErrorMessageExtension() {
    errorMessageExtension?.also {
      expandableTextField.removeExtension(it)
    }
    // The reference is cleared so that a later call does not try to remove the same extension
    // again.
    errorMessageExtension = null
  }

  private fun removeLoadingExtension() {
    expandableTextField.removeExtension(LOADING_EXTENSION)
  }

  companion object {
    private fun createField() = ExpandableTextField({ parseServices(it) }, { joinServices(it) }).apply {
      emptyText.setText(DockerBundle.message("DockerComposeServicesField.empty.text"))
    }

    /**
     * A single shared instance, so removeExtension can remove exactly the extension that
     * onServicesLoading added.
     */
    private val LOADING_EXTENSION = ExtendableTextComponent.Extension.create(AnimatedIcon.Default.INSTANCE, null, null)
  }
}
