package com.intellij.docker.ui.utils

import com.intellij.docker.DockerIcons
import com.intellij.docker.runtimes.ComposeServiceStatus
import javax.swing.Icon

/** The icon of a compose application node for its summed-up state. */
fun getComposeProjectIcon(status: ComposeServiceStatus): Icon = when (status) {
  // Unhealthy services still run, so they share the running icon.
  ComposeServiceStatus.UP, ComposeServiceStatus.HEALTHY, ComposeServiceStatus.UNHEALTHY -> DockerIcons.SingleRunningContainer
  ComposeServiceStatus.STOPPED, ComposeServiceStatus.ERROR -> DockerIcons.SingleStoppedContainer
  // With no containers yet, the compose file stands for the application.
  ComposeServiceStatus.WITHOUT_CONTAINERS -> DockerIcons.DockerComposeFile
}
