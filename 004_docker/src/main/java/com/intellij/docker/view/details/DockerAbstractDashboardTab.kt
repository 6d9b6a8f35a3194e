package com.intellij.docker.view.details

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.ui.content.Content
import java.util.function.Supplier
import javax.swing.JComponent

/**
 * Abstract base class representing a [com.intellij.docker.runtimes.DockerRuntime] dashboard tab,
 * holding a [Scaffold] defined by the concrete implementations.
 * @see Scaffold
 * @see DockerDetailsTab
 */
abstract class DockerAbstractDashboardTab<T:DockerRuntime>(tabManager: DockerTabManager,
                                                           runtime: T,
                                                           preferredPosition: Int? = null)
  : DockerDetailsTab<T>(tabManager,
                        runtime,
                        preferredPosition) {

  /**
   * Every dashboard tab shares the one bundle-backed title supplier, so the text is resolved on
   * each get() rather than fixed at construction.
   */
  override val title: Supplier<String> = TITLE

  /**
   * Dashboard tabs cannot be closed.
   * @return `false`
   */
  override val isClosable: Boolean = false

  /**
   * Builds the scaffold shown by this tab.
   */
  protected abstract fun createScaffold(): Scaffold

  /**
   * [Scaffold] instance used as the entry point of the Dashboard, created lazily by [createScaffold].
   */
  private val myScaffold: Scaffold by lazy {
    // Created on first access, so createScaffold runs after the subclass is fully constructed;
    // both createComponent and onRefreshTab trigger it.
    createScaffold()
  }

  /**
   * Never assigned here; the tab's Content comes from the base class content property.
   */
  private var myContent: Content? = null

  /**
   * Nothing to release here; the component with header is registered with Disposer in the base
   * class.
   */
  override fun dispose() {
  }

  /**
   * Refreshes the [Scaffold] so that the tab reflects changes of the [com.intellij.docker.runtimes.DockerRuntime].
   */
  override fun onRefreshTab(selected: Boolean) {
    // Refreshing before the component was requested forces the scaffold to be built.
    myScaffold.refresh()
  }

  /**
   * Returns the component of the [Scaffold] created by [createScaffold].
   * @see Scaffold
   */
  final override fun createComponent(): JComponent = myScaffold.component

  companion object {
    val TITLE: Supplier<String> = DockerBundle.messagePointer("DockerDashboardTab.title")
  }
}
