package com.intellij.docker.view.details

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.utils.setContent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.ui.content.Content
import com.intellij.util.concurrency.SynchronizedClearableLazy
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.components.BorderLayoutPanel
import java.util.function.Supplier
import javax.swing.JComponent

/**
 * Base definition of a tab containing details of a [DockerRuntime].
 * @param tabManager manages the tab lifecycle (creation, selection)
 * @param runtime contextual [DockerRuntime] attached to this tab.
 * @param preferredPosition suggest a position for the new tab
 */
abstract class DockerDetailsTab<R : DockerRuntime>(protected val tabManager: DockerTabManager,
                                                   /**
                                                    * the associated [DockerRuntime] instance
                                                    */
                                                   val runtime: R,
                                                   val preferredPosition: Int? = null) : Disposable {
  private val myMainPanel = BorderLayoutPanel()
  private val myMainComponent: JComponent by lazy {
    createComponent()
  }
  @RequiresEdt
  protected abstract fun createComponent(): JComponent

  /**
   * Lets details tabs react when the tab is refreshed.
   */
  @RequiresEdt
  protected open fun onRefreshTab(selected: Boolean) {}

  @RequiresEdt
  fun recomputeHeader() {
    // Drops the cached header component and disposes it, so the next value builds a fresh header
    // from the runtime.
    myComponentWithHeader.drop()?.let {
      Disposer.dispose(it)
    }
    // Replaces the panel content with the rebuilt header component; the main component is reused
    // since it is lazy and built once.
    myMainPanel.setContent(myComponentWithHeader.value.component)
  }

  val project: Project = tabManager.project

  abstract val title: Supplier<String>
  /**
   * Clearable lazy so recomputeHeader can rebuild the header; each instance is registered under
   * this tab for disposal.
   */
  private val myComponentWithHeader = SynchronizedClearableLazy {
    DockerComponentWithHeader(myMainComponent) {
      runtime.getHeaderComponent(this)
    }.also {
      Disposer.register(this, it)
    }
  }

  abstract val isClosable: Boolean

  /**
   * This instance holds the [DockerDetailsTab] component.
   */
  @RequiresEdt
  val content: Content by lazy {
    // The panel is filled before creating the Content so the content wraps the already populated
    // panel.
    myMainPanel.setContent(myComponentWithHeader.value.component)
    return@lazy tabManager.contentManager.factory.createContent(myMainPanel, title.get(), true).apply {
      setCloseable(isClosable)
      setPreferredFocusableComponent(component)
    }
  }

  @RequiresEdt
  fun refreshTab(selected: Boolean) {
    // Refreshes the header only if it was built; a refresh never forces its creation.
    myComponentWithHeader.valueIfInitialized?.refresh()
    onRefreshTab(selected)
  }

  fun isContentSelected(): Boolean {
    // Reading content creates it if it does not exist yet.
    return tabManager.contentManager.isSelected(content)
  }

  override fun toString(): String {
    return this::class.java.simpleName + "@" + Integer.toHexString(System.identityHashCode(this)) + ":" + runtime.presentableName + " {" + runtime + "}"
  }
}
