package com.intellij.docker.connection

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.cli.PodmanCliExecutor
import com.intellij.docker.i18n.DockerBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Chooses how podman reaches its engine: directly (the local service) or through one of the system connections
 * that the podman executable lists.
 */
internal class PodmanConnectionEditor(
  private val coroutineScope: CoroutineScope,
  defaultPodmanExePath: String?,
) : DockerConnectionConfigurator.ContributedEditor() {
  /** A system connection by name; a null name is the direct connection. */
  private data class Item(val name: String?) {
    /**
     * A null name displays as the localized direct-connection label.
     */
    override fun toString(): String = name ?: DockerBundle.message("PodmanConnectionEditor.direct.connection")
  }

  /**
   * Starts with the direct item, so something can be selected before podman answers.
   */
  private val myConnections = ComboBox<Item>().apply { addItem(Item(null)) }

  /** The stored name, kept until the list that holds it has been loaded. */
  private var myStoredName: String? = null

  init {
    // With no podman path nothing is listed, and only the direct item is offered.
    if (!defaultPodmanExePath.isNullOrBlank()) updatePodmanConnectionsComboBox(defaultPodmanExePath)
  }

  /** Lists the system connections of [podmanExePath] again; a podman that can't list them leaves only the direct one. */
  fun updatePodmanConnectionsComboBox(podmanExePath: String) {
    coroutineScope.launch {
      // Any failure of podman, or a null list, leaves only the direct connection.
      val names = runCatching { PodmanCliExecutor(podmanExePath).listConnections().orEmpty().map { it.name } }.getOrDefault(emptyList())
      withContext(Dispatchers.EDT) {
        // The list is rebuilt on the EDT because the Swing model is only touched there.
        myConnections.removeAllItems()
        (listOf(Item(null)) + names.map { Item(it) }).forEach { myConnections.addItem(it) }
        // removeAllItems drops the selection, so the stored name is selected again after every
        // reload.
        select(myStoredName)
      }
    }
  }

  /** A stored name that podman doesn't list (yet) is added, so it stays chosen until the user picks another. */
  private fun select(name: String?) {
    val item = Item(name)
    // Items compare by name, so a name already listed is not added a second time.
    if ((0 until myConnections.itemCount).none { myConnections.getItemAt(it) == item }) myConnections.addItem(item)
    myConnections.selectedItem = item
  }

  private val selectedName: String? get() = (myConnections.selectedItem as? Item)?.name

  override fun createEditor(): JComponent = panel {
    row(DockerBundle.message("PodmanConnectionEditor.connection")) { cell(myConnections) }
  }

  override fun resetEditorFrom(s: DockerCloudConfiguration) {
    // The name is kept so that a later reload of the list can select it again.
    myStoredName = s.storedPodmanConnectionName
    select(myStoredName)
  }

  override fun applyEditorTo(s: DockerCloudConfiguration) {
    s.storedPodmanConnectionName = selectedName
  }

  /**
   * Counts as modified whenever the chosen name differs, with null standing for the direct
   * connection.
   */
  override fun isModified(config: DockerCloudConfiguration): Boolean = config.storedPodmanConnectionName != selectedName
}
