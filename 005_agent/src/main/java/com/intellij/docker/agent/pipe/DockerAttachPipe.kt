/*
 * Attaches a terminal pipe to a container's main process, following stdout and stderr and feeding
 * the pipe's stdin. It prints a connected notice when the stream starts, and terminal resizes are
 * passed to the container.
 */
package com.intellij.docker.agent.pipe

import com.github.dockerjava.api.command.AttachContainerCmd
import com.github.dockerjava.api.command.ResizeContainerCmd
import com.github.dockerjava.api.model.Frame
import com.intellij.docker.agent.DockerAgentContext
import com.intellij.docker.agent.i18n.DockerAgentBundle
import com.intellij.docker.agent.progress.AgentResultCallbackTemplate

class DockerAttachPipe(
  private val myContainerId: String,
  context: DockerAgentContext,
) : DockerAsyncCmdAbstractPipe<AttachContainerCmd>(context) {

  /**
   * Docker takes height before width, so the arguments are swapped. Resizing is skipped once the
   * pipe is closed, and exec failures are swallowed by runCatching.
   */
  override fun onTerminalResized(width: Int, height: Int) {
    if (!isClosed()) {
      context.client.resizeContainerCmd(myContainerId)
        .withSize(height, width).use { resizeContainerCmd: ResizeContainerCmd? ->
          runCatching {
            resizeContainerCmd?.exec()
          }
        }
    }
  }

  override fun cmd(): AttachContainerCmd {
    // Follow mode keeps the stream open for new output instead of ending after what is already
    // buffered.
    val attachContainerCmd: AttachContainerCmd = context.client.attachContainerCmd(myContainerId)
      .withFollowStream(true)
      .withStdErr(true)
      .withStdOut(true)
      .withStdIn(stdin)
    return attachContainerCmd
  }

  override fun callback(): AgentResultCallbackTemplate.Adapter<Frame> {
    return AttachCommandCallback()
  }

  private inner class AttachCommandCallback : DockerAsyncCmdAbstractPipe<AttachContainerCmd>.MyDockerResultCallback() {

    /**
     * Runs inside onStart, before the stream's close function is stored.
     */
    override fun beforeStart() {
      printInfo(DockerAgentBundle.message("DockerAttachPipe.connected"))
    }

  }

}
