package com.intellij.docker.view.details.image

import com.intellij.docker.runtimes.DockerContainerRuntime

/** Orders the containers of an image newest first, by creation time. */
internal class DockerImageDashboardTabSpecialInlinedCompareByDescendingClosure : Comparator<DockerContainerRuntime> {
  /**
   * The arguments are swapped to put the newest first; a null creation time sorts last.
   */
  override fun compare(a: DockerContainerRuntime, b: DockerContainerRuntime): Int =
    compareValues(b.agentApplication.container.created, a.agentApplication.container.created)
}
