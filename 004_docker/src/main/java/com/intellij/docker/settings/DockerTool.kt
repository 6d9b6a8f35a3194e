/*
 * Describes Docker as a container management tool with a fixed id, a localized name and the Docker
 * icon.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerIcons
import com.intellij.docker.i18n.DockerBundle

import javax.swing.Icon

class DockerTool : ContainerManagementTool {
  override val id: String = ID
  override val name: String
    get() = DockerBundle.message("docker.tool.name")
  override val icon: Icon
    get() = DockerIcons.Docker

  companion object {
    /**
     * The constant also backs the id property, so both always agree.
     */
    const val ID : String = "docker"
  }
}
