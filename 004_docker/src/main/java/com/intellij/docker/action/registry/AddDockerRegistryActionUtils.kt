/*
 * Lets the user create a Docker registry through a settings dialog and saves it only if they
 * confirm. The new configuration and its editor are built first. The dialog opens on the EDT,
 * where a unique name replaces the default one. After OK, the registry is added unless an equal
 * one is already stored.
 */
package com.intellij.docker.action.registry

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfigurable
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.docker.registry.DockerRegistryManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProjectOrNull
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object AddDockerRegistryActionUtils {

  suspend fun executeAddDockerRegistryAction(projectId: ProjectId) {
    val registry = DockerRegistryConfiguration().withName(DockerBundle.message("action.Docker.AddDockerRegistry.text"))
    val configurable = DockerRegistryConfigurable(registry, null, true)
    // If the project id no longer resolves, nothing is shown or saved.
    val project = projectId.findProjectOrNull() ?: return
    withContext(Dispatchers.EDT) {
      // Returns true only when the dialog closes with OK; cancelling keeps the new configuration
      // out of the manager.
      val res = ShowSettingsUtil.getInstance()
        .editConfigurable(project, configurable, { configurable.setDisplayName(DockerRegistryManager.generateUniqueRegistryName()); configurable.updateName() })
      if (res) {
        val registries = DockerRegistryManager.getInstance()
        // The copy makes the duplicate check rely on the configuration's equals and hashCode, so
        // an equal registry is not added twice.
        val uniqueRegistries = HashSet<DockerRegistryConfiguration>(registries.registries)
        if (!uniqueRegistries.contains(registry))
          registries.addRegistry(registry)
      }
    }
  }
}
