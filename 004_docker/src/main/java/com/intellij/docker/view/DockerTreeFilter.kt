/*
 * Holds three tree-filter flags in a state flow and decides, per runtime node, whether that node
 * stays visible. The setters update the flow and observers collect it through the read-only view.
 * The component persists itself, so the serializer reads the getter and setter pairs. applyFilter
 * reads the current flags on each call.
 */
package com.intellij.docker.view

import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.splitApi.DockerTreeFilterState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.SettingsCategory
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.util.xmlb.XmlSerializerUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Saved to docker.xml with roaming disabled, and marked exportable so the flags can be included in
 * exported settings.
 */
@State(name = "DockerTreeFilter", storages = [Storage(value = "docker.xml", roamingType = RoamingType.DISABLED)],
       category = SettingsCategory.TOOLS, exportable = true)
class DockerTreeFilter : DockerTreeFilterInterface, PersistentStateComponent<DockerTreeFilter> {

  companion object {

    private val LOG = thisLogger()

    @JvmStatic
    fun getInstance(): DockerTreeFilter = service()
  }

  /**
   * All flags start false, so nothing is hidden until a setter or loaded state changes them.
   */
  private val myState = MutableStateFlow(DockerTreeFilterState(false, false, false))

  /**
   * Observers can collect changes here, but only the setters can change the flags.
   */
  fun getStateAsFlow(): StateFlow<DockerTreeFilterState> {
    return myState.asStateFlow()
  }

  /**
   * Returning the component itself makes the serializer read the bean-style get and set pairs
   * instead of a separate state object.
   */
  override fun getState(): DockerTreeFilter {
    return this
  }

  /**
   * copyBean copies serializable properties from the loaded instance; the flow-backed filter
   * values are updated only through the setters, which the getters below pair into properties.
   */
  override fun loadState(state: DockerTreeFilter) {
    XmlSerializerUtil.copyBean(state, this);
  }

  /**
   * These get-prefixed wrappers pair with the setters to form the bean properties the serializer
   * saves and copies.
   */
  fun getStoppedContainersHidden(): Boolean = areStoppedContainersHidden()

  fun getUntaggedImagesHidden(): Boolean = areUntaggedImagesHidden()

  fun getDevcontainersNodeHidden(): Boolean = areDevcontainersNodeHidden()

  override fun areStoppedContainersHidden() = myState.value.stoppedContainersHidden

  override fun setDevcontainersNodeHidden(devcontainersNodeHidden: Boolean) {
    // update retries its copy atomically, so concurrent setters that change different flags do not
    // overwrite each other.
    myState.update { it.copy(devcontainersNodeHidden = devcontainersNodeHidden) }
    LOG.debug { "Set devcontainers node hidden: $devcontainersNodeHidden, new state: ${myState.value}" }
  }

  override fun setStoppedContainersHidden(stoppedContainersHidden: Boolean) {
    myState.update { it.copy(stoppedContainersHidden = stoppedContainersHidden) }
    LOG.debug { "Set stopped containers hidden: $stoppedContainersHidden, new state: ${myState.value}" }
  }

  override fun areUntaggedImagesHidden() = myState.value.untaggedImagesHidden

  override fun setUntaggedImagesHidden(untaggedImagesHidden: Boolean) {
    myState.update { it.copy(untaggedImagesHidden = untaggedImagesHidden) }
    LOG.debug { "Set untagged images hidden: $untaggedImagesHidden, new state: ${myState.value}" }
  }

  /**
   * Returns true when the node should be shown in the tree.
   */
  fun applyFilter(runtime: DockerRuntime): Boolean {
    return when (runtime) {
      is DockerApplicationRuntime -> {
        // A container is dropped only when the flag is on and it is stopped; for example, flag on
        // and isStopped=false gives true.
        !(areStoppedContainersHidden() && runtime.isStopped)
      }
      is DockerImageRuntime -> {
        !(areUntaggedImagesHidden() && (runtime.imageRepoTags.isEmpty() || runtime.imageRepoTags.contains("<none>:<none>")))
      }
      is DockerGroupRuntime.DevcontainersGroup -> {
        // The flag hides the whole devcontainers group node, not its individual children.
        !areDevcontainersNodeHidden()
      }
      else -> true
    }
  }

  override fun areDevcontainersNodeHidden() = myState.value.devcontainersNodeHidden
}
