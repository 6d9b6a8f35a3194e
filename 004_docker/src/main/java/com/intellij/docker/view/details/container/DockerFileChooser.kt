/*
 * Builds a lazily loaded Swing tree over a container's file system. A pooled thread creates the
 * root node and forces its first listing, and the UI thread installs it unless the chooser was
 * disposed meanwhile. Each FileNode lists its folder the first time the tree asks for its child
 * count or a child, folders first, then by name. Selections map back to virtual files and to
 * in-container paths. Refresh asks the file system to refresh and installs a new root, dropping
 * every node listed so far.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.vfs.DockerFileSystem
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.treeStructure.Tree
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeNode
import javax.swing.tree.TreeSelectionModel

/**
 * A tree of a running container's files ([DockerFileSystem]); a folder is listed when it is first opened. The root is
 * read in the background, then [onReady] runs on the UI thread.
 */
class DockerFileChooser(
  project: Project,
  private val runtime: DockerApplicationRuntime,
  multipleSelection: Boolean,
  onReady: Runnable,
) : JPanel(BorderLayout()), Disposable {
  val fileSystem: DockerFileSystem = DockerFileSystem(runtime)
  val tree: JTree = Tree(DefaultTreeModel(DefaultMutableTreeNode()))

  /**
   * Volatile, so the flag written by dispose is seen by whichever thread reads it.
   */
  @Volatile
  private var myDisposed = false

  init {
    tree.isRootVisible = false
    tree.showsRootHandles = true
    tree.selectionModel.selectionMode =
      if (multipleSelection) TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION else TreeSelectionModel.SINGLE_TREE_SELECTION
    add(JBScrollPane(tree), BorderLayout.CENTER)
    // Listing the root may wait on the container, so it runs off the UI thread.
    ApplicationManager.getApplication().executeOnPooledThread {
      // Reading childCount forces the root's first listing here in the background instead of later
      // on the UI thread.
      val root = FileNode(fileSystem.root).also { it.childCount }
      ApplicationManager.getApplication().invokeLater {
        // The chooser may be disposed while the listing runs; then neither the tree nor onReady is
        // touched.
        if (myDisposed) return@invokeLater
        (tree.model as DefaultTreeModel).setRoot(root)
        onReady.run()
      }
    }
  }

  /** A file; a folder's children are its listing, read on first use. */
  private class FileNode(val file: VirtualFile) : DefaultMutableTreeNode(file, file.isDirectory) {
    private var loaded = false

    private fun load() {
      if (loaded) return
      // Must be set before the children are added: add() asks getChildCount, which calls load
      // again and would recurse without end.
      loaded = true
      // Example: children b/, a.txt and a/ end up as a/, b/, a.txt, because false (a folder) sorts
      // before true.
      if (file.isDirectory) file.children.sortedWith(compareBy({ !it.isDirectory }, { it.name })).forEach { add(FileNode(it)) }
    }

    /**
     * Both overrides load first, so the tree's first question about a node's children triggers its
     * listing.
     */
    override fun getChildCount(): Int = load().let { super.getChildCount() }
    override fun getChildAt(index: Int): TreeNode = load().let { super.getChildAt(index) }
    /**
     * Decided from the file alone, so a closed folder shows an expand handle without being listed.
     */
    override fun isLeaf(): Boolean = !file.isDirectory
    /**
     * The tree renders each node by this text, the file's name only.
     */
    override fun toString(): String = file.name
  }

  /**
   * Paths ending in a node that is not a FileNode are skipped; with no selection the array is
   * empty.
   */
  val selectedFiles: Array<VirtualFile>
    get() = tree.selectionPaths.orEmpty().mapNotNull { (it.lastPathComponent as? FileNode)?.file }.toTypedArray()

  /**
   * Each selected file is turned by the file system into its path as the container sees it.
   */
  val selectedPaths: List<String>
    get() = selectedFiles.map { fileSystem.getPathInsideContainer(it) }

  /** The container's name as a folder name: without the leading slash, unsafe characters replaced. */
  val sanitizedContainerName: String
    get() = (runtime.agentContainer.containerName ?: runtime.id).removePrefix("/").replace(Regex("[^A-Za-z0-9._-]"), "_")

  /** Runs [action] when a file is double-clicked (the chooser's OK). */
  fun addOkAction(action: Runnable) {
    tree.addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        // Only the click count is checked, so any double click in the tree runs the action.
        if (e.clickCount == 2) action.run()
      }
    })
  }

  /** Reads the container's folders again. */
  fun createRefreshAction(): AnAction = object : AnAction(DockerBundle.message("ShowFiles.action.refresh.text"),
                                                         DockerBundle.message("ShowFiles.action.refresh.file.tree.description"),
                                                         AllIcons.Actions.Refresh) {
    override fun actionPerformed(e: AnActionEvent) {
      // The file system is refreshed first so the new root lists current contents.
      fileSystem.refresh(false)
      (tree.model as DefaultTreeModel).setRoot(FileNode(fileSystem.root))
    }
  }

  override fun dispose() {
    // Only sets the flag that the pending root install checks.
    myDisposed = true
  }
}
