/*
 * Starts an exec instance that was created beforehand under execID and streams its output into the
 * terminal. Stdin is passed only when withTty is true, and terminal resizes are forwarded to the
 * exec.
 */
package com.intellij.docker.agent.pipe

import com.github.dockerjava.api.command.ExecStartCmd
import com.github.dockerjava.api.command.ResizeExecCmd
import com.github.dockerjava.api.model.Frame
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.progress.AgentResultCallbackTemplate

class DockerExecPipeImpl(
  private val execID: String,
  context: DockerAgentContext,
  private val withTty: Boolean,
) : DockerAsyncCmdAbstractPipe<ExecStartCmd>(context) {

  override fun onTerminalResized(width: Int, height: Int) {
    if (!isClosed()) {
      // Height comes before width here, and resize failures are ignored.
      context.client.resizeExecCmd(execID)
        .withSize(height, width).use { resizeExecCmd: ResizeExecCmd? ->
          runCatching {
            resizeExecCmd?.exec()
          }
        }
    }
  }

  override fun cmd(): ExecStartCmd {
    val execStartCmd: ExecStartCmd = context.client.execStartCmd(execID)
      .withDetach(false)
      .withStdIn(if (withTty) stdin else null)
      .withTty(withTty)
    return execStartCmd
  }

  override fun callback(): AgentResultCallbackTemplate.Adapter<Frame> {
    return ExecCommandCallback()
  }

  private inner class ExecCommandCallback : DockerAsyncCmdAbstractPipe<ExecStartCmd>.MyDockerResultCallback() {

    override fun beforeClose() {
      // Writes a blank line to the process's standard output, not to the terminal channel, before
      // the disconnect notice.
      println()
      super.beforeClose()
    }

  }

}
