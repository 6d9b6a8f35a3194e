/*
 * A closable tab that shows content produced on demand while its container runs, and an empty-text
 * panel otherwise. Content is created only during a refresh while the tab is selected. It is then
 * kept until the runtime stops or the tab is disposed, and either of those disposes it.
 */
package com.intellij.docker.view.details.container

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.components.DockerDisposablePanel
import com.intellij.docker.ui.utils.setContent
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.BorderLayout
import java.util.function.Supplier
import javax.swing.JComponent

class ContainerBrowserTab(
  tabManager: DockerTabManager,
  runtime: DockerApplicationRuntime,
  private val contentProducer: () -> DockerDisposablePanel
) : DockerDetailsTab<DockerApplicationRuntime>(tabManager, runtime) {

  private val myMainContent = BorderLayoutPanel()

  /**
   * Built the first time the runtime is found stopped and reused for every later stop.
   */
  private val myEmptyComponent by lazy {
    JBPanelWithEmptyText(BorderLayout())
      .withEmptyText(DockerBundle.message("DockerContainerBrowserTab.emptyText"))
      .withBorder(JBUI.Borders.empty())
  }

  /**
   * Null while nothing is shown; non-null means the produced panel is live and must be disposed.
   */
  private var myContent: DockerDisposablePanel? = null

  override val title: Supplier<String> = DockerBundle.messagePointer("DockerContainerBrowserTab.displayName")

  override val isClosable: Boolean = true

  override fun createComponent(): JComponent = myMainContent

  override fun onRefreshTab(selected: Boolean) {
    if (!runtime.isRunning) {
      myContent?.let { Disposer.dispose(it) }
      myContent = null

      myMainContent.setContent(myEmptyComponent)
    }
    else if (selected && myContent == null) {
      val content = contentProducer().also { myContent = it }

      myMainContent.setContent(content)
    }
  }

  override fun dispose() {
    myContent?.let { Disposer.dispose(it) }
    myContent = null
  }
}
