/*
 * Lets the user pick which IDE backend to run for a devcontainer, from the IDEs a host reports.
 * installTo places a combo box bound to the shared model and visibility property.
 * awaitInitialization fills that model on the EDT: first a loading item, then either the loaded
 * IDEs or a single error item. getSelectedIde reads the choice back, and reset hides and empties
 * the box. MyRenderer draws each of the three item kinds in its own way.
 */
package com.intellij.clouds.docker.gateway.ui.backendSelection

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.clouds.docker.gateway.utils.BackendsProvider
import com.intellij.clouds.docker.gateway.utils.computeBackend
import com.intellij.docker.agent.devcontainers.Devcontainer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.jetbrains.gateway.ssh.HighLevelHostAccessor
import com.jetbrains.gateway.ssh.IdeWithStatus
import javax.swing.JList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class DevcontainerBackendSelectionComponent {
  private val myComboboxModel: CollectionComboBoxModel<ComboboxItem> = CollectionComboBoxModel()
  /**
   * The combo box stays hidden until awaitInitialization starts, and reset hides it again.
   */
  private val myComboBoxIsVisible = AtomicProperty(false)

  private sealed class ComboboxItem {
    data object Progress : ComboboxItem()

    class Error(val reason: String) : ComboboxItem()

    class LoadedIde(val ide: IdeWithStatus) : ComboboxItem()
  }

  fun installTo(panel: Panel) {
    panel.row {
      comboBox(myComboboxModel)
        .visibleIf(myComboBoxIsVisible)
        .applyToComponent {
          renderer = MyRenderer()
          // Lets the spinning icon of the Progress item animate inside the renderer.
          putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)
        }
        .align(Align.FILL)
        .customize(UnscaledGaps(10))
    }
  }

  /**
   * Throws when the selection is the loading item, an error item or nothing, so call this only
   * after awaitInitialization has completed without failure.
   */
  fun getSelectedIde(): IdeWithStatus {
    return when (val selected = myComboboxModel.selected) {
      is ComboboxItem.LoadedIde -> selected.ide
      else -> error("IDE is not selected")
    }
  }

  suspend fun awaitInitialization(hostAccessor: HighLevelHostAccessor, devcontainer: Devcontainer) {
    // All model changes happen on the EDT, and getAvailableIdes suspends inside this context.
    withContext(Dispatchers.EDT) {
      // On failure the list is replaced by one error item, and getOrThrow then rethrows so the
      // caller also sees the failure.
      safeCatching {
        myComboboxModel.removeAll()
        myComboboxModel.add(ComboboxItem.Progress)
        myComboboxModel.selectedItem = ComboboxItem.Progress
        myComboBoxIsVisible.set(true)
        val provider = BackendsProvider.getInstance()

        val idesToShow = provider.getAvailableIdes(hostAccessor)

        myComboboxModel.removeAll()
        val ideItems = idesToShow.map { ComboboxItem.LoadedIde(it) }
        myComboboxModel.addAll(0, ideItems)

        val products = ideItems.map { it.ide.product }

        // Prefer the IDE whose product matches the backend requested by the devcontainer customizations
        myComboboxModel.selectedItem = ideItems.firstOrNull {
          // computeBackend is evaluated again for each item; if no product matches, the first IDE
          // is selected, and first() throws on an empty list.
          it.ide.product == computeBackend(products, devcontainer.currentDynamicModel()?.customizations)
        } ?: ideItems.first()
      }.onFailure {
        myComboboxModel.removeAll()
        // Uses a generic text when the exception carries no message.
        val errorMessage = ComboboxItem.Error(it.message ?: "Cannot load IDEs")
        myComboboxModel.add(errorMessage)
        myComboboxModel.selectedItem = errorMessage
      }.getOrThrow()
    }
  }

  fun reset() {
    myComboBoxIsVisible.set(false)
    myComboboxModel.removeAll()
  }

  private class MyRenderer : ColoredListCellRenderer<ComboboxItem>() {
    override fun customizeCellRenderer(
      list: JList<out ComboboxItem>,
      value: ComboboxItem?,
      index: Int,
      selected: Boolean,
      hasFocus: Boolean,
    ) {
      when (value) {
        is ComboboxItem.Progress -> {
          icon = AnimatedIcon.Default.INSTANCE
          append(DockerGatewayBundle.message("DockerGateway.loading"), SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
        }
        is ComboboxItem.Error -> {
          icon = AllIcons.Ide.FatalError
          append(value.reason)
        }
        is ComboboxItem.LoadedIde -> {
          icon = value.ide.product.icon
          append(value.ide.product.ideName)
          append(" ")
          val status = value.ide.status
          // A presentableVersion of X and a buildNumber of Y produce the grey suffix "X (Y) |
          // status".
          val version = value.ide.presentableVersion + " (" + value.ide.buildNumber + ")"
          append("$version | ${status.str}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
        }
        // A null value leaves the cell empty.
        null -> {

        }
      }
    }
  }

}
