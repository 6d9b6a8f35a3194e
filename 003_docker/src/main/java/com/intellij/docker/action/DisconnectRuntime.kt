/*
 * Suspends while a given Docker server runtime disconnects; a null runtime is skipped.
 */
package com.intellij.docker.action

import com.intellij.docker.runtimes.presentation.DockerServerRuntimePresentationInterface

suspend fun disconnectRuntime(runtime : DockerServerRuntimePresentationInterface?) {
  runtime?.disconnect()
}
