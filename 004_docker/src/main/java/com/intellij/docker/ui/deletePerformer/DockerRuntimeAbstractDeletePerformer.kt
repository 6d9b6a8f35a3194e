/*
 * Deletes Docker runtimes along with what depends on them. performDeletion builds a dependency
 * graph with the subclass's createGraph, then switches to the UI thread and passes that graph and
 * this performer to a closure. SmartDeleteDialog shows the graph as a checkbox tree. Its top level
 * holds the graph's roots and standalone nodes, and each tree node adds its own children
 * recursively. Once the dialog closes, callers read back the nodes the user left unchecked.
 */
package com.intellij.docker.ui.deletePerformer

import com.intellij.docker.DockerContainerStatus
import com.intellij.docker.DockerIcons
import com.intellij.docker.agent.delete.helper.DockerApplicationDependenciesGraph
import com.intellij.docker.agent.delete.helper.getRoots
import com.intellij.docker.agent.delete.helper.getStandaloneNodes
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntimeBase
import com.intellij.docker.ui.utils.addSeparator
import com.intellij.docker.ui.utils.getContainerIcon
import com.intellij.docker.ui.utils.shortenizeIfNeeded
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.panel.ComponentPanelBuilder
import com.intellij.ui.CheckboxTree
import com.intellij.ui.CheckboxTreeBase
import com.intellij.ui.CheckedTreeNode
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.util.PlatformIcons
import com.intellij.util.ui.tree.TreeUtil
import java.awt.BorderLayout
import java.util.Collections
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTree
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The three button labels are resolved from the bundle once per performer, so every dialog opened
 * by that performer shows the same text.
 */
abstract class DockerRuntimeAbstractDeletePerformer<R : DockerRuntimeBase>(runtimes: List<R>) {

  internal val runtimes: List<R> = runtimes
  internal val forceDeleteButtonText = DockerBundle.message("DockerDeleteProvider.buttons.force.delete")
  internal val smartDeleteButtonText = DockerBundle.message("DockerDeleteProvider.buttons.smart.delete")
  internal val cancelButtonText = DockerBundle.message("DockerDeleteProvider.buttons.cancel")

  internal abstract suspend fun deleteRuntime(runtime: R)

  internal abstract suspend fun deleteNode(node: DockerApplicationDependenciesGraph.Node<*>)

  protected abstract suspend fun createGraph(): DockerApplicationDependenciesGraph<*>

  suspend fun performDeletion() {
    // With no runtimes there is nothing to delete, so neither createGraph nor any UI work runs.
    if (runtimes.isEmpty()) return
    val graph = createGraph()
    // Dialogs must run on the event dispatch thread, so the graph is built first in the caller's
    // context and only the UI part is moved to Dispatchers.EDT.
    withContext(Dispatchers.EDT, DockerRuntimeAbstractDeletePerformerPerformDeletionClosure2(graph, this))
  }

  internal class SmartDeleteDialog(graph: DockerApplicationDependenciesGraph<*>) : DialogWrapper(false) {
    /**
     * The hidden root is a plain CheckedTreeNode with no user object. A graph node reachable from
     * two roots gets a separate tree node under each one.
     */
    internal val myTree = MyCheckboxTree(CheckedTreeNode().apply {
      for (element in getRoots(graph) + getStandaloneNodes(graph)) {
        add(MyCheckedTreeNode(element))
      }
    })

    init {
      // init() builds the dialog by calling createCenterPanel, which uses myTree. This works
      // because myTree's initializer runs before this init block.
      init()
      setSize(500, 300)
      setOKButtonText(DockerBundle.message("DockerDeleteProvider.smart.delete.dialog.ok.text"))
      title = DockerBundle.message("DockerDeleteProvider.smart.delete.dialog.title")
      TreeUtil.expandAll(myTree)
    }

    /**
     * The root has no graph node as its user object, so mapNotNull removes it from the result. A
     * graph node that appears under several parents can be listed more than once.
     */
    fun getUncheckedElements(): List<DockerApplicationDependenciesGraph.Node<*>> = findUncheckedNodes()
      .mapNotNull { it.userObject as? DockerApplicationDependenciesGraph.Node<*> }

    override fun createCenterPanel(): JComponent {
      val panel = JPanel(BorderLayout())
      val decorator = ToolbarDecorator.createDecorator(myTree)

      val expandAction = object : DumbAwareAction(
        DockerBundle.message("DockerDeleteProvider.button.expand.all"), null, AllIcons.Actions.Expandall
      ) {
        override fun actionPerformed(e: AnActionEvent) {
          TreeUtil.expandAll(myTree)
        }
      }
      decorator.addExtraAction(expandAction)
      // This binds the keymap's current ExpandAll shortcuts to the action, but only while focus is
      // in myTree.
      expandAction.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("ExpandAll"), myTree)

      val collapseAction = DockerRuntimeAbstractDeletePerformerSmartDeleteDialogCreateCenterPanelLambdaInlinedAddExtraActionDefaultClosure0x2(
        DockerBundle.message("DockerDeleteProvider.button.collapse.all"), null, AllIcons.Actions.Collapseall, this)
      decorator.addExtraAction(collapseAction)
      collapseAction.registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("CollapseAll"), myTree)

      decorator.addSeparator()

      val selectAction = DockerRuntimeAbstractDeletePerformerSmartDeleteDialogCreateCenterPanelLambdaInlinedAddExtraActionDefaultClosure0x3(
        DockerBundle.message("DockerDeleteProvider.button.select.all"), null, PlatformIcons.SELECT_ALL_ICON, this)
      decorator.addExtraAction(selectAction)
      val deselectAction = DockerRuntimeAbstractDeletePerformerSmartDeleteDialogCreateCenterPanelLambdaInlinedAddExtraActionDefaultClosure0x4(
        DockerBundle.message("DockerDeleteProvider.button.deselect.all"), null, PlatformIcons.UNSELECT_ALL_ICON, this)
      decorator.addExtraAction(deselectAction)

      panel.add(
        decorator.createPanel(),
        BorderLayout.CENTER
      )
      // The hint is placed under the toolbar-decorated tree. The argument 100 is passed to
      // createCommentComponent as its max line length.
      panel.add(
        ComponentPanelBuilder.createCommentComponent(
          DockerBundle.message("DockerDeleteProvider.dialog.hint"), true, 100, true
        ),
        BorderLayout.SOUTH
      )

      return panel
    }

    internal fun findCheckedNodes(): List<CheckedTreeNode> {
      val result = mutableListOf<CheckedTreeNode>()
      // The search is a pre-order walk that starts at the hidden root, so the root is tested as
      // well.
      findNodesRec(myTree.model.root as CheckedTreeNode, result,
                   DockerRuntimeAbstractDeletePerformerSmartDeleteDialogFindCheckedNodesClosure1x1)
      return result
    }

    internal fun findUncheckedNodes(): List<CheckedTreeNode> {
      val result = mutableListOf<CheckedTreeNode>()
      findNodesRec(myTree.model.root as CheckedTreeNode, result) { !it.isChecked }
      return result
    }

    companion object {
      /**
       * Depth-first and pre-order. A node is added before its descendants, so in the result a
       * parent always comes before its children. Child nodes that are not CheckedTreeNode are
       * skipped together with their whole subtree.
       */
      private fun findNodesRec(node: CheckedTreeNode, collector: MutableList<CheckedTreeNode>, predicate: (CheckedTreeNode) -> Boolean) {
        if (predicate(node)) {
          collector.add(node)
        }
        Collections.list(node.children()).filterIsInstance<CheckedTreeNode>()
          .forEach { checkBox -> findNodesRec(checkBox, collector, predicate) }
      }
    }

    private class MyCheckboxTreeCellRenderer : CheckboxTree.CheckboxTreeCellRenderer(true, false) {
      override fun customizeRenderer(tree: JTree,
                                     value: Any,
                                     selected: Boolean,
                                     expanded: Boolean,
                                     leaf: Boolean,
                                     row: Int,
                                     hasFocus: Boolean) {
        // Anything that is not a MyCheckedTreeNode, such as the hidden root, is left blank.
        val node = value as? MyCheckedTreeNode ?: return
        val element = node.userObject ?: return
        when (element) {
          is DockerApplicationDependenciesGraph.Node.Image -> {
            textRenderer.append(element.name)
            textRenderer.icon = DockerIcons.SingleImage
          }
          is DockerApplicationDependenciesGraph.Node.Container -> {
            // Only isRunning picks the icon: true gives the Running status icon and false gives
            // Stopped.
            textRenderer.icon = getContainerIcon(when (element.isRunning) {
                                                   true -> DockerContainerStatus.Up.Running()
                                                   false -> DockerContainerStatus.Stopped()
                                                 })
            val cp = element.composeProject
            // Containers with no compose project show just their name. Otherwise the bold compose
            // label comes first and the name follows after a space.
            if (cp == null) {
              textRenderer.append(element.name)
            }
            else {
              textRenderer.append(DockerBundle.message("DockerDeleteProvider.smart.delete.compose", cp),
                                  SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
              textRenderer.append(" " + element.name)
            }
          }
          is DockerApplicationDependenciesGraph.Node.Volume -> {
            textRenderer.icon = DockerIcons.Volume
            // Volume names are passed to shortenizeIfNeeded with a limit of 25 before they are
            // displayed.
            textRenderer.append(shortenizeIfNeeded(element.name, 25))
          }
        }
      }

    }

    /**
     * The CheckPolicy flags, in order, are checkChildrenWithCheckedParent,
     * uncheckChildrenWithUncheckedParent, checkParentWithCheckedChild and
     * uncheckParentWithUncheckedChild. So checking a parent checks its children, and unchecking a
     * child unchecks its parents. Unchecking a parent leaves its children as they are.
     */
    class MyCheckboxTree(root: CheckedTreeNode) : CheckboxTree(MyCheckboxTreeCellRenderer(), root,
                                                               CheckboxTreeBase.CheckPolicy(true, false, false, true))

    private class MyCheckedTreeNode(usrObj: DockerApplicationDependenciesGraph.Node<*>) : CheckedTreeNode(usrObj) {

      /**
       * The constructor only accepts graph nodes, so this cast holds for every instance.
       */
      override fun getUserObject(): DockerApplicationDependenciesGraph.Node<*> {
        return super.getUserObject() as DockerApplicationDependenciesGraph.Node<*>
      }

      init {
        // This adds the whole subtree below a node in one pass, one tree node for each child edge
        // of the graph.
        for (child in usrObj.children) {
          add(MyCheckedTreeNode(child))
        }
      }
    }
  }
}
