/*
 * Opens a file browser tab for a running container, or reuses the browser tab the tab manager
 * already holds. A new tab receives a panel factory. Depending on a registry flag, the factory
 * builds either an Eel-based file tree with a refresh toolbar or the classic container browser. In
 * the Eel branch, the tree, its scroll pane and a fresh disposable are tied to a disposable panel,
 * so they are released along with the panel.
 */
package com.intellij.docker.action.containers

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ijent.getEelDescriptor
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.components.DockerDisposablePanel
import com.intellij.docker.ui.fileTree.FileSystemTree
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.container.ContainerBrowserTab
import com.intellij.docker.view.details.container.DockerContainerBrowser
import com.intellij.docker.view.details.container.createTree
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.eel.provider.toEelApi
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.components.JBScrollPane
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.ScrollPaneConstants

internal class ShowFilesAction : ContainerActionBase() {
    override suspend fun doPerformAction(e: AnActionEvent, runtime: DockerApplicationRuntime) {
        val tabManager = runtime.tabManager
        val project = e.project ?: return
        // Looking for an existing browser tab first keeps a second one from being added; if one
        // exists, it is only selected.
        tabManager.findTab { it is ContainerBrowserTab }.let { tab ->
            if (tab == null) {
                val newTab = ContainerBrowserTab(tabManager, runtime) { createFilesPanel(project, tabManager, runtime) }
                tabManager.addTab(newTab)
                tabManager.selectContent(newTab.content)
            }
            else {
                tabManager.selectContent(tab.content)
            }
        }
    }

    private fun createFilesPanel(project: Project, tabManager: DockerTabManager, runtime: DockerApplicationRuntime): DockerDisposablePanel {
        // Eel-based file tree is enabled by a registry flag; otherwise the classic browser is used
        if (Registry.`is`("docker.containers.show.files.action.with.eel")) {
            val container = runtime.agentContainer
            val newDisposable = Disposer.newDisposable()
            // Blocks under a modal progress dialog until the Eel API for the container on its
            // server is obtained.
            val eelApi = runWithModalProgressBlocking(project, DockerBundle.message("ShowFiles.action.progress")) {
                container.getEelDescriptor(runtime.server).toEelApi()
            }
            val fileSystemTree = createTree(eelApi, tabManager.project, container.containerName ?: "", newDisposable)
            val tree = JBScrollPane(fileSystemTree).also {
                it.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
                it.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED
            }
            val toolbar = createToolbar(fileSystemTree)

            val mainPanel = DockerDisposablePanel(BorderLayout())
            // Registering the new disposable under the panel disposes it together with the panel.
            Disposer.register(mainPanel, newDisposable)
            mainPanel.add(tree, BorderLayout.CENTER)
            mainPanel.add(toolbar, BorderLayout.EAST)
            return mainPanel
        }

        return DockerContainerBrowser(tabManager.project, runtime)
    }

    private fun createToolbar(fileSystemTree: FileSystemTree): JComponent {
        val group: ActionGroup = DefaultActionGroup().apply {
            add(RefreshAction(fileSystemTree))
        }

        // Passing false makes the toolbar vertical, which matches its place on the panel's east
        // side.
        val toolbar = ActionManager.getInstance().createActionToolbar("ShowFilesActionToolbar", group, false)
        // Setting the tree as target component lets the toolbar's actions take their data context
        // from the tree.
        toolbar.targetComponent = fileSystemTree

        return toolbar.component
    }

    /**
     * File browsing is offered only for running containers.
     */
    override fun isEnabled(runtime: DockerApplicationRuntime): Boolean {
        return runtime.isRunning
    }

    /**
     * Refreshes the file tree that the toolbar was built for.
     */
    inner class RefreshAction(private val fileSystemTree: FileSystemTree) : AnAction(
        DockerBundle.message("ShowFiles.action.refresh.text"),
        DockerBundle.message("ShowFiles.action.refresh.file.tree.description"),
        AllIcons.Actions.Refresh
    ) {
        override fun actionPerformed(e: AnActionEvent) {
            fileSystemTree.updateTree()
        }
    }
}
