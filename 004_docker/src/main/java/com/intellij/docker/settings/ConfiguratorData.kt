package com.intellij.docker.settings

import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.ui.components.JBRadioButton

/** One connection type on the connection page: its place in the list, its radio button and its editors. */
class ConfiguratorData(
  val index: Int,
  val configurator: DockerConnectionConfigurator,
  val radioButton: JBRadioButton,
  val editor: DockerConnectionConfigurator.ContributedEditor,
  val executableEditor: DockerConnectionConfigurator.ContributedExecutableEditor?,
)
