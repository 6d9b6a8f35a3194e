/*
 * Models a Compose service that is declared in one compose file but has no containers behind it.
 * The file set is just that file, the container list is always empty, and the parent application
 * runtime is fetched through the supplied function on every access. The status is computed once,
 * at construction.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.agent.util.DockerComposeVersion
import com.intellij.docker.agent.util.Version
import com.intellij.docker.runtimes.presentation.ComposeServiceNonPhysicalRuntimePresentationInterface
import com.intellij.openapi.project.Project
import org.jetbrains.annotations.ApiStatus
import java.nio.file.Path

@ApiStatus.Internal
class ComposeServiceNonPhysicalRuntime(context: DockerRuntimeContext,
                                       serviceName: String,
                                       private val file: Path,
                                       private val composeProjectRuntime: () -> ComposeApplicationRuntime,
                                       project: Project,
) : ComposeServiceRuntime(context, serviceName, DockerComposeVersion(Version(999, 999, 999)), project), 
    ComposeServiceNonPhysicalRuntimePresentationInterface {

  override val composeFiles: Set<Path> get() = setOf(file) 

  override val containers: List<DockerApplicationRuntime> get() = emptyList()
  /**
   * The lambda is invoked on each read, so parent reflects what it returns at that moment and is
   * never captured once.
   */
  override val parent: ComposeApplicationRuntime get() = composeProjectRuntime()
  override val presentableName: String get() = serviceName
  override val detailsProvider: DockerRuntimeDetailsProvider = DockerRuntimeDetailsProvider.NO_DETAILS

  /**
   * Kotlin runs initializers and init blocks in declaration order, so this runs after
   * detailsProvider is assigned; keep it below any property createStatus might read.
   */
  init {
    runtimeStatusState.value = createStatus()
  }
}
