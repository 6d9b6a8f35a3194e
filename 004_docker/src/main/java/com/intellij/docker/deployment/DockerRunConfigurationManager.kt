/*
 * Tracks which file paths each Docker run configuration refers to, so that moving or renaming one
 * of those files rewrites the configuration to the new path. Path handlers from an extension point
 * pull paths out of a config. Each path is stored in a concurrent multimap as a record of config,
 * handler and a virtual file pointer, and that pointer's change callbacks drive the rename. A
 * nested run manager listener registers, refreshes or unregisters configs as they are added,
 * changed or removed, while extension events rebuild or prune the map.
 */
package com.intellij.docker.deployment

import com.intellij.docker.deployment.DockerRunConfig.Wrapper.Companion.asDockerRunConfig
import com.intellij.docker.utils.getDockerRunConfigs
import com.intellij.docker.utils.toVirtualFilePointer
import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointListener
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Ref
import com.intellij.openapi.vfs.pointers.VirtualFilePointer
import com.intellij.util.containers.MultiMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.annotations.ApiStatus.Internal
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class DockerRunConfigurationManager(private val project: Project, private val scope: CoroutineScope) : Disposable {
  /**
   * Keyed by path, so one path can hold records from several configs and handlers; set semantics
   * with Record equality drop duplicate records.
   */
  private val configurations: MultiMap<String, Record> = MultiMap.createConcurrentSet()

  /** Parent disposable of each pointer created here, so a pointer can be released on its own. */
  private val pointerDisposables = ConcurrentHashMap<VirtualFilePointer, Disposable>()

  init {
    DockerRunConfigurationPathHandler.EP_NAME.addExtensionPointListener(
      object : ExtensionPointListener<DockerRunConfigurationPathHandler> {
        override fun extensionAdded(extension: DockerRunConfigurationPathHandler, pluginDescriptor: PluginDescriptor) {
          // Adding a handler rebuilds the whole map from every Docker config in the project, so
          // the new handler's paths are registered alongside the others.
          configurations.clear()
          project.getDockerRunConfigs().forEach {
            registerRunConfig(it.dockerRunConfig)
          }
        }

        override fun extensionRemoved(extension: DockerRunConfigurationPathHandler, pluginDescriptor: PluginDescriptor) {
          // Only records produced by the removed handler are dropped; records from other handlers
          // stay.
          configurations.values().removeIf { it.pathHandler == extension }
        }
      },
      this)
  }

  override fun dispose() {
    configurations.clear()
  }

  private fun handleRename(oldPath: String, newPath: String) {
    // The records under the old path are taken out, rewritten by their handler, then registered
    // again with the same pointer, so no new pointer is created. For example, a config naming
    // /a/Dockerfile moved to /b/Dockerfile loses its "/a/Dockerfile" key and reappears under
    // whatever path getPaths now returns.
    configurations.remove(oldPath)?.forEach {
      it.pathHandler.replacePath(project, it.runConfig, oldPath, newPath)
      registerPath(it.runConfig, it.pathHandler, it.pointer)
    }
  }

  /**
   * Unregistering first removes paths the edited config no longer mentions before its current
   * paths are added.
   */
  private fun refresh(dockerRunConfig: DockerRunConfig) {
    unregisterRunConfig(dockerRunConfig)
    registerRunConfig(dockerRunConfig)
  }

  private fun unregisterRunConfig(dockerRunConfig: DockerRunConfig) {
    // Matching records are collected before removal so their pointers can be checked afterwards.
    val removed = configurations.values().filter { it.runConfig.deployment == dockerRunConfig.deployment }
    configurations.values().removeIf { it.runConfig.deployment == dockerRunConfig.deployment }
    // A pointer still used by any remaining record is kept; only pointers left without records
    // have their disposable released.
    removed.mapNotNull { it.pointer }.toSet().forEach { p ->
      if (configurations.values().none { it.pointer == p }) pointerDisposables.remove(p)?.let { Disposer.dispose(it) }
    }
  }

  @Internal
  fun registerRunConfig(dockerRunConfig: DockerRunConfig) {
    DockerRunConfigurationPathHandler.EP_NAME.extensions.forEach {
      // A null pointer makes registerPath create a fresh pointer for each path.
      registerPath(dockerRunConfig, it, null)
    }
  }

  private fun registerPath(
    dockerRunConfig: DockerRunConfig,
    pathHandler: DockerRunConfigurationPathHandler,
    pointer: VirtualFilePointer?,
  ) {
    // Blank paths are skipped and get no pointer or record.
    pathHandler.getPaths(project, dockerRunConfig).filterNot(String::isBlank).forEach { path: String ->
      // The path before a move is remembered so the run config can be rewritten to the new one afterwards
      val oldName = Ref<String?>()
      // Each new pointer gets its own child disposable of the manager, so it is released with the
      // manager or alone through pointerDisposables.
      val filePointer = pointer ?: Disposer.newDisposable(this).let { pointerDisposable ->
        path.toVirtualFilePointer(
          false,
          parent = pointerDisposable,
          beforeChange = {
            oldName.set(it?.file?.path)
          },
          afterChange = {
            val old = oldName.get()
            val s = it?.file?.path
            if (old != null && s != null) handleRename(old, s)
          }
        ).also { pointerDisposables[it] = pointerDisposable }
      }
      configurations.putValue(
        path, Record(dockerRunConfig, pathHandler, filePointer)
      )
    }
  }

  private data class Record(
    val runConfig: DockerRunConfig,
    val pathHandler: DockerRunConfigurationPathHandler,
    val pointer: VirtualFilePointer?,
  ) {
    // Run configs are compared by their deployment rather than by identity
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (javaClass != other?.javaClass) return false
      other as Record
      if (runConfig.deployment != other.runConfig.deployment) return false
      if (pathHandler != other.pathHandler) return false
      if (pointer != other.pointer) return false
      return true
    }

    override fun hashCode(): Int {
      // Built from the same three fields as equals, with deployment in place of the config itself,
      // so equal records hash alike in the set.
      var result = runConfig.deployment.hashCode()
      result = 31 * result + pathHandler.hashCode()
      result = 31 * result + (pointer?.hashCode() ?: 0)
      return result
    }
  }

  class RunManagerListenerImpl : RunManagerListener {
    override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
      // Settings that are not Docker run configs are ignored.
      val wrapper = settings.asDockerRunConfig() ?: return
      getManager(settings).refresh(wrapper.dockerRunConfig)
    }

    override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
      // Additions are registered asynchronously in the manager's scope, while changes and removals
      // run on the calling thread.
      getInstance(settings.configuration.project).scope.launch {
        val wrapper = settings.asDockerRunConfig() ?: return@launch
        getManager(settings).registerRunConfig(wrapper.dockerRunConfig)
      }
    }

    override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
      val wrapper = settings.asDockerRunConfig() ?: return
      getManager(settings).unregisterRunConfig(wrapper.dockerRunConfig)
    }

    fun getManager(settings: RunnerAndConfigurationSettings): DockerRunConfigurationManager =
      getInstance(settings.configuration.project)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): DockerRunConfigurationManager = project.getService(DockerRunConfigurationManager::class.java)
  }
}
