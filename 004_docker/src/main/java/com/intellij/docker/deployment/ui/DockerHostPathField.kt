/*
 * A text field with a browse button whose completion searches the local file system through
 * LocalFsFinder, filtered by the chooser descriptor, and gets a map from $NAME$ placeholders to
 * paths. The base class's completion hook is left empty, so only the completion built in the
 * constructor is installed.
 */
package com.intellij.docker.deployment.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.PathMacros
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.fileChooser.ex.LocalFsFinder
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import java.awt.event.ActionListener
import org.jetbrains.jps.model.serialization.PathMacroUtil

class DockerHostPathField @JvmOverloads constructor(
  browseActionListener: ActionListener? = null,
  private val project: Project? = null,
  descriptor: FileChooserDescriptor = FileChooserDescriptorFactory.createSingleLocalFileDescriptor()
) : TextFieldWithBrowseButton(browseActionListener) {
  init {
    // Runs after the superclass constructor, so childComponent already exists here.
    myInstallPathCompletion(descriptor)
  }

  // Completion is installed by myInstallPathCompletion, which also resolves path macros.
  override fun installPathCompletion(fileChooserDescriptor: FileChooserDescriptor?, parent: Disposable?) {}

  private fun myInstallPathCompletion(descriptor: FileChooserDescriptor) {
    object : TextFieldWithCompletion(childComponent,
      LocalFsFinder(),
      LocalFsFinder.FileChooserFilter(descriptor, true),
      getMacroMap()
    ) {}
  }

  private fun getMacroMap(): Map<String, String> {
    val map: MutableMap<String, String> = LinkedHashMap()
    project?.basePath?.let { path ->
      map[PathMacroUtil.PROJECT_DIR_MACRO_NAME] = path
    }
    // A later entry with the same key overwrites an earlier one, so a user macro can replace the
    // project directory entry, and the user home entry is always written last.
    for ((macroName, value) in PathMacros.getInstance().userMacros) {
      map[macroName] = value
    }
    map[PathMacroUtil.USER_HOME_NAME] = PathMacroUtil.getUserHomePath()
    // Wraps each name in dollar signs, e.g. key HOME becomes $HOME$, and keeps insertion order.
    return map.mapKeys { "$" + it.key + "$" }
  }
}
