/*
 * Opens the settings dialog for an existing Docker registry, then announces that the registry was
 * refreshed. The project and registry are looked up by id, and if either is missing the method
 * returns silently. After the dialog closes, whatever its result, the registry's root is resolved
 * through its provider. That root is sent as a DTO to the event collector.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.registry.DockerRegistryConfigurable
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.toRegistryDto
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DockerRegistryEditConfigurationActionUtils {

  suspend fun executeEditDockerRegistryAction(projectId: ProjectId, registryId: String) {
    val project = projectId.findProjectOrNull() ?: return
    // The configuration is edited in place, so changes made in the dialog apply to the stored
    // registry.
    val registry: DockerRegistryConfiguration = DockerRegistryManager.getInstance().findRegistryRootById(registryId)?.configuration ?: return
    withContext(Dispatchers.EDT) {
      // Suspends until the dialog closes; its result is ignored, so the refresh below also runs
      // after cancelling.
      ShowSettingsUtil.getInstance().editConfigurable(project, DockerRegistryConfigurable(registry, null, false))
    }
    // Without a resolvable root, no refresh event is fired.
    val registryRoot = DockerRegistryProvider.getProvider(registry).getRegistryRoot(registry) ?: return
    DockerRegistryEventCollector.getInstance().fireRegistryRefreshed(registryId, registryRoot.toRegistryDto(), projectId)
  }
}
