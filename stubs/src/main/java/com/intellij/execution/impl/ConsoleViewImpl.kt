// Stand-in for the IDE platform's console view: the console host prints what it shows to its console (stdout), and
// keeps the text in a read-only text area as its component.
package com.intellij.execution.impl

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentContainer
import com.intellij.openapi.util.Key
import host.ConsoleIO
import javax.swing.JComponent
import javax.swing.JTextArea

open class ConsoleViewImpl(val project: Project, viewer: Boolean) : ConsoleView, ComponentContainer {
  private val myText = JTextArea().apply { isEditable = false }
  private val myFilters = mutableListOf<Filter>()

  val text: String get() = myText.text

  override fun print(text: String, contentType: ConsoleViewContentType) {
    myText.append(text)
    ConsoleIO.out.print(text)
    ConsoleIO.out.flush()
  }

  /**
   * Drops the link target: only the text is printed, unlike the platform's clickable link.
   */
  override fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?) = print(hyperlinkText, ConsoleViewContentType.NORMAL_OUTPUT)

  override fun clear() {
    myText.text = ""
  }

  override fun scrollTo(offset: Int) {
    myText.caretPosition = offset.coerceIn(0, myText.document.length)
  }

  override fun attachToProcess(processHandler: ProcessHandler) {
    processHandler.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) =
        print(event.text, ConsoleViewContentType.getConsoleViewType(outputType))
    })
  }

  override fun addMessageFilter(filter: Filter) {
    // Filters are kept but never applied to printed text, unlike the platform.
    myFilters += filter
  }

  override fun getComponent(): JComponent = myText

  override fun getPreferredFocusableComponent(): JComponent = myText

  override fun dispose() {}
}
