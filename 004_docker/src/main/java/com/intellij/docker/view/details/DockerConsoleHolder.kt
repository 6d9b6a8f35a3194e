/*
 * Wraps a console view as a logging handler, and text, hyperlinks, filters and process output all
 * go straight to that console. Printed text first passes through an ANSI escape decoder, and each
 * chunk is printed with the content type that matches its output key. Closing only sets a volatile
 * flag, which isClosed reports, and disposing the holder closes it. Each nested variant creates
 * its console in its initializer and registers it as a child disposable, so the console is
 * disposed together with the holder.
 */
package com.intellij.docker.view.details

import com.intellij.execution.filters.BrowserHyperlinkInfo
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.AnsiEscapeDecoder
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComponentContainer
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.remoteServer.impl.runtime.log.LoggingHandlerBase
import com.intellij.remoteServer.runtime.log.LoggingHandler
import javax.swing.JComponent

abstract class DockerConsoleHolder<C : ConsoleView>(title: String) : LoggingHandlerBase(title), LoggingHandler, Disposable {

  /**
   * Volatile, so a close on one thread is seen by isClosed on another.
   */
  @Volatile
  private var closed = false

  abstract val console: C

  private val myAnsiEscapeDecoder = AnsiEscapeDecoder()

  open fun print(s: String) {
    // Plain text is tagged as STDOUT. Colored segments come back with the output key that the
    // decoder derives from their escape codes.
    myAnsiEscapeDecoder.escapeText(s, ProcessOutputTypes.STDOUT) { text: String, outputType: Key<*> ->
      this.printTextWithOutputKey(
        text,
        outputType
      )
    }
  }

  private fun printTextWithOutputKey(text: String, outputType: Key<*>) {
    console.print(text, ConsoleViewContentType.getConsoleViewType(outputType))
  }

  fun addFilter(filter: Filter) {
    console.addMessageFilter(filter)
  }

  open fun printHyperlink(url: String) {
    // The URL is both the visible text and the target opened in the browser.
    this.printHyperlink(url, BrowserHyperlinkInfo(url))
  }

  open fun printHyperlink(text: String, info: HyperlinkInfo?) {
    console.printHyperlink(text, info)
  }

  open fun attachToProcess(handler: ProcessHandler) {
    console.attachToProcess(handler)
  }

  open fun clear() {
    console.clear()
  }

  open fun scrollTo(offset: Int) {
    console.scrollTo(offset)
  }

  override fun dispose() {
    close()
  }

  /**
   * Relies on the console also being a ComponentContainer in order to expose its Swing component.
   */
  override fun getComponent(): JComponent = (console as ComponentContainer).component

  open val isClosed: Boolean
    get() = closed

  /**
   * Does not dispose the console; that happens only through the Disposer chain when the holder is
   * disposed.
   */
  open fun close() {
    closed = true
  }

  class Default(title: String, project: Project) : DockerConsoleHolder<ConsoleViewImpl>(title) {
    override val console: ConsoleViewImpl

    init {
      this.console = ConsoleViewImpl(project, false)
      // Registering under this holder ties the console's disposal to the holder's.
      Disposer.register(this, console)
    }
  }

  class LogConsole(title: String, project: Project) : DockerConsoleHolder<DockerLogConsoleView>(title) {
    override val console: DockerLogConsoleView

    init {
      this.console = DockerLogConsoleView(project)
      Disposer.register(this, console)
    }
  }
}
