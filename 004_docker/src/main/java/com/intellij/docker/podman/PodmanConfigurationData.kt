package com.intellij.docker.podman

import com.intellij.docker.cli.PodmanCliExecutor

/** The podman CLI of a connection and the system connection it names, if any. */
data class PodmanConfigurationData(val podmanCli: PodmanCliExecutor, val systemConnection: String?)
