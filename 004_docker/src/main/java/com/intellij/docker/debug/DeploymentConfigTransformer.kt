package com.intellij.docker.debug

import com.intellij.remoteServer.runtime.deployment.DeploymentTask
import java.io.File

/**
 * An application service that another plug-in (a debugger) offers to change a compose deployment before it is run,
 * for example to add a service's debug port: given the task, it gives the compose files to use instead.
 */
interface DeploymentConfigTransformer {
  fun isApplicable(task: DeploymentTask<*>): Boolean

  fun patchComposeFiles(composeFiles: List<File>, task: DeploymentTask<*>): List<File>
}
