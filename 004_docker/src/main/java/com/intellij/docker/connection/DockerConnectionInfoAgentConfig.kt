package com.intellij.docker.connection

import com.intellij.docker.agent.DockerAgentConfig
import com.intellij.docker.agent.DockerConnectionInfo

/** The agent config for an engine a tool reported (its API URL and TLS folder); null when it reported no URL. */
internal fun toAgentConfig(info: DockerConnectionInfo?): DockerAgentConfig? =
  info?.apiUrl?.takeIf { it.isNotBlank() }?.let { DockerAgentConfig.Impl(it, info.certificatesPath) }
