package com.intellij.docker.agent.impl

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.core.command.CreateContainerCmdImpl

/**
 * A create-container command that only collects values (options parsed from a command line, a config read from JSON);
 * it is never executed, its values go into a real command. Unlike a real command it may have no image.
 */
class CreateContainerCmdConfig : CreateContainerCmdImpl(
  CreateContainerCmd.Exec { throw UnsupportedOperationException("CreateContainerCmdConfig only collects values") }, null, null) {
  // A null image keeps whatever image is already set instead of being passed on.
  override fun withImage(image: String?): CreateContainerCmd = if (image == null) this else super.withImage(image)
}
