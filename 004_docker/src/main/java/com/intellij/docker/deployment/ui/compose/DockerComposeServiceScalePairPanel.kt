/*
 * Shows a two-column table of service-to-scale pairs, where each row is added or edited through a
 * small dialog. The panel gets its list of services from computeServices, which it calls again
 * each time the dialog opens. When adding, the dialog offers only services that are not yet in the
 * table. When editing, the service is fixed and only the scale can change. If the dialog is
 * cancelled or no service was picked, nothing is stored.
 */
package com.intellij.docker.deployment.ui.compose

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.setText
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.AddEditRemovePanel
import com.intellij.ui.CommonActionsPanel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindIntValue
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.StatusText
import java.awt.Dimension
import javax.swing.JComponent

class DockerComposeServiceScalePairPanel(private val computeServices: () -> Set<String>):
  AddEditRemovePanel<Pair<String, Int>>(MyPairTableModel(), mutableListOf()) {
  init {
    table.setShowColumns(true)
    // Keeps the current width and fixes the preferred height at 150 pixels.
    preferredSize = Dimension(width, 150)
    // Clicking the empty-table text starts an add, and the Add shortcut is shown after it.
    emptyText.setText(emptyTextMessage) { doAdd() }
    emptyText.appendText("  " + shortcutText, StatusText.DEFAULT_ATTRIBUTES)
  }

  override fun getLabelText(): String = DockerBundle.message("DockerComposeServiceScaleDialog.title")

  override fun addItem(): Pair<String, Int>? = doAddOrEdit(null)
  /**
   * Removal is never vetoed, so any selected row can be deleted.
   */
  override fun removeItem(o: Pair<String, Int>?): Boolean = true
  override fun editItem(o: Pair<String, Int>?): Pair<String, Int>? = doAddOrEdit(o)

  private fun doAddOrEdit(option: Pair<String, Int>?): Pair<String, Int>? {
    // For example, if the table holds web→2 and db→1 and computeServices returns {web, db, cache},
    // adding offers only cache.
    val usedServices = data.toMap().keys.minusIfNotNull(option?.first)
    // When editing, all services are passed, but the combo box is disabled because myService is
    // already set.
    val services = if (option == null) computeServices().filter { !usedServices.contains(it) }.toSet() else computeServices()
    val myAddOrEditPairDialog = MyAddOrEditPairDialog(option, services.toList())
    if (!myAddOrEditPairDialog.showAndGet()) return null
    val value = myAddOrEditPairDialog.getValue()
    // A blank service name yields null, so no empty row is added.
    return if (value.first.isBlank()) null else value
  }

  private class MyPairTableModel : TableModel<Pair<String, Int>>() {
    override fun getColumnCount(): Int = 2

    override fun getColumnName(column: Int): String {
      return if (column == 0) DockerBundle.message("DockerComposeServiceScaleDialog.column.name.service")
      else DockerBundle.message("DockerComposeServiceScaleDialog.column.name.scale")
    }

    override fun getField(pair: Pair<String, Int>, c: Int): Any {
      // Column 0 holds the service name and any other column holds the scale.
      return if (c == 0) pair.first else pair.second
    }
  }

  private class MyAddOrEditPairDialog(option: Pair<String, Int>?, private val possibleServices: List<String>) : DialogWrapper(false) {
    private var myService: String
    private var myScale: Int
    /**
     * The fields must be set before init(), because init() builds the center panel, which reads
     * myService to decide whether the combo box is enabled.
     */
    init {
      myService = option?.first ?: ""
      // A new row starts at scale 0.
      myScale = option?.second ?: 0
      init()
      setOKButtonText(DockerBundle.message("DockerComposeServiceScalePairPanel.dialog.ok.text"))
      title = DockerBundle.message("DockerComposeServiceScaleDialog.dialog.title")
      // With no services to choose from, OK is disabled and the dialog can only be cancelled.
      isOKActionEnabled = !possibleServices.isEmpty()
    }

    override fun createCenterPanel(): JComponent = panel {
      row(DockerBundle.message("DockerComposeServiceScaleDialog.service.label")) {
        comboBox(possibleServices)
          .bindItem({ myService }, { myService = it ?: ""})
          .enabled(myService.isBlank())
          .resizableColumn()
          .align(AlignX.FILL)
          .applyToComponent {
            this.setMinimumAndPreferredWidth(100)
          }
        // The scale is limited to the range 0 to 1000.
        spinner(0..1000)
          .label(DockerBundle.message("DockerComposeServiceScaleDialog.scale.to.label"))
          .bindIntValue(::myScale)
          .resizableColumn()
          .align(AlignX.FILL)
      }
    }

    fun getValue(): Pair<String, Int> {
      return myService to myScale
    }
  }

  companion object {
    @NlsSafe
    private val emptyTextMessage = DockerBundle.message("DockerComposeServiceScaleDialog.dialog.title") + "..."
    private val shortcutText: String
      get() {
        val shortcuts = CommonActionsPanel.getCommonShortcut(CommonActionsPanel.Buttons.ADD)
        return KeymapUtil.getFirstKeyboardShortcutText(shortcuts)
      }
  }
}
