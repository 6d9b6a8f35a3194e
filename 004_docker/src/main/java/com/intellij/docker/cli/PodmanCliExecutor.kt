/*
 * Executor for the Podman binary at exePath, marked as PodmanCli.
 */
package com.intellij.docker.cli

import com.intellij.docker.agent.cli.PodmanCli

class PodmanCliExecutor(override val exePath: String) : CliExecutor(exePath), PodmanCli
