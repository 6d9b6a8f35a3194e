package com.intellij.docker.runtimes

import com.intellij.docker.i18n.DockerBundle

/** The state of a compose service or application, summed up from its containers. */
enum class ComposeServiceStatus(private val key: String) {
  WITHOUT_CONTAINERS("ComposeServiceStatus.withoutContainers"),
  ERROR("ComposeServiceStatus.error"),
  STOPPED("ComposeServiceStatus.stopped"),
  UNHEALTHY("ComposeServiceStatus.unhealthy"),
  HEALTHY("ComposeServiceStatus.healthy"),
  UP("ComposeServiceStatus.up");

  /**
   * The text is looked up in the bundle on each read, not stored with the constant.
   */
  val text: String get() = DockerBundle.message(key)
}
