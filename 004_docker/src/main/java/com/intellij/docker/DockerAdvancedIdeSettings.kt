package com.intellij.docker

import com.intellij.openapi.options.advanced.AdvancedSettings

/** The plug-in's advanced IDE settings that decide how projects in containers are opened. */
object DockerAdvancedIdeSettings {
  /** Projects in dev containers and containers open natively in this IDE, through the container's agent. */
  val isOpenProjectsNatively: Boolean get() = AdvancedSettings.getBoolean("open.devcontainer.projects.natively")
}
