package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.FileInfo
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.launch
import com.intellij.docker.utils.getOrCreateScratchFile
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.Tree
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The files of one layer as a tree of folders, folders first, then by [sortBy]; a double click opens a file that has a
 * preview copy.
 */
class DockerImageLayerFilesTree(
  private val image: DockerImageRuntime,
  filesTree: Map<String, FileInfo>,
  private val project: Project,
) : Tree() {
  enum class SortBy(val comparator: Comparator<DockerImageLayerFileNodeWrapper>) {
    NAME(compareBy { it.name }),
    /**
     * Largest first; equal sizes keep their order because the sort is stable.
     */
    SIZE(compareByDescending { it.info.sizeInBytes }),
  }

  private val rootNode = DefaultMutableTreeNode()

  var sortBy: SortBy = SortBy.NAME
    set(value) {
      field = value
      // Nodes are moved without model events, so the model must be reloaded.
      sort(rootNode)
      (model as DefaultTreeModel).reload()
    }

  init {
    val nodes = HashMap<String, DefaultMutableTreeNode>()
    // All entries share one layer archive, taken from any entry; an empty layer gives an empty
    // name.
    val layerTar = filesTree.values.firstOrNull()?.parentTarFileName.orEmpty()
    // A folder that the archive lists only through its files gets a node of its own.
    fun nodeOf(path: String): DefaultMutableTreeNode = if (path.isEmpty()) rootNode else nodes.getOrPut(path) {
      // For key "a/b/c", missing parents "a/b" and "a" get folder entries of size 0.
      val info = filesTree[path] ?: FileInfo(layerTar, null, true, "$path/", 0, null)
      // Creates the parent first, recursively, up to the hidden root.
      DockerImageLayerFileNodeWrapper(info).also { nodeOf(path.substringBeforeLast('/', "")).add(it) }
    }
    // Keys are walked in map order; the sort below sets the final order.
    filesTree.keys.forEach { nodeOf(it) }
    sort(rootNode)
    model = DefaultTreeModel(rootNode)
    isRootVisible = false
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount == 2) (lastSelectedPathComponent as? DockerImageLayerFileNodeWrapper)?.let { open(it) }
      }
    })
  }

  private fun sort(node: DefaultMutableTreeNode) {
    // Snapshot taken before the children are removed.
    val children = node.children().toList().map { it as DockerImageLayerFileNodeWrapper }
    node.removeAllChildren()
    // Folders first at every level, then the chosen order.
    children.sortedWith(compareBy<DockerImageLayerFileNodeWrapper> { !it.info.isDirectory }.then(sortBy.comparator)).forEach {
      node.add(it)
      sort(it)
    }
  }

  /** Opens the file's preview copy in an editor, as a file of the image's scratch folder named as in the image. */
  internal fun open(node: DockerImageLayerFileNodeWrapper) {
    // A file without a preview copy is not opened.
    val preview = node.info.tempFileForPreviewPath ?: return
    image.context.launch {
      // Read off the UI thread; the scratch file is then created in a write action on the EDT.
      val content = withContext(Dispatchers.IO) { Files.readAllBytes(preview) }
      val file = edtWriteAction {
        // For example "docker_image_<short id>/etc/hosts".
        getOrCreateScratchFile("docker_image_${image.id.shortenDockerId()}/${node.info.path}", content, true)
      }
      withContext(Dispatchers.EDT) { FileEditorManager.getInstance(project).openFile(file, true) }
    }
  }
}
