package com.intellij.docker.agent

/** The host URL and TLS certificates folder a CLI or client uses to reach an engine. */
data class DockerConnectionInfo(val apiUrl: String?, val certificatesPath: String?)
