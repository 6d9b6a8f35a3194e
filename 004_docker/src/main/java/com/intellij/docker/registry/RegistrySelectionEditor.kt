/*
 * Shows a combo box of Docker registries with edit and add buttons in one form row. The
 * constructor fills the model and preselects the default registry, or a placeholder item with no
 * account. An observable flag tracks whether the selection has an account and controls whether the
 * edit button is shown.
 */
package com.intellij.docker.registry

import com.intellij.docker.i18n.DockerBundle
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.observable.util.whenListChanged
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.ex.SingleConfigurableEditor
import com.intellij.openapi.project.Project
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.RightGap

internal class RegistrySelectionEditor(
  registries: List<DockerRegistryConfiguration>, defaultRegistry: DockerRegistryConfiguration?
) {

  /**
   * Callback run when the combo box fires an action and after the edit dialog closes; null until
   * setAccountSelectionListener is called.
   */
  private var myServerSelectionListener: Runnable? = null

  private val myComboBoxModel = CollectionComboBoxModel<AccountItem>()
  private val myIsAccountEditable = AtomicBooleanProperty(false)

  init {
    // Adds every registry to the model and keeps the item whose account is the same instance as
    // defaultRegistry; identity, not equality, decides the match.
    val selectedAccount = registries.fold(null as AccountItem?) { selection, account ->
      val item = AccountItem(account)
      myComboBoxModel.add(item)
      if (account === defaultRegistry) item else selection
    }?.also {
      myIsAccountEditable.set(true)
    } ?: run {
      val selection = AccountItem(null)
      myComboBoxModel.add(selection)
      myIsAccountEditable.set(false)
      selection
    }

    // Recomputes the flag from the current selection whenever the model reports a change.
    myComboBoxModel.whenListChanged(null) {
      myIsAccountEditable.set(this.selectedAccount != null)
    }

    myComboBoxModel.selectedItem = selectedAccount
  }

  val selectedAccount: DockerRegistryConfiguration?
    get() = myComboBoxModel.selected?.account

  fun Panel.addRegistrySelectionEditor(project: Project) {
    row(DockerBundle.message("configurable.PushImageConfigurable.registry.text")) {
      comboBox(myComboBoxModel)
        .resizableColumn()
        .align(Align.FILL)
        .applyToComponent {
          addActionListener { myServerSelectionListener?.run() }
        }
        .gap(RightGap.SMALL)

      button(DockerBundle.message("DockerAbstractDashboardTab.action.edit.hint")) {
        // The non-null assertion relies on this button being hidden while the selected item has no
        // account.
        val configurable = DockerRegistryConfigurable(selectedAccount!!, null, false)
        ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        // Refreshes the model so a renamed registry shows its new label.
        myComboBoxModel.update()
        myServerSelectionListener?.run()
      }
        .gap(RightGap.SMALL).visibleIf(myIsAccountEditable)
      button(DockerBundle.message("DockerAbstractDashboardTab.action.add")) {
        // A new configuration with a generated unique name is edited in a modal dialog, and it is
        // stored only if the user confirms.
        val account = DockerRegistryConfiguration().withName(DockerRegistryManager.generateUniqueRegistryName())!!
        val configurable = DockerRegistryConfigurable(account, null, true)
        if (SingleConfigurableEditor(project,
                                     configurable,
                                     ShowSettingsUtilImpl.createDimensionKey(configurable),
                                     false).showAndGet()) {
          account.name = configurable.displayName
          DockerRegistryManager.getInstance().addRegistry(account)
          val item = AccountItem(account)
          myComboBoxModel.add(item)
          myComboBoxModel.selectedItem = item
        }
      }.gap(RightGap.SMALL)
    }
  }

  fun setAccountSelectionListener(listener: Runnable) {
    this.myServerSelectionListener = listener
  }

  private class AccountItem(val account: DockerRegistryConfiguration?) {
    override fun toString(): String {
      // The placeholder with no account is shown with the localized default-registry text.
      return account?.name ?: DockerBundle.message("RegistrySelectionEditor.default.registry")
    }
  }
}
