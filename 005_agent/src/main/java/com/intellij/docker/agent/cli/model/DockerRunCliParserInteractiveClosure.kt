/*
 * Sets stdin-open and stdin-attach together from one boolean flag, so a false value clears both
 * instead of leaving either as it was.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import org.apache.commons.cli.Option

class DockerRunCliParserInteractiveClosure internal constructor(option: Option) : CliParserBase.BooleanOptionHandler<CreateContainerCmd>(option) {
  // Interactive keeps stdin open and attached.
  override fun handleValue(value: Boolean) {
    cmd.withStdinOpen(value).withAttachStdin(value)
  }
}
