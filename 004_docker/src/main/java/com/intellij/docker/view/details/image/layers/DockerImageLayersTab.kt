/*
 * Builds a closable image-details tab that lists an image's layers in a table and, for the
 * selected layer, shows a details panel and a file tree. The table, two splitters and two
 * per-layer component caches are fields of the tab. installSelectionListener ties them together:
 * it puts the details panel into the vertical splitter's second slot. Once myAnalyzingWasPerformed
 * is true, it also puts a file tree or an empty-layer notice into the horizontal splitter's second
 * slot. createComponent starts background work on the runtime's context and returns the horizontal
 * splitter, and dispose empties both caches.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.Layer
import com.intellij.docker.agent.util.safeCatching
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.launch
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.createTableView
import com.intellij.docker.ui.utils.disableDefaultActions
import com.intellij.docker.ui.utils.nonOpaque
import com.intellij.docker.ui.utils.setText
import com.intellij.docker.ui.utils.withBackground
import com.intellij.docker.ui.utils.withTreeBackground
import com.intellij.docker.ui.utils.withoutBorder
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.icons.AllIcons
import com.intellij.lang.Language
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.VerticalFlowLayout
import com.intellij.openapi.roots.ui.componentsList.components.ScrollablePanel
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.JBColor
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.TableView
import com.intellij.util.text.nullize
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.StatusText
import com.intellij.util.ui.UIUtil
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.util.function.Supplier
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import kotlin.math.pow
import net.miginfocom.layout.CC
import net.miginfocom.layout.LC
import net.miginfocom.swing.MigLayout
import org.jetbrains.annotations.Nls

internal val logger = logger<DockerImageLayersTab>()

class DockerImageLayersTab(tabManager: DockerTabManager, runtime: DockerImageRuntime) :
  DockerDetailsTab<DockerImageRuntime>(tabManager, runtime) {

  // Read by the selection listener to decide whether file trees may be shown; @Volatile makes a
  // write from another thread visible to that read.
  @Volatile
  internal var myAnalyzingWasPerformed = false

  override val title: Supplier<String> = DockerBundle.messagePointer("DockerImageLayersTab.title")
  override val isClosable = true

  companion object {
    /**
     * Group 1 takes a run of digits and the characters + . * | ?, and group 2 takes the trailing
     * letters of the unit. A size with a space before its unit, such as "12 MB", does not match
     * the whole string.
     */
    private val sizeRegex = "([\\d+.*|?]+)([a-zA-Z]+)".toRegex()

    internal fun getBackgroundColor() = com.intellij.util.ui.UIUtil.getTreeBackground()

    private fun String.removeExtraSpaces() = replace("\\s+".toRegex(), " ")

    /**
     * nullize(true) turns a blank string into null, so blank and empty values both show the italic
     * "missing" text inside the HTML label.
     */
    private fun String.normalizeEmpty() = nullize(true) ?: "<i>${DockerBundle.message("DockerImageLayersTab.value.missing")}</i>"

    /**
     * Whitespace is collapsed first so the single-space prefixes can match, and the prefixes are
     * stripped in order. For example, "/bin/sh -c  #(nop)  CMD x" becomes "/bin/sh -c #(nop) CMD
     * x", then "#(nop) CMD x", then "CMD x".
     */
    private fun String.normalizeCommand(): String {
      return removeExtraSpaces()
        .removePrefix("/bin/sh -c ")
        .removePrefix("#(nop) ")
    }

    /**
     * Inline so the caller's lambda can set the placeholder text on the panel's StatusText before
     * the border and tree background are applied.
     */
    private inline fun emptyPanel(configureText: (StatusText) -> Unit): JPanel {
      return JBPanelWithEmptyText()
        .also { configureText(it.emptyText) }
        .withoutBorder()
        .withBackground(getBackgroundColor())
    }

    /**
     * Builds an HTML label with the bold caption and then the value. The value is inserted without
     * escaping, so markup in it is rendered.
     */
    private fun detailsElement(@Nls suffix: String, @NlsSafe value: String): JLabel {
      return JLabel("<html><b>$suffix: </b><span>${value.normalizeEmpty()}</span></html>".asNlsSafe())
    }

    /**
     * Wraps the layer's file tree in a toolbar whose default actions are disabled. The expand and
     * collapse actions also get the active keymap's ExpandAll and CollapseAll shortcuts,
     * registered on the tree.
     */
    private fun createFilesTreeFor(layer: Layer, project: Project, image: DockerImageRuntime): JPanel {
      val tree = DockerImageLayerFilesTree(image, layer.filesTree, project)
      val toolbar = ToolbarDecorator
        .createDecorator(tree)
        .apply {
          disableDefaultActions()

          addExtraAction(DockerImageLayersTabCompanionCreateFilesTreeForLambdaInlinedAddExtraActionDefaultClosure0x1(DockerBundle.message("DockerDeleteProvider.button.expand.all"), null, AllIcons.Actions.Expandall, tree)
                           .apply { registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("ExpandAll"), tree) })
          addExtraAction(DockerImageLayersTabCompanionCreateFilesTreeForLambdaInlinedAddExtraActionDefaultClosure0x2(DockerBundle.message("DockerDeleteProvider.button.collapse.all"), null, AllIcons.Actions.Collapseall, tree)
                           .apply { registerCustomShortcutSet(KeymapUtil.getActiveKeymapShortcuts("CollapseAll"), tree) })

          addExtraAction(DockerImageLayersSortByActionGroup(tree))

          addExtraAction(DockerImageLayersOpenFileAction(tree, image))
          addExtraAction(DockerImageLayerDownloadNonOpenableFile(tree, image))
        }
        .createPanel().withoutBorder()
      return toolbar
    }

    private fun createDetailsPanelFor(layer: Layer, project: Project): JPanel {
      val mainPanel = BorderLayoutPanel().nonOpaque().withoutBorder()
      // The rows are stacked top-down with 10-pixel gaps and stretched to the panel's width,
      // inside a scroll pane that shows scrollbars only when needed.
      val viewPanel = ScrollablePanel(com.intellij.openapi.ui.VerticalFlowLayout(0, 10, 10,
                                                                                 true, false))
        .withoutBorder()
        .withBackground(getBackgroundColor())
        .nonOpaque()
      val pane = JBScrollPane(viewPanel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                              ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED).withoutBorder()
      mainPanel.add(pane, BorderLayout.CENTER)
      viewPanel.add(detailsElement(DockerBundle.message("DockerImageLayersTab.element.id"), layer.id))
      viewPanel.add(detailsElement(DockerBundle.message("DockerImageLayersTab.element.digest"), layer.digest))

      viewPanel.add(CommandComponent(layer.command.normalizeCommand(), project).withBackground(getBackgroundColor()))

      viewPanel.add(detailsElement(DockerBundle.message("DockerImageLayersTab.element.comment"), layer.comment))
      val label = detailsElement(DockerBundle.message("DockerImageLayersTab.element.created"),
                                 "${layer.createdAt}<i> (${layer.createdSince})</i>")
      // The label gets the reproducible-image tooltip only when createdAt equals one of these two
      // exact timestamp strings.
      val isReproducibleImage =
        layer.createdAt == "1970-01-01T01:00:00+01:00" || layer.createdAt == "1980-01-01T01:00:01+01:00"
      if (isReproducibleImage) {
        label.toolTipText = DockerBundle.message("DockerImageLayersTab.reproducible.image.tooltip")
      }
      viewPanel.add(label)
      viewPanel.add(detailsElement(DockerBundle.message("DockerImageLayersTab.element.size"), layer.size))
      return mainPanel
    }

    /**
     * Gives the layers table a toolbar with a zero-width border line and no default add, remove or
     * move actions.
     */
    internal fun createLayersTablePanel(table: TableView<Layer>): JPanel {
      val toolbar = ToolbarDecorator
        .createDecorator(table)
        .apply {
          setToolbarBorder(JBUI.Borders.customLine(JBColor.border(), 0, 0, 0, 0))
          disableDefaultActions()
        }
        .createPanel().withoutBorder()

      return toolbar
    }

    /**
     * Parses a size using powers of 1024, and the unit is matched case-insensitively. For example,
     * "12.5MB" gives group 1 "12.5" and unit "mb", so 12.5 × 1048576 = 13107200 bytes. A string
     * that doesn't match, or a unit other than b, kb, mb or gb, throws IllegalArgumentException.
     */
    private fun String.humanReadableSizeToBytes(): Long {
      val result = sizeRegex.matchEntire(this)
      require(result != null) { "Wrong size format" }
      val digit = result.groupValues[1].toDouble()
      val base = 1024f
      val rate = result.groupValues[2].lowercase()
      return when (rate) {
        "b" -> digit.toLong()
        "kb" -> (digit * base).toLong()
        "mb" -> (digit * base.pow(2)).toLong()
        "gb" -> (digit * base.pow(3)).toLong()
        else -> throw IllegalArgumentException("Wrong size format")
      }
    }
  }

  // Built on first use, so the comparator and the column limits apply to the single table instance
  // shared by the listener.
  internal val myLayersTable: TableView<Layer> by lazy {
    createTableView<Layer> {
      val digestTitle = message("DockerImageLayersTab.element.digest")
      // A non-blank digest is shortened to the characters at indices 7 through 14, so
      // "sha256:0123456789ab" shows "01234567". A non-blank digest shorter than 15 characters
      // makes substring throw.
      column(digestTitle, { it.digest.nullize(true)?.substring(7, 15) ?: message("DockerImageLayersTab.value.missing") })

      val commandTitle = message("DockerImageLayersTab.column.command")
      column(commandTitle, { it.command.removeExtraSpaces().nullize(true) ?: message("DockerImageLayersTab.value.missing") })

      val sizeTitle = message("DockerImageLayersTab.column.size")
      column(sizeTitle,
             DockerImageLayersTabMyLayersTableClosure2x1x3,
             comparator = Comparator { first, second ->
               first.size.humanReadableSizeToBytes().compareTo(second.size.humanReadableSizeToBytes())
             })
    }.also { table ->
      table.actionMap.put("copy", DockerImageLayersTabMyLayersTableClosure2x2x1(table))
      // Clearing the sort keys shows the layers in the order the model holds them until the user
      // clicks a header.
      table.rowSorter.sortKeys = emptyList()
      table.columnModel.getColumn(/*digest*/ 0).maxWidth = 150
      table.columnModel.getColumn(/*size*/ 2).maxWidth = 110
      // Single selection keeps selectedObject unambiguous for the selection listener.
      table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
    }
  }

  // Side-by-side split giving 60% to the first component; the selection listener replaces its
  // second component with the file tree.
  internal val myHorizontalSplitter by lazy { OnePixelSplitter(false, 0.6f) }
  // Top-and-bottom split at 60%; the selection listener replaces its second component with the
  // details panel.
  internal val myVerticalSplitter by lazy { OnePixelSplitter(true, 0.6f) }

  // Keyed by layer, so each layer's details panel is built once and reused when that layer is
  // selected again, until dispose clears it.
  internal val myDetailsComponentsCache = mutableMapOf<Layer, JComponent>()
  private val myFileTreeComponentsCache = mutableMapOf<Layer, JComponent>()

  override fun dispose() {
    myDetailsComponentsCache.clear()
    myFileTreeComponentsCache.clear()
  }

  // Gets the Docker CLI facade inside the launched coroutine and hands it to the closure through
  // safeCatching. A failure is logged as a warning instead of being propagated out of the
  // coroutine.
  override fun createComponent(): JComponent {
    runtime.context.launch {
      val cli = runtime.context.agent.cliFacade.docker()
      safeCatching(DockerImageLayersTabCreateComponentClosure1x1(cli, this@DockerImageLayersTab))
        .onFailure { logger.warn(it) }
    }
    return myHorizontalSplitter
  }

  internal fun TableView<Layer>.installSelectionListener() {
    selectionModel.addListSelectionListener {
      // Skips intermediate events while a selection gesture is still in progress, so panels are
      // only swapped for the final selection.
      if (!it.valueIsAdjusting) {
        myLayersTable.selectedObject?.let { selectedLayer ->
          myVerticalSplitter.secondComponent = myDetailsComponentsCache.computeIfAbsent(selectedLayer) {
            createDetailsPanelFor(it, project)
          }
          // Before analysis has run, the horizontal splitter's second component is left as it is,
          // and only the details side changes.
          if (myAnalyzingWasPerformed) {
            if (selectedLayer.content.isEmpty()) {
              // The empty-layer notice is not cached, so a new panel is created each time an empty
              // layer is selected.
              myHorizontalSplitter.secondComponent = emptyPanel {
                it.setText(DockerBundle.message("DockerImageLayersTab.status.empty.layer"))
              }
            }
            else {
              myHorizontalSplitter.secondComponent = myFileTreeComponentsCache.computeIfAbsent(selectedLayer) {
                createFilesTreeFor(it, project, runtime)
              }
            }
          }
        }
      }
    }
  }

  internal fun configureAnalyzeStatusText(statusText: StatusText, runtime: DockerImageRuntime) {
    // The message is shown as a link; clicking it launches the closure on the runtime's context
    // with this tab, the runtime and the same StatusText.
    statusText.setText(DockerBundle.message("DockerImageLayersTab.status.need.analyze"), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES) {
      runtime.context.launch {
        DockerImageLayersTabConfigureAnalyzeStatusTextClosure1x1(this@DockerImageLayersTab, runtime, statusText)(this)
      }
    }
  }

  private class CommandComponent(command: String, project: Project) : JPanel(MigLayout(LC().insets("0").gridGap("0", "0").noVisualPadding())) {
    init {
      // A blank command falls back to the plain details label, which shows the italic "missing"
      // text instead of an editor.
      if (command.isBlank()) {
        add(detailsElement(DockerBundle.message("DockerImageLayersTab.element.command"), command))
      }
      else {
        val labelText = "<html><b>${DockerBundle.message("DockerImageLayersTab.element.command")}: </b></html>"
        add(JLabel(labelText), "flowy, top, gaptop 1.7")
        // findLanguageByID returns null when no language with this ID is registered, and that null
        // is passed on to the editor closure as it is.
        val language = Language.findLanguageByID("Dockerfile")
        val commandEditor = DockerImageLayersTabCommandComponentClosure(project, command, language).withTreeBackground()
        // The editor grows, pushes and spans the rest of the row, while the caption above it is
        // pinned to the top with a small top gap.
        add(commandEditor, CC().grow().push().span())
      }
    }
  }
}
