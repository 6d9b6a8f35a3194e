package com.intellij.docker.deployment.ui

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.fileChooser.ex.LocalFsFinder
import com.intellij.util.TextFieldCompletionProvider
import javax.swing.JTextField

/**
 * Path completion in a text field: the typed path's `$NAME$` macros are expanded, then the files of its folder that
 * start with its last part are offered (through the filter), each as the path typed so far plus the file's name.
 */
abstract class TextFieldWithCompletion(
  field: JTextField,
  private val finder: LocalFsFinder,
  private val filter: LocalFsFinder.FileChooserFilter,
  private val macros: Map<String, String>,
) : TextFieldCompletionProvider() {
  init {
    apply(field)
  }

  override fun getPrefix(currentTextPrefix: String): String = currentTextPrefix

  override fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet) {
    val typedFolder = prefix.substring(0, prefix.lastIndexOf('/') + 1)
    val folder = finder.lookup(expand(typedFolder).ifEmpty { "/" }) ?: return
    if (!folder.isDirectory) return
    for (child in folder.children) {
      if (filter.isAccepted(child)) result.addElement(LookupElementBuilder.create(typedFolder + child.name + if (child.isDirectory) "/" else ""))
    }
  }

  private fun expand(path: String): String = macros.entries.fold(path) { expanded, (macro, value) -> expanded.replace(macro, value) }
}
