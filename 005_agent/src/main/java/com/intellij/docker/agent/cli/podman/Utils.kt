/*
 * Reports rootless mode by joining info output and matching "true"; a null result counts as false.
 */
package com.intellij.docker.agent.cli.podman

import com.intellij.docker.agent.cli.Cli

suspend fun Cli.podmanRootless(): Boolean {
  return run(arrayOf("info", "--format", "{{.Host.Security.Rootless}}")) {
    it.joinToString(separator = "").trim().lowercase() == "true"
  } ?: false
}
