/*
 * Helpers that add a provider's tabs to a tab manager and start a deployment through the runtimes
 * manager of a server runtime's context.
 */
@file:JvmName("DockerRuntimeKt")

package com.intellij.docker.runtimes

import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.remoteServer.runtime.deployment.DeploymentTask

/**
 * Tabs are added in the order the provider lists them.
 */
internal fun DockerRuntimeDetailsProvider.addTabsTo(manager: DockerTabManager) {
  provideTabsForTabManager(manager).forEach { tab -> manager.addTab(tab) }
}

fun <T : DockerRuntimeBase> DockerServerRuntime.deploy(task: DeploymentTask<DockerDeploymentConfiguration>): DockerDeferredRuntime<T> {
  return context.runtimesManager.deploy(task)
}
