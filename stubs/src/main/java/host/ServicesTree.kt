// Part of the console host (a stand-in for the IDE platform): the Services tool window as text. `services` prints the
// tree from the Services view contributors that plugin.xml registers, numbering each node (the node the plug-in selected
// is marked); `action <id> [n...]` runs an action with those nodes selected, as a context-menu action would run;
// `delete <n...>` is the platform's Delete on them.
package host

import com.intellij.execution.services.ServiceViewContributor
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.execution.services.ServiceViewProvidingContributor
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.MapDataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.ide.IdeView
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.openapi.project.Project
import java.io.PrintStream

class ServicesTree(private val project: Project, private val out: PrintStream) {
  /** The service objects of the nodes printed last, by their number. */
  private val nodes = ArrayList<Any>()
  /** The component an action's popup is centered on: the project frame's stand-in. */
  private val frame = javax.swing.JPanel()

  /** The service of node n, as `services` numbered it last. */
  fun node(n: Int): Any? = nodes.getOrNull(n - 1)

  /** The descriptors of the nodes printed last, by their number (the details pane shows theirs). */
  internal val descriptors = ArrayList<com.intellij.execution.services.ServiceViewDescriptor>()

  private var shown = false

  /** The updates the contributors reported to the view. */
  private val updates = java.util.concurrent.atomic.AtomicInteger().also { count ->
    project.messageBus.connect().subscribe(com.intellij.execution.services.ServiceEventListener.TOPIC,
                                           com.intellij.execution.services.ServiceEventListener { count.incrementAndGet() })
  }

  /** The plug-in selects a node and shows the view: the node is named (and `services` marks it). */
  private val manager = com.intellij.execution.services.ServiceViewManager.getInstance(project).also {
    it.show = { service -> out.println("[services] selected ${ServiceViewContributor.CONTRIBUTOR_EP_NAME.extensionList.firstNotNullOfOrNull { c -> presentation(c, service) } ?: service}") }
  }

  fun print() {
    if (!shown) {
      shown = true
      project.messageBus.syncPublisher(com.intellij.openapi.wm.ex.ToolWindowManagerListener.TOPIC).toolWindowShown(object : com.intellij.openapi.wm.ToolWindow {
        override val id = "Services"
        override val project = this@ServicesTree.project
      })
    }
    // the view loads its contributors; one that starts following its services only then (the split mode's twins)
    // reports them in updates a moment later: an empty view is shown once they came (two seconds at most)
    val before = updates.get()
    if (ServiceViewContributor.CONTRIBUTOR_EP_NAME.extensionList.all { it.getServices(project).isEmpty() }) {
      val start = System.nanoTime()
      var seen = before
      var quiet = 0
      while (System.nanoTime() - start < 2_000_000_000 && (seen == before || quiet < 2)) {
        Thread.sleep(50)
        quiet = if (updates.get() == seen) quiet + 1 else 0
        seen = updates.get()
      }
    }
    nodes.clear()
    descriptors.clear()
    for (contributor in ServiceViewContributor.CONTRIBUTOR_EP_NAME.extensionList) {
      // as in the Services view, a contributor without services shows no node
      if (contributor.getServices(project).isEmpty()) continue
      out.println(contributor.getViewDescriptor(project).getPresentation())
      printServices(contributor, 1)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun printServices(contributor: ServiceViewContributor<*>, depth: Int) {
    for (service in contributor.getServices(project)) {
      val descriptor = (contributor as ServiceViewContributor<Any?>).getServiceDescriptor(project, service)
      nodes += (service as? ServiceViewProvidingContributor<*, *>)?.asService() ?: service as Any
      descriptors += descriptor
      val presentation = descriptor.getPresentation(ServiceViewItemState())
      // the status a tree shows by icon and tooltip, as text
      out.println("  ".repeat(depth) + "${nodes.size}. " + presentation + (presentation.tooltip?.takeIf { it.isNotBlank() }?.let { "  [$it]" } ?: "") +
                  if (nodes.last() == manager.selected) "  (selected)" else "")
      // a node with children is a contributor itself, or names one as its descriptor
      (service as? ServiceViewContributor<*> ?: descriptor as? ServiceViewContributor<*>)?.let { printServices(it, depth + 1) }
    }
  }

  /** The presentation of a service's node below a contributor. */
  @Suppress("UNCHECKED_CAST")
  private fun presentation(contributor: ServiceViewContributor<*>, service: Any): Any? = contributor.getServices(project).firstNotNullOfOrNull { s ->
    val descriptor = (contributor as ServiceViewContributor<Any?>).getServiceDescriptor(project, s)
    if (((s as? ServiceViewProvidingContributor<*, *>)?.asService() ?: s) == service) descriptor.getPresentation(ServiceViewItemState())
    else (s as? ServiceViewContributor<*> ?: descriptor as? ServiceViewContributor<*>)?.let { presentation(it, service) }
  }

  /** Runs the action with the given nodes selected; prints when it is hidden or disabled there. */
  fun runAction(id: String, selected: List<Int>) {
    val action = com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(id) ?: run { out.println("No action $id"); return }
    val context = dataContext(selected)
    fun event(a: AnAction) = AnActionEvent.createEvent(context, a.templatePresentation.clone(), "ServicesViewPopup", ActionUiKind.POPUP, null)
    val event = event(action)
    action.update(event)
    if (!event.presentation.isEnabledAndVisible) {
      out.println("Action $id is not available here"); return
    }
    // a submenu (a popup group that does not run as one action) lists its entries to choose from
    if (action is ActionGroup && event.presentation.isPopupGroup && !event.presentation.isPerformGroup) return chooseEntry(action, id, event, ::event, out)
    action.actionPerformed(event)
  }

  /** The platform's Delete with the given nodes selected: the delete provider their descriptor offers deletes them. */
  fun delete(selected: List<Int>) {
    val context = dataContext(selected)
    val provider = PlatformDataKeys.DELETE_ELEMENT_PROVIDER.getData(context)
    if (selected.isEmpty() || provider == null || !provider.canDeleteElement(context)) return out.println("Delete is not available here")
    provider.deleteElement(context)
  }

  /** Jump to Source on node n (F4): goes to its descriptor's navigatable, as the Services view does. */
  fun navigate(n: Int?) {
    val descriptor = n?.let { descriptors.getOrNull(it - 1) } ?: return out.println("navigate <n>: n is a node number that `services` printed")
    val navigatable = descriptor.getNavigatable()?.takeIf { it.canNavigateToSource() } ?: return out.println("Node $n has no source to jump to")
    try {
      java.awt.EventQueue.invokeAndWait { com.intellij.util.OpenSourceUtil.navigate(true, true, listOf(navigatable)) }
    }
    catch (e: java.lang.reflect.InvocationTargetException) {
      throw e.targetException
    }
  }

  /** What the Services view offers with the given nodes selected (to their actions and their details pane), their descriptor's data too. */
  fun dataContext(selected: List<Int>): DataContext {
    val items = selected.mapNotNull { nodes.getOrNull(it - 1) ?: run { out.println("No node $it"); null } }.toTypedArray<Any>()
    val data = MapDataSink().also { sink -> (selected.firstOrNull()?.let { descriptors.getOrNull(it - 1) } as? UiDataProvider)?.uiDataSnapshot(sink) }
    return DataContext { dataId ->
      when (dataId) {
        CommonDataKeys.PROJECT.name -> project
        PlatformCoreDataKeys.SELECTED_ITEMS.name -> items
        PlatformCoreDataKeys.SELECTED_ITEM.name -> items.firstOrNull()
        PlatformCoreDataKeys.CONTEXT_COMPONENT.name -> frame
        // the project view: the project folder, where new files are created
        LangDataKeys.IDE_VIEW.name -> IdeView { arrayOf(PsiDirectory(project, LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!)) }
        else -> data.getData(dataId)
      }
    }
  }
}
