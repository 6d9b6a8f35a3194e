// Stand-in for the IDE platform's Services view API: contributors give root services, each service a descriptor with
// its node presentation, details component and actions. The console host prints the tree from these.
package com.intellij.execution.services

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.pom.Navigatable
import javax.swing.JComponent

interface ServiceViewContributor<T> {
  fun getViewDescriptor(project: Project): ServiceViewDescriptor
  fun getServices(project: Project): List<T>
  fun getServiceDescriptor(project: Project, service: T): ServiceViewDescriptor

  companion object {
    @JvmField
    val CONTRIBUTOR_EP_NAME: ExtensionPointName<ServiceViewContributor<*>> = ExtensionPointName("com.intellij.serviceViewContributor")
  }
}

/** A contributor whose services are contributors of their own children. */
interface ServiceViewProvidingContributor<T, S> : ServiceViewContributor<T> {
  fun asService(): S
}

fun interface ServiceViewDescriptor {
  fun getPresentation(): PresentationData
  fun getId(): String? = getPresentation().presentableText
  fun getContentComponent(): JComponent? = null
  fun getToolbarActions(): ActionGroup? = null
  fun getPopupActions(): ActionGroup? = getToolbarActions()
  fun onNodeSelected(selectedServices: List<Any>) {}
  fun onNodeUnselected() {}
  fun handleDoubleClick(): Boolean = false
  /** Where the view's Jump to Source (F4) on the node goes, if anywhere. */
  fun getNavigatable(): Navigatable? = null
  fun getPresentation(state: ServiceViewItemState): PresentationData = getPresentation()

  companion object {
    @JvmField
    val ACTION_HOLDER_KEY: Key<Boolean> = Key.create("ServiceViewActionHolderContentComponent")
  }
}

class ServiceViewItemState(
  @JvmField val isSelected: Boolean = false,
  @JvmField val isExpanded: Boolean = false,
  @JvmField val isLeaf: Boolean = true,
  @JvmField val hasFocus: Boolean = false,
)

/** An "add service" action group shown in the view of the given contributor. */
interface ServiceViewAddActionContributor {
  fun getContributorClass(): Class<*>
}
