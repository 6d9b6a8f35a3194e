package com.intellij.docker.ui.utils

import com.intellij.docker.agent.terminal.pipe.DockerTerminalPipe
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.remoteServer.impl.runtime.log.TerminalHandlerBase
import java.io.OutputStream
import javax.swing.JComponent
import kotlinx.coroutines.launch
import org.jetbrains.annotations.Nls

/** A terminal tab named [title] that shows what the process behind [pipe] prints, until the pipe closes. */
fun createTerminal(pipe: DockerTerminalPipe, @Nls title: String, project: Project): TerminalHandlerBase =
  DockerTerminalHandler(pipe, title, project)

/** A terminal for [pipe] outside a project's tool windows (a wizard's stage). */
fun createTerminal(pipe: DockerTerminalPipe): TerminalHandlerBase = createTerminal(pipe, "", ProjectManager.getInstance().defaultProject)

/**
 * This extension and the three-argument createTerminal compile to the same static signature, so
 * this one needs its own JVM name.
 */
@JvmName("createTerminalOf")
fun DockerTerminalPipe.createTerminal(@Nls title: String, project: Project): TerminalHandlerBase = createTerminal(this, title, project)

private class DockerTerminalHandler(pipe: DockerTerminalPipe, title: String, project: Project) : TerminalHandlerBase(title) {
  private val console = ConsoleViewImpl(project, true)

  init {
    // The console is disposed together with the handler.
    Disposer.register(this, console)
    // what is typed in the terminal goes to the process's input
    setTerminalInput(object : OutputStream() {
      // A single typed byte goes to the process as a one-byte array.
      override fun write(b: Int) = pipe.sendTerminalInput(byteArrayOf(b.toByte()))
      // Only the written slice is sent, copied out of the caller's buffer.
      override fun write(b: ByteArray, off: Int, len: Int) = pipe.sendTerminalInput(b.copyOfRange(off, off + len))
    })
    // The loop ends when the pipe's output channel is closed; the tab is then closed too.
    pipe.scope.launch {
      // Each chunk is decoded on its own as UTF-8.
      for (bytes in pipe.outToTerminalChannel) console.print(bytes.toString(Charsets.UTF_8), ConsoleViewContentType.NORMAL_OUTPUT)
      close()
    }
  }

  override fun getComponent(): JComponent = console.component
}
