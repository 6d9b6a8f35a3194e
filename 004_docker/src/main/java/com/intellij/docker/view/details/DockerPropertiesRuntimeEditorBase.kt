/*
 * Shows a list of name/value rows as a two-column table with a copy-to-clipboard action, wrapped
 * so the component supplies a help id. Subclasses add rows through addRow, either as fixed strings
 * or as producers that are evaluated on each read. The component is built on its first access, and
 * only then does it check whether any row is dynamic and, if so, install a refresh on show.
 */
package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.remoteServer.util.Column
import com.intellij.remoteServer.util.JTableWrapper
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.update.Activatable
import com.intellij.util.ui.update.UiNotifyConnector
import java.awt.datatransfer.StringSelection
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.annotations.Nls

/**
 * provides generic functionality for classes that wants to display some properties as a table with <N, V>
 */
open class DockerPropertiesRuntimeEditorBase(@Nls title: String) : DockerRuntimeEditorBase(title) {
  /**
   * Base row type; the table's value column and the copy action read value through this class.
   */
  protected abstract class DockerProperty(val name: String) {
    abstract val value: String
  }

  protected val myItems = mutableListOf<DockerProperty>()
  protected val myPropsTable = JBTable()

  private class DockerStaticProperty(name: String, override val value: String) : DockerProperty(name)
  /**
   * The value is recomputed on every read, both in the table and when copying.
   */
  private class DockerDynamicProperty(name: String, private val valueProducer: () -> String) : DockerProperty(name) {
    override val value: String get() = valueProducer()
  }

  protected class NameColumn : ColumnBase(DockerBundle.message("DockerPropertiesRuntimeEditor.NameColumn.title")) {
    override fun getColumnValue(row: DockerProperty): String {
      return row.name
    }
  }

  protected class ValueColumn : ColumnBase(DockerBundle.message("DockerPropertiesRuntimeEditor.ValueColumn.title")) {
    override fun getColumnValue(row: DockerProperty): String {
      return row.value
    }
  }

  protected abstract class ColumnBase(@Nls name: String) : Column<DockerProperty>(name)

  /**
   * A null value is stored as an empty string.
   */
  protected fun addRow(@Nls name: String, value: String?) =
    addRow(DockerStaticProperty(name, value ?: ""))

  protected fun addRow(@Nls name: String, valueProducer: () -> String) {
    addRow(DockerDynamicProperty(name, valueProducer))
  }

  private fun addRow(row: DockerProperty) {
    myItems.add(row)
  }

  private fun createComponent(): JComponent {
    val cmp = createTable()
    return UiDataProvider.wrapComponent(cmp) {
      it[PlatformCoreDataKeys.HELP_ID] = contextHelpId
    }
  }

  private fun createTable(): JPanel {
    val actionName = DockerBundle.message("DockerPropertiesRuntimeEditor.action.copy.to.clipboard.name")
    val panel = ToolbarDecorator
      .createDecorator(myPropsTable)
      .addExtraAction(object : AnAction(actionName, null, AllIcons.Actions.Copy) {
        override fun actionPerformed(e: AnActionEvent) {
          // Each row becomes name, tab, value, with rows joined by newlines; for example, rows
          // Id/abc and Name/web yield "Id\tabc\nName\tweb". Dynamic values are read at click time.
          val text = myItems.joinToString("\n") { "${it.name}\t${it.value}" }
          CopyPasteManager.getInstance().setContents(StringSelection(text))
        }
      })
      .createPanel()

    val wrapper = JTableWrapper(myPropsTable, NameColumn(), ValueColumn())
    wrapper.inputRows = myItems

    // Checked once when the table is built, so dynamic rows added later do not install this
    // refresh.
    if (myItems.any { it is DockerDynamicProperty }) {
      // Updates props table each time the panel is made visible.
      UiNotifyConnector.installOn(myPropsTable, object : Activatable {
        override fun showNotify() {
          // Reassigning the rows makes the table read dynamic values again each time it is shown.
          wrapper.inputRows = myItems
        }
      })
    }

    return panel
  }

  /**
   * Built on first access; only rows present by then decide whether the refresh is installed.
   */
  val component: JComponent by lazy {
    createComponent()
  }
}
