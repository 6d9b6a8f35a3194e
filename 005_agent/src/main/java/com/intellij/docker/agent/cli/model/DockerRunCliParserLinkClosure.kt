/*
 * Turns a name and alias into a docker-java Link for the base link handler, which stores link
 * lists through the setter given to the constructor.
 */
package com.intellij.docker.agent.cli.model

import com.github.dockerjava.api.command.CreateContainerCmd
import com.github.dockerjava.api.model.Link
import org.apache.commons.cli.Option

class DockerRunCliParserLinkClosure internal constructor(option: Option, setter: (CreateContainerCmd, List<Link>) -> Unit) :
  DockerRunCliParserBase.LinkOptionHandler<CreateContainerCmd, Link>(option, setter) {
  override fun createLink(name: String, alias: String): Link = Link(name, alias)
}
