/*
 * Models a Compose service backed by real containers. It scans every container known to the
 * runtimes manager and matches each one's compose labels against this service name and the
 * parent's project name. Compose files are gathered from those containers, and both lists are
 * recomputed on each access.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.util.ComposeVersion
import com.intellij.docker.agent.util.isComposeFilesLabelSupported
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.agent.util.resolveFiles
import com.intellij.openapi.project.Project
import java.nio.file.Path

class ComposeServiceRuntimeImpl(context: DockerRuntimeContext,
                                serviceName: String,
                                composeVersion: ComposeVersion,
                                private val composeProjectRuntime: () -> ComposeApplicationRuntime,
                                project: Project,
) : ComposeServiceRuntime(context, serviceName, composeVersion, project) {

  init {
    runtimeStatusState.value = createStatus()
  }

  override val containers: List<DockerApplicationRuntime>
    get() = context.runtimesManager.containers.values
      .filter {
        // A container without compose data is skipped, and both service and project must match, so
        // a same-named service in another compose project is ignored.
        it.composeData != null
        && it.composeData?.service == serviceName
        && it.composeData?.project == parent.composeProjectName
      }


  override val parent: ComposeApplicationRuntime get() = composeProjectRuntime()

  override val composeFiles: Set<Path> get() {
    // When the compose version lacks support for the files label, no files are reported at all.
    if (!isComposeFilesLabelSupported(composeVersion)) return emptySet()
    // Files from all matching containers are merged and deduplicated by toSet, and entries that
    // nullize turns into null are dropped.
    return containers.flatMap { it.composeData?.let { compose -> resolveFiles(compose) }?.mapNotNull { file -> nullize(file) } ?: emptySet() }.toSet()
  }
}
